package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * Generates a CodedTimeAccumulator from a series of (timeTicks, systemTimeMs) pairs.<br>
 * <p>
 * 1) TimeTicks from sensor can rollover, so sum deltaTimeTicks to get count.<br>
 * 2) System time may run slightly faster than sensor time, so compute drift factor between systemTime and timeTicks.<br>
 * 3) Assuming system time is correct, use the computed driftFactor to correct the accumulated count
 */
public class CodedTimeAccumulator {

    /**
     * All state fields below are guarded by this object.
     */
    private static class MustLock {

        long systemTimeMs = 0;

        int deviceTimeTicks = 0;

        long deltaDeviceTimeFixedMs;

        long accumDeviceTimeFixedMs;

        boolean valid = false;

        boolean initialized; // true iff got 1st sample
    }

    private final MustLock mustLock = new MustLock();

    private final int mRolloverTimeMs;

    private final int mTicksPerSecond;

    private final DriftTracker mDriftTracker = new DriftTracker();

    private final Logger logger;

    /**
     * Create CodedTimeAccumulator
     * 
     * @param rolloverTimeMs
     * @param ticksPerSecond
     */
    public CodedTimeAccumulator(int rolloverTimeMs, int ticksPerSecond, /* only used for the logger */String name) {
        mRolloverTimeMs = rolloverTimeMs;
        mTicksPerSecond = ticksPerSecond;
        logger = new Logger("CodedTimeAccumulator-" + name);
    }

    public long getDeltaDeviceTimeMs() {
        synchronized (mustLock) {
            return mustLock.deltaDeviceTimeFixedMs;
        }
    }

    public int getDeviceTimeTicks() {
        synchronized (mustLock) {
            return mustLock.deviceTimeTicks;
        }
    }

    /**
     * Total elapsed device time in ms
     */
    public long getAccumDeviceTimeMs() {
        synchronized (mustLock) {
            return mustLock.accumDeviceTimeFixedMs;
        }
    }

    public boolean isValid() {
        synchronized (mustLock) {
            return mustLock.valid;
        }
    }

    /**
     * 
     * @param deviceTimeTicks
     * @param systemTimeMs
     * @return true if a usable deviceTime was added
     */
    public boolean add(int deviceTimeTicks, long systemTimeMs) {
        synchronized (mustLock) {
            final long deltaSystemTimeMs = systemTimeMs - mustLock.systemTimeMs;
            // A gap longer than the rollover period may hide one or more full tick rollovers, so
            // the delta cannot be trusted.
            final boolean tooLongSinceLastValue = deltaSystemTimeMs > mRolloverTimeMs;

            if (!mustLock.initialized) { // Init from first value
                mustLock.initialized = true;
                mustLock.systemTimeMs = systemTimeMs;
                mustLock.deviceTimeTicks = deviceTimeTicks;
                mustLock.valid = false;
            } else {
                // A repeated tick value means no device time has passed. The baseline is kept so
                // the next real change is measured from it.
                if (mustLock.deviceTimeTicks == deviceTimeTicks) {
                    logger.v("add ignoring deltaDeviceTimeRawMs 0");
                    mustLock.valid = false;
                } else {
                    if (tooLongSinceLastValue) { // Too long since last value. Save new data and return
                        logger.e("add tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
                        mustLock.systemTimeMs = systemTimeMs;
                        mustLock.deviceTimeTicks = deviceTimeTicks;
                        mustLock.valid = false;
                    } else {
                        // Masking with 0xFFFF treats ticks as a 16-bit counter whatever
                        // mRolloverTimeMs is. For example, going from 65530 to 4 gives (4 - 65530)
                        // & 0xFFFF = 10 ticks.
                        final int deltaDeviceTimeTicks = (deviceTimeTicks - mustLock.deviceTimeTicks) & 0xFFFF;
                        // Converts ticks to ms. For example, 10 ticks at 1024 ticks per second
                        // gives round(9.765...) = 10 ms.
                        final long deltaDeviceTimeMs = Math.round(1000D * deltaDeviceTimeTicks / mTicksPerSecond);

                        final long deltaDeltasMs = Math.abs(deltaDeviceTimeMs - deltaSystemTimeMs);
                        // If device and system deltas differ by more than 10 s, the sample is
                        // treated as corrupt. The baseline is moved up and nothing is accumulated.
                        if (deltaDeltasMs > 10000) { // 10 secs
                            logger.e("add deltaDeltasMs too big ", deltaDeltasMs);
                            mustLock.systemTimeMs = systemTimeMs;
                            mustLock.deviceTimeTicks = deviceTimeTicks;
                            mustLock.valid = false;
                        } else {
                            addDeltas(deltaSystemTimeMs, deltaDeviceTimeMs);
                            mustLock.systemTimeMs = systemTimeMs;
                            mustLock.deviceTimeTicks = deviceTimeTicks;
                            mustLock.valid = true;
                        }
                    }
                }
            }

            return mustLock.valid;
        }
    }

    private void addDeltas(long systemDeltaMs, long deviceDeltaRawMs) {
        synchronized (mustLock) {

            double driftFactor = mDriftTracker.add_Dt(systemDeltaMs, deviceDeltaRawMs);
            // Dividing by device-to-system ratio rescales device time to the system clock. For
            // example, a 1010 ms raw delta with a factor of 1.01 becomes 1000 ms. The cast
            // truncates toward zero.
            mustLock.deltaDeviceTimeFixedMs = (long) (deviceDeltaRawMs / driftFactor);
            mustLock.accumDeviceTimeFixedMs += mustLock.deltaDeviceTimeFixedMs;

            logger.v("addDeltas deltaSysTimeMs=" + systemDeltaMs, "deltaDevTimeRawMs=" + deviceDeltaRawMs,
                    "deltaDevTimeFixedMs=" + mustLock.deltaDeviceTimeFixedMs, "accumDevTimeFixedMs="
                            + mustLock.accumDeviceTimeFixedMs, "sysTimeRangeMs=" + mDriftTracker.timeRange1Ms(),
                    "devTimeRange2Ms=" + mDriftTracker.timeRange2Ms(), "driftFactor=" + driftFactor);
        }
    }
}
