/*
 * Decodes a bike-status page from a raw message. Bytes 2 and 3 hold the front and rear gear
 * counts. Each count is kept both as a number and as a shifting status derived from that same
 * byte. All fields are final and set once in the constructor, and the getters only return them.
 */
package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

public class ShimanoBikeStatusPage extends ShimanoDataPage {
	
	protected static final int OFFSET_FRONT_SPEEDS_MAX	= 2; protected static final int SIZE_FRONT_SPEEDS_MAX	= 1;
	protected static final int OFFSET_REAR_SPEEDS_MAX 	= 3; protected static final int SIZE_REAR_SPEEDS_MAX 	= 1;
	
	private final ShiftingFeatureStatus mFrontShiftingStatus, mRearShiftingStatus;
	private final int mMaxFrontSpeeds, mMaxRearSpeeds;

	public ShimanoBikeStatusPage(byte[] msg) {
		super(msg);
		
		// The front count is read first because the front status is derived from this same raw
		// byte, not from a separate field.
		mMaxFrontSpeeds = (int) MessageUtils.numberFromBytes(msg, 	OFFSET_FRONT_SPEEDS_MAX, SIZE_FRONT_SPEEDS_MAX);
		mFrontShiftingStatus = ShiftingFeatureStatus.fromRawValue(mMaxFrontSpeeds);
		
		mMaxRearSpeeds = (int) MessageUtils.numberFromBytes(msg, 	OFFSET_REAR_SPEEDS_MAX, SIZE_REAR_SPEEDS_MAX);
		mRearShiftingStatus = ShiftingFeatureStatus.fromRawValue(mMaxRearSpeeds);
	}

	public ShiftingFeatureStatus getFrontShiftingStatus() {
		return mFrontShiftingStatus;
	}
	
	public int getMaxFrontSpeeds() {
		return mMaxFrontSpeeds;
	}

	public ShiftingFeatureStatus getRearShiftingStatus() {
		return mRearShiftingStatus;
	}
	
	public int getMaxRearSpeeds() {
		return mMaxRearSpeeds;
	}

	@Override
	public String toString() {
		return "ShimanoBikeStatusPage [frontShift=" + mFrontShiftingStatus + ", rearShift=" + mRearShiftingStatus + 
				", maxFrontSpd=" + mMaxFrontSpeeds + ", maxRearSpd=" + mMaxRearSpeeds + "]";
	}

	@Override
	public Type getPageType() {
		return Type.BIKE_STATUS;
	}
}
