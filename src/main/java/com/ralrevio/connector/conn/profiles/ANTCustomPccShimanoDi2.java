/*
 * Tracks which kinds of bike data from an ANT+ Shimano Di2 sensor are out of date, and broadcasts
 * that set back on the channel after each received page. Every listed data type starts stale. When
 * a decoded page arrives, the types it refreshes leave the set, and a per-group runnable is
 * rescheduled on mHandler to put them back once its timeout passes with no newer page. A task
 * posted to mHandler then encodes the set through setBroadcast and hands the page to the Parent.
 * The stale set is the only shared mutable state, and every access outside the constructor
 * synchronizes on state.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage.Type;
import com.ralrevio.connector.pages.shimano.ShimanoDataPageFactory;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ANTCustomPccShimanoDi2 extends ANTCustomPcc {

    private static final Logger logger = new Logger("ANTCustomPccShimanoDi2");

    /**
     * Receives each decoded page from the task posted to mHandler, while the state lock is held
     * and after the new broadcast payload has been set.
     */
    public interface Parent {
        void onNewDataPage(ShimanoDataPage dataPage);
    }

    /**
     * Each delay is how long a group may go without its page before its runnable marks it stale
     * again. For example, current speeds use 5000 ms: if BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS pages
     * stop arriving, front and rear current speeds rejoin the set 5 s after the last one.
     */
    public static final long BATTERY_LEVEL_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(10);
    public static final long SYSTEM_STATUS_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);
    public static final long CURRENT_SPEEDS_STALE_TIME_MS = TimeUnit.SECONDS.toMillis(5);
    public static final long SPEEDS_MAX_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);
    public static final long GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);
    public static final long SUSPENSION_POSITION_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Groups the state that may only be read or changed while synchronized on the holder; an
     * EnumSet does no locking of its own.
     */
    private static class MustLock {
        final Set<BikeDataType> staleBikeDataTypes = EnumSet.noneOf(BikeDataType.class);
    }

    /**
     * This object is the data holder and also the lock that guards it.
     */
    private final MustLock state = new MustLock();

    private final Parent mParent;

    /**
     * Runs when no battery page has arrived for BATTERY_LEVEL_STALE_TIME_MS. It re-adds the
     * battery type, so the next encoded status payload includes it again.
     */
    private final Runnable mBatteryLevelDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            logger.v("run requesting BatteryLevelData");
            synchronized (state) {
                state.staleBikeDataTypes.add(BikeDataType.BATTERY_INDICATOR);
            }
        }
    };

    /**
     * Marks the front and rear current speeds together, because one page type refreshes both of
     * them.
     */
    private final Runnable mSpeedsCurrentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            logger.v("run requesting SpeedsCurrentData");
            synchronized (state) {
                state.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_CURRENT);
                state.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_CURRENT);
            }
        }
    };

    private final Runnable mSpeedsMaxDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            logger.v("run requesting SpeedsMaxData");
            synchronized (state) {
                state.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_MAX);
                state.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_MAX);
            }
        }
    };

    private final Runnable mSystemStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            logger.v("run requesting SystemStatusData");
            synchronized (state) {
                state.staleBikeDataTypes.add(BikeDataType.SYSTEM_STATUS);
            }
        }
    };

    /**
     * Marks all six adjustment types at once, matching the six that a GEAR_SHIFTING_ADJUSTMENT
     * page clears.
     */
    private final Runnable mGearShiftingAdjustmentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            logger.v("run requesting GearShiftingAdjustmentData");
            synchronized (state) {
                state.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
                state.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_CURRENT);
                state.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MIN);
                state.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MIN);
                state.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MAX);
                state.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MAX);
            }
        }
    };

    private final Runnable mSuspensionStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            logger.v("run requesting SuspensionStatusData");
            synchronized (state) {
                state.staleBikeDataTypes.add(BikeDataType.SUSPENSION_POSITION);
            }
        }
    };

    /**
     * Starts with all thirteen types stale, so the first broadcast lists every one of them. No
     * timer is scheduled here, so a group stays stale until its first page arrives.
     */
    public ANTCustomPccShimanoDi2(Context context, ANTSensorConnectionParams cnxnParams,
                                  AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver,
                                  Parent parent) {
        super(context, cnxnParams, mDeviceStateChangeReceiver, ANTChannelCfg.CHANNEL_CONFIG_SHIM);
        mParent = parent;

        // No lock is taken here; the runnables that also touch the set are only posted later, from
        // processDeviceTypeSpecificPage.
        state.staleBikeDataTypes.add(BikeDataType.BATTERY_INDICATOR);
        state.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
        state.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MAX);
        state.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MIN);
        state.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_CURRENT);
        state.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_MAX);
        state.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_CURRENT);
        state.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MAX);
        state.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MIN);
        state.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_CURRENT);
        state.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_MAX);
        state.staleBikeDataTypes.add(BikeDataType.SUSPENSION_POSITION);
        state.staleBikeDataTypes.add(BikeDataType.SYSTEM_STATUS);
    }

    @Override
    protected void processDeviceTypeSpecificPage(ANTDataPage antDataPage) {
        // A null result means the payload could not be decoded. The page is then dropped, leaving
        // the stale set and timers unchanged and sending no broadcast or parent callback.
        final ShimanoDataPage shimanoDataPage = ShimanoDataPageFactory.create(antDataPage.getDataMessagePayload());

        if (shimanoDataPage == null) {
            logger.e("processDeviceTypeSpecificPage ShimanoDataPageFactory.create() FAILED");
            return;
        }

        final Type pageType = shimanoDataPage.getPageType();
        logger.v("processDeviceTypeSpecificPage", pageType, antDataPage);

        synchronized (state) {
            // Each case clears the types the page refreshes and restarts that group's timer.
            // removeCallbacks comes first so only one runnable per group is pending; without it,
            // an earlier posting would fire at its old deadline and mark fresh data stale too
            // early.
            switch (pageType) {
                // This one page refreshes three groups, and each gets its own delay: 5 s for
                // current speeds, 10 min for battery and 1 min for system status.
                case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                    state.staleBikeDataTypes.remove(BikeDataType.FRONT_SPEEDS_CURRENT);
                    state.staleBikeDataTypes.remove(BikeDataType.REAR_SPEEDS_CURRENT);
                    mHandler.removeCallbacks(mSpeedsCurrentDataRequiredRunnable);
                    mHandler.postDelayed(mSpeedsCurrentDataRequiredRunnable, CURRENT_SPEEDS_STALE_TIME_MS);

                    state.staleBikeDataTypes.remove(BikeDataType.BATTERY_INDICATOR);
                    mHandler.removeCallbacks(mBatteryLevelDataRequiredRunnable);
                    mHandler.postDelayed(mBatteryLevelDataRequiredRunnable, BATTERY_LEVEL_STALE_TIME_MS);

                    state.staleBikeDataTypes.remove(BikeDataType.SYSTEM_STATUS);
                    mHandler.removeCallbacks(mSystemStatusDataRequiredRunnable);
                    mHandler.postDelayed(mSystemStatusDataRequiredRunnable, SYSTEM_STATUS_STALE_TIME_MS);
                    break;
                case BIKE_STATUS:
                    state.staleBikeDataTypes.remove(BikeDataType.FRONT_SPEEDS_MAX);
                    state.staleBikeDataTypes.remove(BikeDataType.REAR_SPEEDS_MAX);
                    mHandler.removeCallbacks(mSpeedsMaxDataRequiredRunnable);
                    mHandler.postDelayed(mSpeedsMaxDataRequiredRunnable, SPEEDS_MAX_STALE_TIME_MS);
                    break;
                case GEAR_SHIFTING_ADJUSTMENT:
                    state.staleBikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
                    state.staleBikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_CURRENT);
                    state.staleBikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_MIN);
                    state.staleBikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_MIN);
                    state.staleBikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_MAX);
                    state.staleBikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_MAX);
                    mHandler.removeCallbacks(mGearShiftingAdjustmentDataRequiredRunnable);
                    mHandler.postDelayed(mGearShiftingAdjustmentDataRequiredRunnable, GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS);
                    break;
                case SUSPENSION_STATUS:
                    state.staleBikeDataTypes.remove(BikeDataType.SUSPENSION_POSITION);
                    mHandler.removeCallbacks(mSuspensionStatusDataRequiredRunnable);
                    mHandler.postDelayed(mSuspensionStatusDataRequiredRunnable, SUSPENSION_POSITION_STALE_TIME_MS);
                    break;
                // Other page types leave the set and timers alone, but they still reach the
                // broadcast and parent callback below.
                default:
                    break;
            }
        }

        // The broadcast and callback run on mHandler's thread, not on the caller's. The set is
        // re-read under the lock when this task runs, so it also reflects any stale runnable that
        // fired after the switch above.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    setBroadcast(ShimanoAntSlaveStatusPage.encodePayload(state.staleBikeDataTypes));
                    mParent.onNewDataPage(shimanoDataPage);
                }
            }
        });
    }

    /**
     * Gives the base class this class's logger, so shared code logs under this tag.
     */
    @Override
    protected Logger L() {
        return logger;
    }

    /**
     * Human-readable name that identifies this profile to the base class.
     */
    @Override
    protected String getPluginPrintableName() {
        return "Shimano Di2";
    }

}
