package com.ralrevio.connector.util.ant;

import com.garmin.fit.DateTime;

/**
 * This class handles converting times to ANT+ compatible numbers.
 * <p>
 * ANT+ times are in seconds measured from the ANT+ reference time
 * ({@link #ANTPLUS_TIME_REFERENCE_OFFSET_MS}).
 * <p>
 * Times in Android are measured in milliseconds from January 1, 1970 (GMT).
 */
public class ANTTime {

	/**
	 * ANT+ reference time offset in milliseconds, equal to 12:00 A.M. GMT+00:00
	 * 12/31/1989
	 */
	public static final long ANTPLUS_TIME_REFERENCE_OFFSET_MS = 631065600000L;

	/**
	 * ANT+ resolution of TMZ value
	 * 
	 * @see DateTime
	 */
	private static final int MINUTES_IN_TIMEZONE_OFFSET_UNITS = 15;

	/**
	 * utility, converts a value in ms from midnight 1970 to ANT+ time
	 * 
	 * @param unixTimeMs
	 *            in ms
	 * @return the long form (seconds from Dec. 31, 1989)
	 */
	public static long toAntPlusTime(long unixTimeMs) {
		// Integer division truncates toward zero and drops milliseconds: 631065601500 gives 1 and
		// 631065598500 gives -1. Times before the reference come out negative.
		return (unixTimeMs - ANTPLUS_TIME_REFERENCE_OFFSET_MS) / 1000;
	}

	/**
	 * utility, converts a value in ms from midnight 1970 to an ANT+ {@link DateTime}
	 * 
	 * @param unixTimeMs
	 *            in ms
	 * @return the {@link DateTime} holding seconds from Dec. 31, 1989
	 */
	public static DateTime toDateTime(long unixTimeMs) {
		long antPlusTime = toAntPlusTime(unixTimeMs);
		return new DateTime(antPlusTime);
	}

	/**
	 * 
	 * @return seconds since midnight Dec. 31 1989
	 */
	public static long currentAntPlusTime() {
		return toAntPlusTime(System.currentTimeMillis());
	}

	/**
	 * @return the current time as a {@link DateTime} (seconds since midnight Dec. 31 1989)
	 */
	public static DateTime currentDateTime() {
		return toDateTime(System.currentTimeMillis());
	}

	/**
	 * Represents a conversion from an offset in minutes to offset units
	 * 
	 * @see DateTime
	 * @param offsetMinutes
	 *            from UTC
	 * @return units offset from UTC
	 */
	public static int toAntPlusTimezoneOffset(int offsetMinutes) {
		// Truncates toward zero: UTC+5:30 (330) gives 22, -330 gives -22, and 20 minutes gives 1,
		// losing 5 minutes.
		return offsetMinutes / MINUTES_IN_TIMEZONE_OFFSET_UNITS;
	}

	/**
	 * Represents a conversion from offset units to an offset in minutes
	 * 
	 * @see DateTime
	 * @param offsetUnits
	 *            from UTC
	 * @return minutes offset from UTC
	 */
	public static int toTimezoneOffsetMinutes(int offsetUnits) {
		// 22 units gives 330 minutes.
		return offsetUnits * MINUTES_IN_TIMEZONE_OFFSET_UNITS;
	}
	
	/**
	 * Represents a conversion from an ANT+ time to a unix time
	 * 
	 * @param antPlusTime
	 *            seconds from Dec. 31, 1989
	 * @return unix time in milliseconds
	 */
	public static long toUnixTime(long antPlusTime) {
		// Reverses toAntPlusTime only to whole seconds: 1 gives 631065601000. Inputs above
		// Long.MAX_VALUE / 1000 overflow.
		return (antPlusTime * 1000) + ANTPLUS_TIME_REFERENCE_OFFSET_MS;
	}

}
