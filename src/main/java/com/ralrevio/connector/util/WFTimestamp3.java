package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

public class WFTimestamp3 {

    private final int rolloverTimeMs;
    private final int ticksPerSecond;

    private long currentDeviceTimeMs;
    private int lastDeviceTimeTicks;
    private long lastDeviceTimeDeltaMs;
    private long lastSystemTimeMs;
    private long lastRolloverSystemTimeMs;
    private long firstSystemTimeMs;
    private long accumDeviceTimeTicks = 0;

    private long overflowCount = 0;
    private boolean overflowOccurred;

    private final Logger L;

    public WFTimestamp3(int rolloverTimeMs, // max system time between updates in ms (used for detecting rollover)
                        int ticksPerSecond, // device ticks per second
                        String tag) {
        this.overflowOccurred = true;
        this.lastSystemTimeMs = 0;
        this.lastRolloverSystemTimeMs = 0;
        this.currentDeviceTimeMs = 0;
        this.lastDeviceTimeTicks = 0;
        this.rolloverTimeMs = rolloverTimeMs;
        this.ticksPerSecond = ticksPerSecond;
        this.L = new Logger("WFTimestamp3-" + tag);
    }

    /**
     * @return the current device time with the most recent calculated offset adjustment.
     */
    public long getCurrentDeviceTimeMs() {
        return currentDeviceTimeMs;
    }

    /**
     * @return the current elapsed device time
     */
    public long getCurrentDeviceTimePeriodMs() {
        return currentDeviceTimeMs - firstSystemTimeMs;
    }

    public boolean hasRolloverOverflow() {
        return overflowOccurred;
    }

    /**
     * @param timeTicks    16-bit device tick counter
     * @param systemTimeMs current system time
     * @return true if the timeTicks value just updated is a "new" value and not just a repeat of the
     * previous value
     */
    public boolean updateTimestamp(int timeTicks, long systemTimeMs) {

        boolean isNewValue;
        long deltaSystemTimeMs = (systemTimeMs - lastSystemTimeMs);
        boolean isFirstTime = (firstSystemTimeMs == 0);
        boolean tooLongSinceLastValue = (deltaSystemTimeMs > rolloverTimeMs);

        // A restart also happens when updates stop for longer than rolloverTimeMs, because more
        // than one tick-counter wrap may have been missed.
        if (isFirstTime || tooLongSinceLastValue) {
            currentDeviceTimeMs = systemTimeMs;
            // The next delta is measured from 0, so the first update after a restart counts the
            // raw tick value as elapsed time.
            lastDeviceTimeTicks = 0;
            accumDeviceTimeTicks = 0;
            lastRolloverSystemTimeMs = systemTimeMs;
            overflowOccurred = true;
            ++overflowCount;

            if (isFirstTime) {
                firstSystemTimeMs = systemTimeMs;
            }

            if (tooLongSinceLastValue) {
                L.w("updateTimestamp tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
            }
        } else {
            // The tick counter is 16 bits, so the difference is taken modulo 65536; a wrap from
            // 65530 to 4 gives 10 ticks.
            int deltaDeviceTimeTicks = ((timeTicks & 0xFFFF) - lastDeviceTimeTicks) & 0xFFFF;

            long deltaDeviceTimeMs = Math.round(1000.0 * deltaDeviceTimeTicks / ticksPerSecond);

            accumDeviceTimeTicks += deltaDeviceTimeTicks;
            // Converting the running tick total, not each delta, keeps rounding error from
            // accumulating; at 1024 ticks/s, 1536 ticks give 1500 ms.
            long totalDeviceTimeMs = Math.round(1000.0 * accumDeviceTimeTicks / ticksPerSecond);

            long newTime = lastRolloverSystemTimeMs + totalDeviceTimeMs;
            this.lastDeviceTimeDeltaMs = newTime - currentDeviceTimeMs;

            this.currentDeviceTimeMs = newTime;
            this.overflowOccurred = false;
        }

        // lastDeviceTimeTicks is 0 after a restart, so on that call any non-zero tick value
        // reports as new.
        isNewValue = (timeTicks != lastDeviceTimeTicks);

        lastSystemTimeMs = systemTimeMs;
        lastDeviceTimeTicks = timeTicks;

        return isNewValue;
    }

    @Deprecated
    public boolean updateTimestampMurraySpecialEdition(int timeTicks, long systemTimeMs) {
        return updateTimestamp(timeTicks, systemTimeMs);
    }

    /**
     * Variant of updateTimestamp() that also restarts the timebase when the system time elapsed since the last
     * update exceeds the elapsed device time by more than 3 ms.
     *
     * @param timeTicks    16-bit device tick counter
     * @param systemTimeMs Current system time, assumed not to overflow
     * @return true if a new tick value has been received
     */
    @Deprecated
    public boolean updateTimestampMurraySpecialEdition_old(int timeTicks, long systemTimeMs) {

        boolean isNewValue;

        final long deltaSystemTimeMs = (systemTimeMs - lastSystemTimeMs);
        final int deltaTicks = ((timeTicks & 0xFFFF) - lastDeviceTimeTicks) & 0xFFFF;
        final long deltaTicksMs = Math.round(1000.0 * deltaTicks / ticksPerSecond);

        final boolean tooLongSinceLastValue = (deltaSystemTimeMs > rolloverTimeMs);
        final boolean isFirstTime = (firstSystemTimeMs == 0);

        // Restarts when wall time moved more than 3 ms beyond the time implied by the ticks.
        final boolean hasLargeDiff = (deltaSystemTimeMs > 3 + deltaTicksMs);

        if (isFirstTime || tooLongSinceLastValue || hasLargeDiff) {
            accumDeviceTimeTicks = 0;
            currentDeviceTimeMs = systemTimeMs;
            lastDeviceTimeTicks = 0;
            lastRolloverSystemTimeMs = systemTimeMs;
            overflowOccurred = true;
            ++overflowCount;

            if (isFirstTime) {
                firstSystemTimeMs = systemTimeMs;
            }
        } else {
            accumDeviceTimeTicks += deltaTicks;
            long accumDeviceTimeMs = Math.round(1000.0 * accumDeviceTimeTicks / ticksPerSecond);

            long newTime = lastRolloverSystemTimeMs + accumDeviceTimeMs;
            this.lastDeviceTimeDeltaMs = newTime - currentDeviceTimeMs;

            currentDeviceTimeMs = newTime;
            overflowOccurred = false;
        }


        isNewValue = (timeTicks != lastDeviceTimeTicks);

        lastSystemTimeMs = systemTimeMs;
        lastDeviceTimeTicks = timeTicks;

        return isNewValue;
    }

    /**
     * @return the last delta in time between updates in device time
     */
    public long getLastDeviceTimeDeltaMs() {
        return lastDeviceTimeDeltaMs;
    }

    public int getLastDeviceTimeTicks() {
        return lastDeviceTimeTicks;
    }

    @Override
    public String toString() {
        return "WFTimestamp3 [currentDeviceTimeMs=" + currentDeviceTimeMs + ", overflowCount=" + overflowCount + "]";
    }
}
