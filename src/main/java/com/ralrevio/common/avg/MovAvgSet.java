/*
 * Feeds every sample to several MovAvg windows, keyed by their period in milliseconds, and passes
 * one shared Entry object to all of them. Instances come only from the fromSeconds and fromMs
 * factories. The newest entry is kept so that the delta-based adds can build absolute samples;
 * these throw AssertionError until a plain add has set it. Queries look up a window by its exact
 * period in milliseconds and return nullValue when no such window exists.
 */
package com.ralrevio.common.avg;

import android.util.SparseArray;

/** 
 * Class wrapping a set of MovAvg instances.
 */
public class MovAvgSet {
	
	private final SparseArray<MovAvg> mas = new SparseArray<MovAvg>();
	
	private MovAvg.Entry lastEntry;
	
	/**
	 * Wall-clock time of the last add, unrelated to the sample timestamps; -1 means none since
	 * creation or reset.
	 */
	private long lastAddTimeMs = -1;
	
	/**
	 * Create a new MovAvgSet from the supplied list of seconds. 
	 */
	public static MovAvgSet fromSeconds(int... avSecondsArray) {
		MovAvgSet result = new MovAvgSet();
		for (int av : avSecondsArray) {
			// Keys are stored in milliseconds, for example 30 becomes 30000, so queries must pass
			// 30000; a repeated period replaces the earlier window.
			int avMs = av * 1000;
			result.mas.put(avMs, new MovAvg(avMs));
		}
		return result;
	}

	/**
	 * Create a new MovAvgSet from the supplied list of milliseconds. 
	 */
	public static MovAvgSet fromMs(int... avMsArray) {
		MovAvgSet result = new MovAvgSet();
		for (int av : avMsArray) {
			result.mas.put(av, new MovAvg(av));
		}
		return result;
	}

	private MovAvgSet() {
	}

	public void add(long timeMs, double value) {
		MovAvg.Entry entry = new MovAvg.Entry(timeMs, value);
		for (int i = 0; i < mas.size(); i++) {
			MovAvg ma = mas.valueAt(i);
			ma.add(entry);
		}
		lastEntry = entry;
		lastAddTimeMs = System.currentTimeMillis();
	}

	public void add_Dt(long deltaTime, double value) {
		if (lastEntry == null)
			throw new AssertionError("add_Dt() requires an initialisation call to add()");
		add(lastEntry.timeMs + deltaTime, value);
	}
	
	public void add_Dt_Dy(long deltaTime, double deltaValue) {
		if (lastEntry == null)
			throw new AssertionError("add_Dt_Dy() requires an initialisation call to add()");
		add(lastEntry.timeMs + deltaTime, lastEntry.value + deltaValue);
	}

	public void add_Dy(long timeMs, double deltaValue) {
		if (lastEntry == null)
			throw new AssertionError("add_Dy() requires an initialisation call to add()");
		add(timeMs, lastEntry.value + deltaValue);
	}

	public double get(AvgType type, int avMs, double nullValue) {
		MovAvg ma = mas.get(avMs);
		if (ma != null)
			return ma.get(type, nullValue);
		return nullValue;
	}
	
	public double getIfFull(AvgType type, int avMs, double nullValue) {
		MovAvg ma = mas.get(avMs);
		if (ma != null)
			return ma.getIfFull(type, nullValue);
		return nullValue;
	}

	public boolean isInitialised() {
		return lastEntry != null;
	}

	public long lastAddTimeMs() {
		return lastAddTimeMs;
	}

	public void reset() {
		for (int i = 0; i < mas.size(); i++) {
			MovAvg ma = mas.valueAt(i);
			ma.reset();
		}
		lastAddTimeMs  = -1;
		lastEntry = null;
	}
}
