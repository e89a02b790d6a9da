/*
 * Keeps a sliding time window of (time, value) entries and maintains a running sum, minimum and
 * maximum as samples arrive. Each add appends the entry, folds its value into the sum and
 * extremes, then removes entries from the front that are more than periodMs older than the new
 * one. Entries must arrive in time order, because removal stops at the first entry still inside
 * the window. The minimum and maximum are updated incrementally and are fully rescanned only when
 * a removed entry held the current extreme. get and getIfFull give callers one entry point for
 * every statistic, with a caller-supplied default when nothing is available.
 */
package com.ralrevio.common.avg;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.util.Array;

import java.util.Iterator;

/**
 * Simple provider of moving averages. 
 */
public class MovAvg {
	
	/**
	 * Sentinel meaning no minimum or maximum is known yet; max(), min() and the update tests all
	 * compare against it.
	 */
	private static final double UNSET = -Double.MAX_VALUE;

	private final long periodMs;
	
	public static final int MS_03S =  3*1000;
	public static final int MS_05S =  5*1000;
	public static final int MS_10M = 600*1000;
	public static final int MS_20S = 20*1000;
	public static final int MS_05M = 300*1000;
	public static final int MS_30S = 30*1000;
	public static final int MS_60S = 60*1000;
	public static final int MS_30M = 1800*1000;
	public static final int MS_60M = 3600*1000;
	public static final int MS_20M = 1200*1000;

	private final Array<MovAvg.Entry> entries = new Array<MovAvg.Entry>();
	
	/**
	 * Set the first time any entry is removed, so the window has then spanned more than periodMs;
	 * only reset() clears it.
	 */
	private boolean isFull = false;
	
	private double sum = 0;
	
	private double min = UNSET;
	
	private double max = UNSET;
	
	/**
	 * Largest entry count seen since the last reset; accumAvg uses it to tell a window that once
	 * held two samples from one that never did.
	 */
	private int maxEntrySize = 0;
	
	public MovAvg(TimePeriod av) {
		this(av.asMs());
	}
	
	public MovAvg(long movingAveragePeriodMs) {
		this.periodMs = movingAveragePeriodMs;
	}
		
	/**
	 * avg() can only be called to if Count>=1 so if it is necessary to use avg with the time to check
	 * for division by zero errors this function should be used instead which first checks the condition;
	 * 
	 * @param defIfEmpty to use if Count < 1
	 * @return AccumAvg or defIfEmpty is Count < 1
	 */
	public double accumAvg(double defIfEmpty) {
		// Rate of change per second between the oldest and newest entries, for example first (1000
		// ms, 10) and last (3000 ms, 30) give (30 - 10) / 2.0 = 10.
		if (entries.size() > 0) {
			Entry first = entries.getFirst();
			Entry last = entries.getLast();
			long deltaTimeMs = last.timeMs - first.timeMs;
			if (deltaTimeMs > 0)
				return (last.value - first.value) / (deltaTimeMs / 1000D);
			// No elapsed time: report a zero rate if two or more samples were ever held, otherwise
			// the default.
			return maxEntrySize >= 2 ? 0 : defIfEmpty; 
		}
		return defIfEmpty;
	}
	
	public MovAvg add(long timeMs, double value) {
		return add(new Entry(timeMs, value));
	}
	
	/**
	 * Both deltas are relative to the newest entry; when there is no last entry they are used as
	 * an absolute time and value.
	 */
	public void add_Dt_Dy(long deltaTimeMs, double deltaValue) {
		Entry lastEntry = entries.getLast();
		if (lastEntry == null) {
			add(deltaTimeMs, deltaValue);
		} else {
			add(lastEntry.timeMs + deltaTimeMs, lastEntry.value + deltaValue);
		}
	}

	public void add_Dy(long timeMs, double deltaValue) {
		Entry lastEntry = entries.getLast();
		if (lastEntry == null) {
			add(timeMs, deltaValue);
		} else {
			add(timeMs, lastEntry.value + deltaValue);
		}
	}

