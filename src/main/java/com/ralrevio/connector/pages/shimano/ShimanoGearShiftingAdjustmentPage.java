/*
 * Decodes a gear-shifting-adjustment page. Byte 1 is a remote switch state, and bytes 2 and 3 are
 * the front and rear adjustment progress. Bytes 4–5 hold the maxima and bytes 6–7 the minima. Each
 * side's progress, min and max are grouped into one ShimanoAdjustment with a shared offset of
 * -127, and a progress byte of 255 leaves that side null. The has methods report which sides
 * exist, and toString prints only those sides.
 */
package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

public class ShimanoGearShiftingAdjustmentPage extends ShimanoDataPage  {
	
	/**
	 * Passed unchanged to every ShimanoAdjustment built here, for both front and rear.
	 */
	private static final int ADJUSTMENT_VALUE_OFFSET = -127;
	
	protected static final int OFFSET_SWITCH_STATE 			= 1; protected static final int SIZE_SWITCH_STATE 			= 1;
	protected static final int OFFSET_FRONT_ADJUSTMENT 		= 2; protected static final int SIZE_FRONT_ADJUSTMENT 		= 1;
	protected static final int OFFSET_REAR_ADJUSTMENT 		= 3; protected static final int SIZE_REAR_ADJUSTMENT 		= 1;
	protected static final int OFFSET_FRONT_MAX_ADJUSTMENT 	= 4; protected static final int SIZE_FRONT_MAX_ADJUSTMENT 	= 1;
	protected static final int OFFSET_REAR_MAX_ADJUSTMENT 	= 5; protected static final int SIZE_REAR_MAX_ADJUSTMENT 	= 1;
	protected static final int OFFSET_FRONT_MIN_ADJUSTMENT 	= 6; protected static final int SIZE_FRONT_MIN_ADJUSTMENT 	= 1;
	protected static final int OFFSET_REAR_MIN_ADJUSTMENT 	= 7; protected static final int SIZE_REAR_MIN_ADJUSTMENT 	= 1;
	
	private final RemoteSwitchInput mRemoteSwitchInput;
	private final ShimanoAdjustment mFrontAdjustment, mRearAdjustment;

	public ShimanoGearShiftingAdjustmentPage(byte[] msg) {
		super(msg);
		
		// The whole switch byte goes to RemoteSwitchInput undivided, and that class does any
		// splitting into fields.
		mRemoteSwitchInput = new RemoteSwitchInput((int) MessageUtils.numberFromBytes(msg, OFFSET_SWITCH_STATE, SIZE_SWITCH_STATE));
		
		int frontAdjustmentProgress 	= (int) MessageUtils.numberFromBytes(msg, OFFSET_FRONT_ADJUSTMENT, 		SIZE_FRONT_ADJUSTMENT);
		int rearAdjustmentProgress 		= (int) MessageUtils.numberFromBytes(msg, OFFSET_REAR_ADJUSTMENT, 		SIZE_REAR_ADJUSTMENT);
		
		// Max fields sit at 4 and 5 and min fields at 6 and 7, so front and rear alternate within
		// each pair rather than being grouped per side.
		int frontAdjustmentMax			= (int) MessageUtils.numberFromBytes(msg, OFFSET_FRONT_MAX_ADJUSTMENT, 	SIZE_FRONT_MAX_ADJUSTMENT);
		int rearAdjustmentMax 			= (int) MessageUtils.numberFromBytes(msg, OFFSET_REAR_MAX_ADJUSTMENT, 	SIZE_REAR_MAX_ADJUSTMENT);
		int frontAdjustmentMin 			= (int) MessageUtils.numberFromBytes(msg, OFFSET_FRONT_MIN_ADJUSTMENT, 	SIZE_FRONT_MIN_ADJUSTMENT);
		int rearAdjustmentMin 			= (int) MessageUtils.numberFromBytes(msg, OFFSET_REAR_MIN_ADJUSTMENT, 	SIZE_REAR_MIN_ADJUSTMENT);

		// A progress byte of 255 marks the front side as absent, and its min and max bytes are
		// read but discarded. This check relies on the one-byte read giving 0–255, because a
		// signed read would turn 0xff into -1 and never match.
		if (255 == frontAdjustmentProgress) {
			mFrontAdjustment = null;
		}
		else {
			mFrontAdjustment = new ShimanoAdjustment(frontAdjustmentProgress, frontAdjustmentMin, frontAdjustmentMax, ADJUSTMENT_VALUE_OFFSET);
		}
		
		// Same rule for the rear side, checked on its own, so one side can be present while the
		// other is null.
		if (255 == rearAdjustmentProgress) {
			mRearAdjustment = null;
		}
		else {
			mRearAdjustment = new ShimanoAdjustment(rearAdjustmentProgress, rearAdjustmentMin, rearAdjustmentMax, ADJUSTMENT_VALUE_OFFSET);
		}
	}
	
	/**
	 * Returns null when the page marked the front side as absent, so check hasFrontAdjustment
	 * first.
	 */
	public ShimanoAdjustment getFrontAdjustment() {
		return mFrontAdjustment;
	}

	public ShimanoAdjustment getRearAdjustment() {
		return mRearAdjustment;
	}

	public boolean hasFrontAdjustment() {
		return mFrontAdjustment != null;
	}
	
	public boolean hasRearAdjustment() {
		return mRearAdjustment != null;
	}

	@Override
	public String toString() {
		// Absent sides are left out of the text entirely rather than printed as null.
		StringBuilder sb = new StringBuilder("Gear Shifting Adjustment Page:");
		sb.append(" Remote Switch Input=").append(mRemoteSwitchInput);
		if (hasFrontAdjustment()) sb.append(" Front Adjustment=").append(mFrontAdjustment);
		if (hasRearAdjustment()) sb.append(" Rear Adjustment=").append(mRearAdjustment);
		return sb.toString();
	}

	@Override
	public Type getPageType() {
		return Type.GEAR_SHIFTING_ADJUSTMENT;
	}
}
