/*
 * Turns a rate that varies over time into running event counts by sampling the rate generator at
 * increasing times. The first next() only records the rate, and each later call adds the events
 * between the previous and current sample to the total.
 */
package com.ralrevio.common.test.valuegenerators;

import com.ralrevio.common.datatypes.Rate;

public class RateAccumGenerator {
	
	/**
	 * Sentinel meaning no rate has been sampled yet; getRateEps reports 0 while it is set.
	 */
	private static final double UNSETF = -Float.MAX_VALUE;
	
	private final IValueGenerator rateGenerator;
	
	private double deltaEvents = 0;
	private double totalEvents = 0;
	private double rateEps = UNSETF;			// last rateEps
	private double lastTimeMs;
	
	public RateAccumGenerator(IValueGenerator rateGenerator) {
		this.rateGenerator = rateGenerator;
	}
	
	public double getDeltaEvents() {
		return this.deltaEvents;
	}
	public double getRateEps() {
		return (rateEps!=UNSETF) ? rateEps : 0;
	}
	public double getTotalEvents() {
		return this.totalEvents;
	}
	
	public void next(double timeMs) {
		double rateEps = rateGenerator.get(timeMs);
		
		// Skipped on the first call, so deltaEvents stays 0 and the total is unchanged. Later
		// calls pass the new rate, the previous rate and the elapsed milliseconds to
		// Rate.getEventsOverPeriod.
		if (this.rateEps!=UNSETF) {
			deltaEvents = Rate.getEventsOverPeriod(rateEps,this.rateEps,timeMs - lastTimeMs);
		}
		totalEvents+=deltaEvents;
		
		this.rateEps = rateEps;
		this.lastTimeMs = timeMs;
	}
}
