/*
 * Integrates a sampled rate over time with the trapezoid rule to estimate how many events
 * occurred, such as beats from heart-rate readings. The constructor seeds the first sample, each
 * registerRate adds the area between the previous and the new sample, and getAvgRate divides that
 * total by the covered time. Rates are converted to events per millisecond internally and back to
 * the caller's unit on output.
 */
package com.ralrevio.connector.conn.characteristics;

/**
 * The Integrator class will perform sample rate integration using area - ie the
 * product of change in sample rate and change of time.
 *
 */
public class Integrator {
	
	public static enum RateType {
		PER_MINUTE,
		PER_SECOND,
	}
	
	private static double getEventsPerMs(RateType rateType, double rate) {
		switch (rateType) {
		case PER_MINUTE:
			// 60000 ms per minute, so 60 per minute becomes 0.001 per ms.
			return rate / (1000 * 60);
		case PER_SECOND:
			return rate / (1000);
		}
		// Reached only for a constant without a case; it also satisfies the compiler, which does
		// not treat a switch over an enum as exhaustive for returns.
		throw new AssertionError("Unexpected enum constant " + rateType);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private final RateType rateType;
	private double lastEventsPerMs;
	private double accumulatedEvents;
	
	/**
	 * Counted and reported by toString only.
	 */
	private long samples;
	private long lastTimeMs;
	private long firstTimeMs;
	
	private double lastRate;
	
	public Integrator(RateType rateType, double lastRate, long timeMs) {
		this.rateType = rateType;
		
		this.lastRate = lastRate;
		this.lastEventsPerMs = getEventsPerMs(rateType, lastRate);
		
		this.lastTimeMs = timeMs;
		this.firstTimeMs = timeMs;
		
		this.samples = 1;
	}
	
	public void registerRate(double rate, long timeMs) {
		// Timestamps are not checked for order; an earlier time gives a negative delta and
		// subtracts area.
		double deltaMs = timeMs - lastTimeMs;
		
		double eventsPerMs = getEventsPerMs(rateType, rate);
		
		double deltaEventsPerMs = eventsPerMs - lastEventsPerMs;
		// Rectangle plus triangle equals the trapezoid area deltaMs * (old + new) / 2. Example: 60
		// then 120 per minute over 1000 ms gives 1.0 + 0.5 = 1.5 events.
		double triangle = deltaEventsPerMs * deltaMs * 0.5;
		double square = lastEventsPerMs * deltaMs;
		accumulatedEvents += square + triangle;
		
		lastEventsPerMs = eventsPerMs;
		lastRate = rate;
		
		lastTimeMs = timeMs;
		samples += 1;
	}
	
	public long getAccumulationTimeMs() {
		return lastTimeMs - firstTimeMs; 
	}
	
	public double getAccumulatedEvents() {
		return accumulatedEvents;
	}
	
	public double getAvgRate() {
		// With no accumulated events, for example right after construction or reset, the elapsed
		// time may be zero, so the last rate is returned instead of dividing.
		if (accumulatedEvents == 0) {
			return lastRate;
		} else {
			double accumulatedEventsPerMs = accumulatedEvents / (lastTimeMs - firstTimeMs);
			
			switch (rateType) {
			case PER_MINUTE:
				return accumulatedEventsPerMs * 1000 * 60;
			case PER_SECOND:
				return accumulatedEventsPerMs * 1000;
			}
		}

		throw new AssertionError("Unexpected enum constant " + rateType);
	}
	
	public RateType getRateType() {
	    return rateType;
	}
	
	public double getLastRate() {
		return lastRate;
	}
	
	/**
	 * Moving firstTimeMs to lastTimeMs makes the accumulation period zero, and the next
	 * registerRate integrates from the last sample.
	 */
	public void reset() {
		// NB Not resetting lastRate
		firstTimeMs = lastTimeMs;
		lastEventsPerMs = getEventsPerMs(rateType, lastRate);
		accumulatedEvents = 0;
		samples = 1;
	}

	@Override
	public String toString() {
		return "Integrator [rateType=" + rateType + ", lastEventsPerMs=" + lastEventsPerMs + ", accumulatedEvents=" + accumulatedEvents + ", samples=" + samples + ", lastTimeMs=" + lastTimeMs + ", firstTimeMs=" + firstTimeMs + ", lastRate=" + lastRate + ", getAvgRate()=" + getAvgRate() + "]";
	}

}
