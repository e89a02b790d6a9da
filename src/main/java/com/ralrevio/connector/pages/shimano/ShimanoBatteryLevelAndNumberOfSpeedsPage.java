/*
 * Decodes the battery level and number of speeds page from fixed single-byte offsets. Byte 1 is
 * split into four switch states by RemoteSwitchInput. Bytes 2 and 3 hold the front and rear gear
 * codes, which ShiftingFeatureStatus classifies, and bytes 4 and 5 hold the battery level and the
 * system status. All fields are computed in the constructor and stay fixed. getGearIndex combines
 * each gear code with its status to give a 0-based index or -1.
 */
package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.connector.capabilities.GearSelection;

/**
 * Broadcasted by Shimano interface units to describe the current state of the unit.<br>
 * These features include:
 * <ul>
 * <li>Battery level
 * <li>System status
 * <li>Shifting states
 * <li>Switch events
 * </ul>
 */
public class ShimanoBatteryLevelAndNumberOfSpeedsPage extends ShimanoDataPage {

	/**
	 * Byte 0 is not read by this class; each field below is a single byte at its offset.
	 */
	protected static final int OFFSET_SWITCH_STATE = 1;
	protected static final int SIZE_SWITCH_STATE = 1;
	protected static final int OFFSET_FRONT_SPEEDS = 2;
	protected static final int SIZE_FRONT_SPEEDS = 1;
	protected static final int OFFSET_REAR_SPEEDS = 3;
	protected static final int SIZE_REAR_SPEEDS = 1;
	protected static final int OFFSET_BATTERY_LEVEL = 4;
	protected static final int SIZE_BATTERY_LEVEL = 1;
	protected static final int OFFSET_SYSTEM_STATUS = 5;
	protected static final int SIZE_SYSTEM_STATUS = 1;
	
	private final RemoteSwitchInput mRemoteSwitchInput;
	
	private final int mFrontGearCode;
	private final int mRearGearCode;
	private final ShiftingFeatureStatus mFrontGearStatus;
	private final ShiftingFeatureStatus mRearGearStatus;
	private final SystemStatus mSystemStatus;
	private final int mBatteryLevelPercent;

	public ShimanoBatteryLevelAndNumberOfSpeedsPage(byte[] payload) {
		super(payload);
		
		mRemoteSwitchInput = new RemoteSwitchInput((int)MessageUtils.numberFromBytes(payload, OFFSET_SWITCH_STATE, SIZE_SWITCH_STATE));
		
		mFrontGearCode = (int) MessageUtils.numberFromBytes(payload, OFFSET_FRONT_SPEEDS, SIZE_FRONT_SPEEDS);
		// A code of 0 becomes UNAVAILABLE and 0xFF becomes NO_FEATURE; ShiftingFeatureStatus
		// treats every other code as VALID.
		mFrontGearStatus = ShiftingFeatureStatus.fromRawValue(mFrontGearCode);

		mRearGearCode = (int) MessageUtils.numberFromBytes(payload, OFFSET_REAR_SPEEDS, SIZE_REAR_SPEEDS);
		mRearGearStatus = ShiftingFeatureStatus.fromRawValue(mRearGearCode);
		
		mBatteryLevelPercent = readBatteryLevel(payload);
		
		mSystemStatus = SystemStatus.fromRawValue((int) MessageUtils.numberFromBytes(payload, OFFSET_SYSTEM_STATUS, SIZE_SYSTEM_STATUS));
	}
	
	/**
	 * Example: a valid rear code of 3 returns index 2, while an UNAVAILABLE or NO_FEATURE status
	 * returns -1 before the subtraction is reached.
	 */
	public int getGearIndex(GearSelection.GearType gearType) {
		int gearCode = -1;
		switch (gearType) {
		case FRONT:
			if (mFrontGearStatus == ShiftingFeatureStatus.VALID)
				gearCode = mFrontGearCode;
			else
				return -1;
			break;
		case REAR:
			if (mRearGearStatus == ShiftingFeatureStatus.VALID)
				gearCode = mRearGearCode;
			else
				return -1;
			break;
		default:
			throw new AssertionError(gearType.name());
		}
		
		// gear codes are 1-based, the index is 0-based
		return gearCode - 1;
	}
	
	/**
	 * Enum to describe the current state of the unit
	 */
	public enum SystemStatus {
		NORMAL(0),
		ADJUSTING(1),
		RESETTING(2),
		INVALID(0xFF)
		;
		
		private static final SystemStatus VALUES[] = values();
		
		private final int mRawValue;
		
		SystemStatus(int rawValue) {
			mRawValue = rawValue;
		}
		
		private boolean equals(int rawValue) {
			return rawValue == mRawValue;
		}
		
		/**
		 * Any value without a constant, such as 3, falls back to INVALID.
		 */
		public static SystemStatus fromRawValue(int rawValue) {
			SystemStatus ret = INVALID;
			for (SystemStatus val : VALUES) {
				if (val.equals(rawValue)) {
					ret = val;
					break;
				}
			}
			return ret;
		}
		
		public int getRawValue() {
			return mRawValue;
		}
	}
	
	private static int readBatteryLevel(byte[] payload) {
		int ret = (int) MessageUtils.numberFromBytes(payload, OFFSET_BATTERY_LEVEL, SIZE_BATTERY_LEVEL);
		
		// A value outside 0 to 100, such as 150, is reported as 0 rather than clamped to 100.
		if (ret < 0 || ret > 100)
			ret = 0;
		
		return ret;
	}
	
	public int getBatteryLevelPercent() {
		return mBatteryLevelPercent;
	}
		
	@Override
	public String toString() {
		return "ShimanoBatteryLevelAndNumberOfSpeedsPage ["
				+ "sys=" 	   	+ mSystemStatus
				+ ", frontShift=" 	+ mFrontGearStatus
				+ ", rearShift=" 	+ mRearGearStatus
				+ ", frontSpd=" 	+ mFrontGearCode
				+ ", rearSpd=" 	+ mRearGearCode
				+ ", switchIn=" 	+ mRemoteSwitchInput
				+ ", batt=" 	+ mBatteryLevelPercent
				+ "]";
	}

	@Override
	public Type getPageType() {
		// Returns the constant directly instead of a type resolved from the payload.
		return Type.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS;
	}
}
