/*
 * Immutable speed stored as meters per second. The factories convert their input into that unit,
 * and the accessors convert out of it through the static helpers at the bottom. Pace accessors
 * invert the speed and cap the result at 99.999, and a zero speed returns that cap.
 * formatMetersPerSecond fills bracketed placeholders in a template with the speed in three units.
 * Ordering uses Double.compare, while equality and hashing use the double's bit pattern.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * This class represents a speed.
 * 
 */
public class Speed implements Comparable<Speed> {

	/**
	 * Shared zero instance. Test against it with equals or isZero rather than ==, because every
	 * factory call creates a new object.
	 */
	public static final Speed ZERO = Speed.fromMetersPerSecond(0);

	private final double metersPerSecond;

	private Speed(double metersPerSecond) {
		this.metersPerSecond = metersPerSecond;
	}

	public double asFeetPerMinute() {
		// Meters per minute scaled by 3.2808399, so 1 m/s gives about 196.85.
		return metersPerSecond * 60d * 3.2808399d;
	}

	public double asKilometersPerHour() {
		return mps_to_kph(metersPerSecond);
	}

	public double asKph() {
		return mps_to_kph(metersPerSecond);
	}

	public double asMetersPerMinute() {
		return metersPerSecond * 60d;
	}

	public double asMetersPerSecond() {
		return metersPerSecond;
	}

	public double asMilesPerHour() {
		return mps_to_mph(metersPerSecond);
	}

	public double asMinutesPerKilometer() {
		// Capped at 99.999 minutes, so any speed below about 0.1667 m/s, including zero, returns
		// the cap.
		return convertMetersPerSecondToMinutesPerKilometer(metersPerSecond, 99.999d);
	}

	public double asMinutesPerMile() {
		return convertMetersPerSecondToMinutesPerMile(metersPerSecond, 99.999d);
	}

	public double asMph() {
		return mps_to_mph(metersPerSecond);
	}

	public double asMps() {
		return metersPerSecond;
	}

	public TimePeriod asTimePeriodPerKilometer() {
		return TimePeriod.fromMinutes(asMinutesPerKilometer());
	}

	public TimePeriod asTimePeriodPerMile() {
		return TimePeriod.fromMinutes(asMinutesPerMile());
	}

	@Override
	public int compareTo(Speed other) {
		// Consistent with equals: both separate -0.0 from 0.0, and both treat NaN as equal to
		// itself.
		return Double.compare(this.metersPerSecond, other.metersPerSecond);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (null == obj) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		Speed other = (Speed) obj;
		return Double.doubleToLongBits(metersPerSecond) == Double
				.doubleToLongBits(other.metersPerSecond);
	}

