package com.ralrevio.connector.pages.shimano;

/**
 * Represents the current status of shifting features of a specific speed
 */
public enum ShiftingFeatureStatus {

	/**
	 * There is a unit connected but if the max gear is unknown we can not determine the correct gear
	 */
	UNAVAILABLE,
	/**
	 * We have read a valid speed value from the sensor.
	 */
	VALID,
	/**
	 * A sensor has not been mapped to either front or rear shifters so there are not any speeds to read.
	 */
	NO_FEATURE;
	
	/**
	 * A raw value of 0 reads as UNAVAILABLE and 0xFF as NO_FEATURE. Every other value, 1 to 254,
	 * counts as VALID.
	 */
	private static final int RAW_NO_GEAR_SHIFTING_FEATURE = 0xFF;
	private static final int RAW_NUMBER_OF_SPEEDS_UNAVAILABLE = 0;
	
	public static ShiftingFeatureStatus fromRawValue(int raw) {
		if (RAW_NUMBER_OF_SPEEDS_UNAVAILABLE == raw)
			return UNAVAILABLE;
		else if (RAW_NO_GEAR_SHIFTING_FEATURE == raw)
			return NO_FEATURE;
		else
			return VALID;
	}
}
