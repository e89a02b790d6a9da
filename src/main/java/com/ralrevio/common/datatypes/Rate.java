/*
 * Immutable event rate kept internally as events per second. The fromX factories convert their
 * unit into that value, the asX accessors convert back out, and the getEventsOverPeriod overloads
 * multiply it, or average it with a second rate, over a span of time. Equality and hashing both
 * use the bit pattern of the double, so they agree with each other.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * A rate of events.
 */
public class Rate {

	/**
	 * A zero rate constant.
	 */
	public static final Rate ZERO = new Rate(0d);

	private final double eventsPerSecond;


	private Rate(double eventsPerSecond) {
		this.eventsPerSecond = eventsPerSecond;
	}


	public double asEventsPerHour() {
		return eventsPerSecond * 3600d;
	}


	public double asEventsPerMillisecond() {
		return eventsPerSecond / 1000;
	}


	public double asEventsPerMinute() {
		return eventsPerSecond * 60;
	}


	public double asEventsPerSecond() {
		return eventsPerSecond;
	}


	/**
	 * Uses Double.compare ordering, so NaN sorts above every number and -0.0 sorts below 0.0.
	 */
	public static int compare(Rate left, Rate right) {
		return Double.compare(left.eventsPerSecond, right.eventsPerSecond);
	}


	public int compare(Rate that) {
		return Double.compare(this.eventsPerSecond, that.eventsPerSecond);
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		Rate other = (Rate) obj;
		// Comparing bit patterns makes NaN equal to itself and 0.0 unequal to -0.0, unlike the ==
		// used by isZero.
		return Double.doubleToLongBits(eventsPerSecond) == Double
				.doubleToLongBits(other.eventsPerSecond);
	}


	public static Rate fromEventsPerHour(double eventsPerHour) {
		return new Rate(eventsPerHour / 3600d);
	}


	public static Rate fromEventsPerMillisecond(double eventsPerMillisecond) {
		return new Rate(eventsPerMillisecond * 1000);
	}


	public static Rate fromEventsPerMinute(double eventsPerMinute) {
		return new Rate(eventsPerMinute / 60);
	}


	public static Rate fromEventsPerSecond(double eventsPerSecond) {
		return new Rate(eventsPerSecond);
	}


	/**
	 * Events over the given period, truncated to whole seconds.
	 */
	public double getEventsOverPeriod(long ms) {
		// Integer division drops the partial second: 2500 ms becomes 2 s, so 3 events per second
		// gives 6, not 7.5.
		long seconds = ms / 1000l;
		return this.asEventsPerSecond() * seconds;
	}


	public double getEventsOverPeriod(Rate newRate, double ms) {
		return Rate.getEventsOverPeriod(this.asEventsPerSecond(), newRate.asEventsPerSecond(), ms);
	}


	public double getEventsOverPeriod(Rate newRate, TimePeriod period) {
		return Rate.getEventsOverPeriod(this.asEventsPerSecond(), newRate.asEventsPerSecond(),
				period.asMs());
	}


	public double getEventsOverPeriod(TimePeriod period) {
		return this.asEventsPerSecond() * period.asSeconds();
	}


	/**
	 * Events over the period assuming a linear change from the old to the new rate.
	 */
	public static double getEventsOverPeriod(double oldeps, double neweps, double ms) {
		double seconds = ms / 1000d;
		// Area under a straight line from oldeps to neweps, which equals the average rate times
		// the time: old 2, new 4 and 10000 ms give 4*10 + (2-4)*10/2 = 30 events.
		return (neweps * seconds + (((oldeps - neweps) * seconds) / 2));
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(eventsPerSecond);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}


	public boolean isNegative() {
		return this.eventsPerSecond < 0;
	}


	public boolean isPositive() {
		return this.eventsPerSecond > 0;
	}


	public boolean isZero() {
		// Uses ==, so both 0.0 and -0.0 count as zero.
		return this.eventsPerSecond == 0;
	}


	private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");


	@Override
	public String toString() {
		// Prints both units, e.g. 2 events per second shows as "2.00/sec, 120.00/min".
		return sDecimalFormat.format(eventsPerSecond) + "/sec, "
				+ sDecimalFormat.format(asEventsPerMinute()) + "/min";
	}

}