	public void add_Dt(long deltaTimeMs, double value) {
		Entry lastEntry = entries.getLast();
		if (lastEntry == null) {
			add(deltaTimeMs, value);
		} else {
			add(lastEntry.timeMs + deltaTimeMs, value);
		}
	}

	/**
	 * Order matters: the extremes take the new value before removal, so removal can tell whether a
	 * removed value was the extreme that still needs replacing.
	 */
	public MovAvg add(Entry entry) {
		
		entries.add(entry);
		
		sum += entry.value;
		
		// Stays true when the new value did not become the extreme, so removing an entry equal to
		// the old extreme forces a rescan.
		boolean leaveMin = true;
		boolean leaveMax = true;
		
		if (max == UNSET || entry.value > max) {
			max = entry.value;
			leaveMax = false;
		}
		
		if (min == UNSET || entry.value < min) {
			min = entry.value;
			leaveMin = false;
		}
		
		boolean scanMin = false;
		boolean scanMax = false;

		Iterator<Entry> it = entries.iterator();
		
		while (it.hasNext()) {
			Entry oldEntry = it.next();
			// Removal is strict, so with periodMs 5000 and a new entry at 10000 an entry at 5000
			// stays and one at 4999 goes.
			if ((entry.timeMs - oldEntry.timeMs) > periodMs) {
				it.remove();
				
				sum -= oldEntry.value;
				
				if (leaveMax && oldEntry.value == max) {
					scanMax = true;
				}
				
				if (leaveMin && oldEntry.value == min) {
					scanMin = true;
				}
				
				isFull = true;
			} else {
				// Entries are in chronological order
				break;
			}
		}
		
		if (scanMin || scanMax) {
			
			// Both extremes are rebuilt from the entries that remain.
			max = UNSET;
			min = UNSET;

			for (Entry oldEntry : entries) {
				if (max == UNSET || oldEntry.value > max)
					max = oldEntry.value;
				if (min == UNSET || oldEntry.value < min)
					min = oldEntry.value;
			}
		}

		maxEntrySize = Math.max(maxEntrySize, entries.size());
		
		return this;
	}

	/**
	 * Arithmetic mean of the values currently in the window.
	 */
	public double avg(double defIfEmpty) {
		double result = defIfEmpty;
		if (entries.size() > 0) {
			result = sum / entries.size();
		}
		return result;
	}

	public int count() {
		return entries.size();
	}

	public double get(AvgType type, double nullValue) {
		if (count() > 0) {
			switch (type) {
			case AVG:			return avg(nullValue);
			case MAX:			return max(nullValue);
			case MIN:			return min(nullValue);
			case ACCUM_OVER_TIME: 	return accumAvg(nullValue);
			}
		}
		return nullValue;
	}

	/**
	 * Returns the default until the window has removed at least one entry, so early partial-window
	 * values are hidden.
	 */
	public double getIfFull(AvgType type, double nullValue) {
		if(isFull())
		{
			return get(type,nullValue);
		} else { 
			return nullValue ; 
		}
	}

	public boolean isFull() {
		return this.isFull;
	}
	
	public double max(double defIfEmpty) {
		return max != UNSET ? max : defIfEmpty;
	}
	
	public double min(double defIfEmpty) {
		return min != UNSET ? min : defIfEmpty;
	}

	public MovAvg reset() {
		sum = 0D;

		min = UNSET;
		max = UNSET;
		
		entries.clear();
		isFull = false;
		maxEntrySize = 0;
		
		return this;
	}

	public double sum() {
		return sum;
	}

	public long timeMs() {
		return entries.getLast().timeMs;
	}
	
	/**
	 * Zero when fewer than two entries are held.
	 */
	public long timeRangeMs() {
		if (entries.size() > 1)
			return entries.getLast().timeMs - entries.getFirst().timeMs;
		return 0;
	}
	
	public static class Entry {
		
		final long timeMs;
		
		final double value;
		
		public Entry(long timeMs, double value) {
			this.timeMs = timeMs;
			this.value = value;
		}
		
		@Override
		public String toString() {
			return "MovAvg.Entry [timeMs=" + timeMs + " value=" + value + "]";
		}
	}
}
