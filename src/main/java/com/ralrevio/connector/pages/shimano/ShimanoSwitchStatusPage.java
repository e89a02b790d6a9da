/*
 * Decodes a switch-status page. Bytes 1–4 hold the states of right 1, left 1, right 2 and left 2,
 * in that order, and SwitchStatus splits each into a sequence number and a command.
 * getSwitchStatus returns the status for a given ShimanoRemoteSwitch. SwitchCommand maps the
 * command to a ButtonInput action, giving null for no switch. SwitchStatus equality covers both
 * sequence and command, so the same switch values on two pages compare equal.
 */
package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;

public class ShimanoSwitchStatusPage extends ShimanoDataPage {
	
	/**
	 * The byte order right, left, right, left differs from the L1, R1, L2, R2 order that toString
	 * prints.
	 */
	protected static final int OFFSET_RIGHT_SWITCH_1 = 1; protected static final int SIZE_RIGHT_SWITCH_1 = 1;
	protected static final int OFFSET_LEFT_SWITCH_1 = 2; protected static final int SIZE_LEFT_SWITCH_1 = 1;
	protected static final int OFFSET_RIGHT_SWITCH_2 = 3; protected static final int SIZE_RIGHT_SWITCH_2 = 1;
	protected static final int OFFSET_LEFT_SWITCH_2 = 4; protected static final int SIZE_LEFT_SWITCH_2 = 1;
	
	private final SwitchStatus mRightSwitch1Status, mLeftSwitch1Status, mRightSwitch2Status, mLeftSwitch2Status;

	public ShimanoSwitchStatusPage(byte[] msg) {
		super(msg);
		mRightSwitch1Status = new SwitchStatus((int) MessageUtils.numberFromBytes(msg, OFFSET_RIGHT_SWITCH_1, SIZE_RIGHT_SWITCH_1));
		mLeftSwitch1Status = new SwitchStatus((int) MessageUtils.numberFromBytes(msg, OFFSET_LEFT_SWITCH_1, SIZE_LEFT_SWITCH_1));
		mRightSwitch2Status = new SwitchStatus((int) MessageUtils.numberFromBytes(msg, OFFSET_RIGHT_SWITCH_2, SIZE_RIGHT_SWITCH_2));
		mLeftSwitch2Status = new SwitchStatus((int) MessageUtils.numberFromBytes(msg, OFFSET_LEFT_SWITCH_2, SIZE_LEFT_SWITCH_2));
	}
	
	/**
	 * A null switch_ throws NullPointerException, because a switch on an enum reads its ordinal.
	 */
	public SwitchStatus getSwitchStatus(ShimanoRemoteSwitch switch_) {
		switch (switch_) {
		case LEFT_ONE:
			return mLeftSwitch1Status;

		case LEFT_TWO:
			return mLeftSwitch2Status;

		case RIGHT_ONE:
			return mRightSwitch1Status;

		case RIGHT_TWO:
			return mRightSwitch2Status;

		// Reached only if a ShimanoRemoteSwitch constant has no case here.
		default:
			throw new AssertionError(switch_.name());
		}
	}

	@Override
	public String toString() {
		return "ShimanoSwitchStatusPage [L1=" + mLeftSwitch1Status + " R1=" + mRightSwitch1Status + " L2=" + mLeftSwitch2Status + " R2=" + mRightSwitch2Status + "]";
	}

	@Override
	public Type getPageType() {
		return Type.SWITCH_STATUS;
	}
	
	/**
	 * Non-static inner class, so each instance is tied to an enclosing page, and creating one
	 * outside the page needs that page instance.
	 */
	public class SwitchStatus {
		
		protected static final int MASK_SWITCH_SEQUENCE_NUMBER = 0x000f;	// 0x000f
		protected static final int MASK_SWITCH_COMMAND_NUMBER = 0x00f0;		// 0x00f0
		
		private final int mSequenceNumber;
		private final SwitchCommand mCommand;
		
		/**
		 * The low nibble is the sequence number and the high nibble is the command. The command is
		 * masked in place, not shifted, so it matches the 0x10-step raw values of SwitchCommand.
		 * For example, 0x23 gives sequence 3 and LONG_PRESS.
		 */
		public SwitchStatus(int status) {
			mSequenceNumber = status & MASK_SWITCH_SEQUENCE_NUMBER;
			mCommand = SwitchCommand.fromRaw(status & MASK_SWITCH_COMMAND_NUMBER);
		}

		public int getSequenceNumber() {
			return mSequenceNumber;
		}
		
		public SwitchCommand getCommand() {
			return mCommand;
		}

		@Override
		public final boolean equals(Object o) {
			if (o != null && o instanceof SwitchStatus) {
				SwitchStatus that = (SwitchStatus) o;
				// mCommand cannot be null here because fromRaw always returns a constant.
				if (this.mSequenceNumber == that.mSequenceNumber && this.mCommand.equals(that.mCommand)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final int hashCode() {
			// Combines the same two fields as equals, so equal statuses give equal hashes.
			int hash = 7;
			hash = 31 * hash + mSequenceNumber;
			hash = 31 * hash + mCommand.hashCode();
			return hash;
		}

		@Override
		public String toString() {
			return "SwitchStatus [seq=" + mSequenceNumber + " cmd=" + mCommand + "]";
		}
	}
	
	public static enum SwitchCommand {
		
		RELEASE					(0x00),
		SINGLE_CLICK			(0x10),
		LONG_PRESS				(0x20),
		LONG_PRESS_CONTINUE		(0x30),
		DOUBLE_CLICK			(0x40),
		
		/**
		 * Also the fallback for raw commands 0x50 to 0xe0, which have no constant of their own.
		 */
		NO_SWITCH				(0xf0);
		
		private static final SwitchCommand[] VALUES =  values();
		
		private final int mRawCommand;
		
		private SwitchCommand(int rawCommand) {
			mRawCommand = rawCommand;
		}
		
		private boolean equals(int rawCommand) {
			return rawCommand == mRawCommand;
		}
		
		/**
		 * Starts from NO_SWITCH and keeps the first constant whose raw value matches. For example,
		 * 0x40 gives DOUBLE_CLICK and 0x70 gives NO_SWITCH.
		 */
		public static SwitchCommand fromRaw(int rawCommand) {
			SwitchCommand ret = NO_SWITCH;
			
			for (SwitchCommand command : VALUES) {
				if (command.equals(rawCommand)) {
					ret = command;
					break;
				}
			}
			
			return ret;
		}

		/**
		 * NO_SWITCH maps to null rather than to an action, so callers must handle a null result.
		 */
		public ButtonInput.ButtonAction asButtonInputAction() {
			switch (this) {
			case DOUBLE_CLICK:
				return ButtonInput.ButtonAction.DOUBLE_PRESS;
			case LONG_PRESS:
				return ButtonInput.ButtonAction.LONG_PRESS;
			case LONG_PRESS_CONTINUE:
				return ButtonInput.ButtonAction.LONG_PRESS_CONTINUE;
			case NO_SWITCH:
				return null;
			case RELEASE:
				return ButtonInput.ButtonAction.UP;
			case SINGLE_CLICK:
				return ButtonInput.ButtonAction.PRESS;
			// Unreachable for the six constants. If the assert call returns, the result is null.
			default:
				Logger.assert_(name());
				return null;
			}
		}
	}

}
