package com.ralrevio.connector.util;

import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Computes drift factor between 2 series - based on their moving averages. Returns 1 until the first series covers
 * the min period.
 */
public class DriftTracker {

    private final long minPeriodMs;
    private final MovAvg systemAvg;
    private final MovAvg deviceAvg;
    
    public DriftTracker() {
        // The drift factor stays 1 until a minute of system time has been averaged. After that,
        // ratios are computed over a 10-minute moving window.
        this(TimePeriod.fromMin(1.0), TimePeriod.fromMin(10.0)); // Only apply drift factor once ranges are greater than a min,
                                                                 // compute over the last 10 mins.
    }

    public DriftTracker(TimePeriod min, TimePeriod max) {
        minPeriodMs = min.asMs();
        systemAvg = new MovAvg(max);
        deviceAvg = new MovAvg(max);
    }
    
    /**
     * Get device clock / system clock ratio
     * 
     * @param deltaSystemMs
     * @param deltaDeviceMs
     * @return FACTOR by which to divide deltaDeviceMs to bring it in line with system clock
     */
    public double add(long deltaSystemMs, long deltaDeviceMs) {
        // Only the time ranges of these averages are read. The 0.0 values are placeholders that
        // are never used in the factor.
        systemAvg.add(deltaSystemMs, 0.0);
        deviceAvg.add(deltaDeviceMs, 0.0);        
        
        return getDriftFactor();
    }
    
    public double add_Dt(long deltaSystemMs, long deltaDeviceMs) {
        systemAvg.add_Dt(deltaSystemMs, 0.0);
        deviceAvg.add_Dt(deltaDeviceMs, 0.0);
        
        return getDriftFactor();
    }

    private double getDriftFactor() {
        long systemRangeMs = systemAvg.timeRangeMs();
        long deviceRangeMs = deviceAvg.timeRangeMs();
        
        // While the window is too short to be reliable, returning 1 leaves device time
        // uncorrected.
        if (systemRangeMs < minPeriodMs) { // Only apply drift factor once range reaches the min period
            return 1;
        }

        // The ratio of device time to system time over the window. For example, 606000 ms of
        // device time over 600000 ms of system time gives 1.01, and callers divide device deltas
        // by it. The minimum-period check above rules out a zero system range unless minPeriodMs
        // is 0.
        return ((double) deviceRangeMs) / ((double) systemRangeMs);
    }

    public long timeRange1Ms() {
        return systemAvg.timeRangeMs();
    }
    
    public long timeRange2Ms() {
        return deviceAvg.timeRangeMs();
    }
}