	public String format(String format) {
		return formatMetersPerSecond(this, format);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(metersPerSecond);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public boolean isNegative() {
		return this.metersPerSecond < 0;
	}

	public boolean isPositive() {
		return this.metersPerSecond > 0;
	}

	public boolean isZero() {
		// == makes -0.0 count as zero, even though equals(ZERO) is false for it.
		return this.metersPerSecond == 0;
	}
	
	private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");  

	@Override
	public String toString() {
		// For example, 2.5 m/s prints "2.50 mps"; below 1 the integer zero is dropped, giving ".50
		// mps".
		return sDecimalFormat.format(metersPerSecond) + " mps";
	}

	@Deprecated
	public String toString(String prefix) {
		// Raw double values are appended without rounding, and each line ends in a newline except
		// the last.
		StringBuilder sb = new StringBuilder();
		sb.append(prefix).append(" asKilometersPerHour ").append(asKilometersPerHour()).append("\n");
		sb.append(prefix).append(" asMetersPerSecond ").append(asMetersPerSecond()).append("\n");
		sb.append(prefix).append(" asMilesPerHour ").append(asMilesPerHour()).append("\n");
		sb.append(prefix).append(" asMinutesPerKilometer ").append(asMinutesPerKilometer())
				.append("\n");
		sb.append(prefix).append(" asMinutesPerMile ").append(asMinutesPerMile());
		return sb.toString();
	}

	public static double convertMetersPerSecondToMinutesPerKilometer(double mps, double maxMinKm) {

		if (mps == 0.0d) {
			return maxMinKm;
		} else {
			// abs makes a negative speed give a positive pace. For example, 5 m/s gives 16.6667/5
			// = 3.333 minutes per kilometer, while 0.1 m/s gives 166.7, which is cut to maxMinKm.
			return Math.min(maxMinKm, 16.6667d / Math.abs(mps));
		}
	}

	public static double convertMetersPerSecondToMinutesPerMile(double mps, double maxMinMi) {

		if (mps == 0.0d) {
			return maxMinMi;
		} else {
			// Same scheme per mile: 4 m/s gives 26.8224/4 = 6.71 minutes per mile.
			return Math.min(maxMinMi, 26.8224d / Math.abs(mps));
		}
	}

	public static String formatMetersPerSecond(Speed speed, String format) {
		double kph = speed.asKilometersPerHour();
		double mph = speed.asMilesPerHour();
		double mps = speed.asMetersPerSecond();

		// Locale.US keeps the decimal point a period, the "0" tokens truncate toward zero through
		// an int cast, and replace swaps every occurrence. For example, 10 m/s turns "[KPH0]
		// [MPH2]" into "36 22.37". A null template throws NullPointerException here.
		format = format.replace("[MPS0]", String.format(Locale.US, "%d", (int) mps));
		format = format.replace("[MPS1]", String.format(Locale.US, "%.1f", mps));
		format = format.replace("[MPS2]", String.format(Locale.US, "%.2f", mps));

		format = format.replace("[KPH0]", String.format(Locale.US, "%d", (int) kph));
		format = format.replace("[KPH1]", String.format(Locale.US, "%.1f", kph));
		format = format.replace("[KPH2]", String.format(Locale.US, "%.2f", kph));

		format = format.replace("[MPH0]", String.format(Locale.US, "%d", (int) mph));
		format = format.replace("[MPH1]", String.format(Locale.US, "%.1f", mph));
		format = format.replace("[MPH2]", String.format(Locale.US, "%.2f", mph));

		return format;
	}

	public static Speed fromAngularSpeed(AngularSpeed angularSpeed, Circle circle) {
		double mpm_rpm = circle.getCircumference().asMeters();
		// Each revolution covers one circumference, so meters per revolution times revolutions per
		// minute gives meters per minute. For example, 2 m at 30 rpm is 60 m/min, stored as 1 m/s.
		double mpm = angularSpeed.asRevolutionsPerMinute() * mpm_rpm;
		return Speed.fromMetersPerMinute(mpm);
	}

	public static Speed fromDistance(Distance distance, TimePeriod timePeriod) {
		double mps = distance.asMeters() / timePeriod.asSeconds();
		return new Speed(mps);
	}

	public static Speed fromKilometersPerHour(double kph) {
		return new Speed(kph_to_mps(kph));
	}

	public static Speed fromKph(double kph) {
		return new Speed(kph_to_mps(kph));
	}

	public static Speed fromMetersPerMinute(double metersPerMinute) {
		return new Speed(metersPerMinute / 60d);
	}

	public static Speed fromMetersPerSecond(double metersPerSecond) {
		return new Speed(metersPerSecond);
	}

	public static Speed fromMilesPerHour(double mph) {
		return new Speed(mph_to_mps(mph));
	}

	public static Speed fromMinutesPerKilometer(double minutesPerKilometer) {
		// Inverse of the pace conversion, without the cap: 4 minutes per kilometer gives 4.1667
		// m/s.
		double metersPerSecond = convertMinutesPerKilometerToMetersPerSecond(minutesPerKilometer);
		return Speed.fromMetersPerSecond(metersPerSecond);
	}

	public static Speed fromMinutesPerMile(double minutesPerMile) {
		double metersPerSecond = convertMinutesPerMileToMetersPerSecond(minutesPerMile);
		return Speed.fromMetersPerSecond(metersPerSecond);
	}

	public static Speed fromMph(double mph) {
		return new Speed(mph_to_mps(mph));
	}

	public static Speed fromMps(double mps) {
		return new Speed(mps);
	}

	/**
	 * @deprecated Use the more specific conversion utility function.
	 */
	@Deprecated
	public static double convertKilometersPerHourToMetersPerSecond(double kph) {
		// Each deprecated converter computes the same result as its short-named counterpart below;
		// this one matches kph_to_mps, so 36 kph gives 10 m/s.
		return kph / 3.6;
	}

	/**
	 * @deprecated Use the more specific conversion utility function.
	 */
	@Deprecated
	public static double convertKilometersPerHourToMilesPerHour(double kph) {
		return kph * 0.621371d;
	}

	/**
	 * @deprecated Use the more specific conversion utility function.
	 */
	@Deprecated
	public static double convertMetersPerSecondToKilometersPerHour(double mps) {
		return mps * 3.6;
	}

	/**
	 * @deprecated Use the more specific conversion utility function.
	 */
	@Deprecated
	public static double convertMetersPerSecondToMilesPerHour(double mps) {
		return mps * 2.23693629d;
	}

	/**
	 * @deprecated Use the more specific conversion utility function.
	 */
	@Deprecated
	public static double convertMilesPerHourToKilometersPerHour(double mph) {
		return mph * 1.60934d;
	}

	/**
	 * @deprecated Use the more specific conversion utility function.
	 */
	@Deprecated
	public static double convertMilesPerHourToMetersPerSecond(double mph) {
		return mph / 2.23693629d;
	}

	public static double convertMinutesPerKilometerToMetersPerSecond(double minutesPerKilometer) {
		// Zero gives positive infinity, and a negative pace gives a negative speed, because no abs
		// or cap is applied here.
		return 16.6667d / minutesPerKilometer;
	}

	public static double convertMinutesPerMileToMetersPerSecond(double minutesPerMile) {
		return 26.8224d / minutesPerMile;
	}

	public static double kph_to_mph(double kph) {
		// 0.621371 and the 1.60934 used by mph_to_kph are not exact reciprocals, so 100 kph
		// converted to mph and back comes out as about 99.9997.
		return kph * 0.621371d;
	}

	public static double kph_to_mps(double kph) {
		return kph / 3.6d;
	}

	public static double mph_to_kph(double mph) {
		return mph * 1.60934d;
	}

	public static double mph_to_mps(double mph) {
		// Divides by the same factor that mps_to_mph multiplies by, so converting mps to mph and
		// back returns the input up to floating rounding.
		return mph / 2.23693629d;
	}

	public static double mps_to_kph(double mps) {
		return mps * 3.6d;
	}

	public static double mps_to_mph(double mps) {
		return mps * 2.23693629d;
	}
}
