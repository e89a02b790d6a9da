package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

/**
 * Represents the states of all four ANT+ switches on Shimano system.
 */
public class RemoteSwitchInput {
	
	/**
	 * The 2-bit fields are laid out as R1 in bits 0-1, L1 in bits 2-3, R2 in bits 4-5 and L2 in
	 * bits 6-7. Byte 0x21 gives R1=1 (RELEASE), L1=0, R2=2 (CONTINUE), L2=0.
	 */
	private static final int SHIFT_SWITCH_RIGHT_ONE = 0;
	private static final int MASK_SWITCH_RIGHT_ONE = 0x3 << SHIFT_SWITCH_RIGHT_ONE;
	
	private static final int SHIFT_SWITCH_RIGHT_TWO = 4;
	private static final int MASK_SWITCH_RIGHT_TWO = 0x3 << SHIFT_SWITCH_RIGHT_TWO;
	
	private static final int SHIFT_SWITCH_LEFT_ONE = 2;
	private static final int MASK_SWITCH_LEFT_ONE = 0x3 << SHIFT_SWITCH_LEFT_ONE;
	
	private static final int SHIFT_SWITCH_LEFT_TWO = 6;
	private static final int MASK_SWITCH_LEFT_TWO = 0x3 << SHIFT_SWITCH_LEFT_TWO;

	
	private SwitchState mRightSwitch1State;
	private SwitchState mLeftSwitch1State;
	private SwitchState mRightSwitch2State;
	private SwitchState mLeftSwitch2State;

	public RemoteSwitchInput(int switching) {
		mRightSwitch1State = readSwitchState(ShimanoRemoteSwitch.RIGHT_ONE, switching);
		mLeftSwitch1State = readSwitchState(ShimanoRemoteSwitch.LEFT_ONE, switching);
		mRightSwitch2State = readSwitchState(ShimanoRemoteSwitch.RIGHT_TWO, switching);
		mLeftSwitch2State = readSwitchState(ShimanoRemoteSwitch.LEFT_TWO, switching);
	}
	
	/**
	 * Read the switch state from the event data based on the requested switch
	 * @param remoteSwitch The switch to retrieve data for
	 * @param switching The event data for that switch
	 * @return The state of that switch
	 */
	private static SwitchState readSwitchState(ShimanoRemoteSwitch remoteSwitch, int switching) {
		// If the switch is not matched, the mask and shift stay 0, which yields code 0 (PRESS).
		int bitShift = 0;
		int bitMask = 0;
		
		switch (remoteSwitch) {
		case RIGHT_ONE:
			bitMask = MASK_SWITCH_RIGHT_ONE;
			bitShift = SHIFT_SWITCH_RIGHT_ONE;
			break;
		case LEFT_ONE:
			bitMask = MASK_SWITCH_LEFT_ONE;
			bitShift = SHIFT_SWITCH_LEFT_ONE;
			break;
		case RIGHT_TWO:
			bitMask = MASK_SWITCH_RIGHT_TWO;
			bitShift = SHIFT_SWITCH_RIGHT_TWO;
			break;
		case LEFT_TWO:
			bitMask = MASK_SWITCH_LEFT_TWO;
			bitShift = SHIFT_SWITCH_LEFT_TWO;
			break;
		default:
			break;
		}
		
		int stateCode = MessageUtils.numberFromBits(switching, bitMask, bitShift);
		
		// Every 2-bit code from 0 to 3 maps to a state. Any other code falls back to NO_SWITCH.
		return SwitchState.fromCode(stateCode);
	}
	
	/**
	 * Gets the switch state for a specific switch
	 * @param remoteSwitch The switch to get the event data for
	 * @return SwitchState for the switch
	 */
	public SwitchState getSwitchState(ShimanoRemoteSwitch remoteSwitch) {
		switch (remoteSwitch) {
		case RIGHT_ONE:
			return mRightSwitch1State;
		case LEFT_ONE:
			return mLeftSwitch1State;
		case RIGHT_TWO:
			return mRightSwitch2State;
		case LEFT_TWO:
			return mLeftSwitch2State;
		default:
			throw new AssertionError(remoteSwitch.name());
		}
	}
	
	/**
	 * The enum to represent the current state of the switch. <br>
	 * The switch can be in a set of three user facing states and an internal
	 * micro controller state.
	 */
	public enum SwitchState {
		PRESS(0), RELEASE(1), CONTINUE(2), NO_SWITCH(3);
		
		private static final SwitchState[] VALUES = values();
		
		private final int mCode;
		
		SwitchState(int code) {
			mCode = code;
		}
		
		private boolean equals(int code) {
			return code == mCode;
		}
		
		/**
		 * Returns NO_SWITCH rather than null for an unmatched code, so the state fields are never
		 * null.
		 */
		public static SwitchState fromCode(int code) {
			
			SwitchState ret = NO_SWITCH;
			
			for (SwitchState val : VALUES) {
				if (val.equals(code)) {
					ret = val;
					break;
				}
			}
			
			return ret;
		}
		
		public int getCode() {
			return mCode;
		}
	}

	@Override
	public final boolean equals(Object o) {
		if (o == null || !(o instanceof RemoteSwitchInput))
			return false;
		
		RemoteSwitchInput that = (RemoteSwitchInput)o;
		
		// The states are enum constants, so identity comparison is enough.
		return this.mRightSwitch1State == that.mRightSwitch1State &&
				this.mLeftSwitch1State == that.mLeftSwitch1State &&
				this.mRightSwitch2State == that.mRightSwitch2State &&
				this.mLeftSwitch2State == that.mLeftSwitch2State;
	}
	
	@Override
	public final int hashCode() {
		// This combines the same four states that equals compares, which keeps hashCode consistent
		// with equals.
		int result = 7;
		result = 31 * result + mRightSwitch1State.hashCode();
		result = 31 * result + mLeftSwitch1State.hashCode();
		result = 31 * result + mRightSwitch2State.hashCode();
		result = 31 * result + mLeftSwitch2State.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		return "RemoteSwitchInput [L1=" + mLeftSwitch1State + " R1=" + mRightSwitch1State + " L2=" + mLeftSwitch2State + " R2=" + mRightSwitch2State + "]";
	}
}
