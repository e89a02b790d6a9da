/*
 * Adds up how long a tracked value has spent inside each range [floor, ceil). add takes absolute
 * times, works out the time since the previous call and credits it to every zone that holds the
 * new value. The first call only sets the baseline and credits zero. For example, add(1000, 5)
 * followed by add(1500, 7) credits 500 ms to each zone that contains 7. Zones may overlap, and
 * each one is credited on its own. Long.MIN_VALUE marks that no time has been seen yet.
 */
package com.ralrevio.common.avg;

import com.ralrevio.common.datatypes.TimeInstant;

public class ZoneTracker {

	public static class Zone {

		private final ZoneDef zoneDef;

		private long tMs = 0;
		
		Zone(ZoneDef zoneDef) {
			this.zoneDef = zoneDef;
		}
		
		boolean add(long deltaTimeMs, double value) {
			if (isInZone(value)) {
				tMs += deltaTimeMs;
				return true;
			}
			return false;
		}
		
		boolean isInZone(double value) {
			return zoneDef.isInZone(value);
		}
		
		public long getAccumTimeMs() {
			return tMs;
		}

		@Override
		public String toString() {
			return "Zone [zoneDef=" + zoneDef + ", ms=" + tMs + "]";
		}
		
	}
	
	public static class ZoneDef {

		private final double floor;
		
		private final double ceil;

		public ZoneDef(double floor, double ceil) {
			this.floor = floor;
			this.ceil = ceil;
		}
		
		public double getCeil() {
			return ceil;
		}
		
		public double getFloor() {
			return floor;
		}
		
		public boolean isInZone(double value) {
			// The floor is included and the ceiling excluded, so adjacent zones such as [0,10) and
			// [10,20) do not both count a value of 10.
			return value >= floor && value < ceil;
		}

		@Override
		public String toString() {
			return "ZoneDef [" + floor + "-" + ceil + "]";
		}
		
	}
	
	private final Zone[] zones;

	private long timeMs = Long.MIN_VALUE;
	
	public ZoneTracker(ZoneDef[] zoneDefs) {
		zones = new Zone[zoneDefs.length];
		for (int i = 0; i < zoneDefs.length; i++) {
			zones[i] = new Zone(zoneDefs[i]);
		}
	}
	
	public void add(long timeMs, double value) {
		if (this.timeMs == Long.MIN_VALUE)
			this.timeMs = timeMs;
		long deltaTimeMs = timeMs - this.timeMs;
		this.timeMs = timeMs;
		for (Zone zone : zones) {
			zone.add(deltaTimeMs, value);
		}
	}
	
	/**
	 * Credits the given duration directly and leaves the stored time unchanged, so a later add
	 * still measures from the last absolute time.
	 */
	public void addDeltaTime(long deltaTimeMs, double value) {
		for (Zone zone : zones) {
			zone.add(deltaTimeMs, value);
		}
	}
	
	public TimeInstant getTime() {
		// Null until the first add sets a time.
		return timeMs > Long.MIN_VALUE ? TimeInstant.fromMs(timeMs) : null;
	}
	
	public long getTimeMs() {
		return timeMs;
	}

	public Zone getZone(int index) {
		return zones[index];
	}

	@Override
	public String toString() {
		return "ZoneSet [timeMs=" + timeMs + ", zones=" + zones.length + "]";
	}
	
}
