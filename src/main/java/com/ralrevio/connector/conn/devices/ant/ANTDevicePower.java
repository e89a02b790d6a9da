/*
 * Connects to an ANT+ bike power sensor through AntPlusBikePowerPcc and turns its plugin events
 * into CPMMS_Packet power packets and CrankSpeedPacket cadence packets, which are handed to
 * processPacket. requestAccess starts an asynchronous plugin request. Its result receiver passes
 * the plugin handle to the base class and to mCpmControlHelper, then subscribes eleven data event
 * receivers. Those receivers write the latest sensor values into the shared mustLock object under
 * its monitor, and reportPower later reads that state as one snapshot. Reports are triggered by
 * calculated power, by pedal power balance events while no calculated power has arrived, and by
 * coasting in the crank torque path. TorqueAccumulator pairs CTF raw data with calculated torque
 * events by timestamp to build an accumulated torque.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.characteristics.CPMCPA_Helper2;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CrankSpeedHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.cpm_csc.CrankSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.EnumSet;

class ANTDevicePower extends ANTDevice {

    /**
     * Pairs each raw CTF event with the calculated torque that carries the same plugin timestamp.
     * A call whose timestamp differs from the stored one only stores it and waits. The next call
     * with the matching timestamp runs updateAccumulatedTorque, so the order within a pair does
     * not matter.
     */
    private class TorqueAccumulator {

        /**
         * Guarded by its own monitor, separate from the outer mustLock. The -1 values mark that no
         * timestamp or no counted event has been seen yet.
         */
        private class MustLock {
            /** Current accumulated value used by updateAccumulatedTorque as the base value. */
            BigDecimal accumulatedValue = BigDecimal.ZERO;
            /** The value updateAccumulatedTorque uses to know how many events it has already processed. */
            long previousUpdateEventCount = -1;

            /** The timestamp received from ANTSDK. Used internally to know when to call updateAccumulatedTorque. */
            long eventTimestamp = -1;
            /** The calculated torque value set with setCalculatedTorque. */
            BigDecimal calculatedValue = BigDecimal.ZERO;
            /** The value updateAccumulatedTorque should use when adding to accumulatedValue. */
            long updateEventCount;
        }

        private final TorqueAccumulator.MustLock mustLock = new TorqueAccumulator.MustLock();

        /**
         * Adds the calculated torque once for every CTF event elapsed since the last update, then
         * stores the total as crank-sourced accumulated torque. Example: previous count 10, new
         * count 13 and calculated value 2.5 give delta 3 and add 7.5 to the total. When the count
         * has not moved, nothing happens, so a repeated pair with the same count is not added
         * twice.
         */
        private void updateAccumulatedTorque() {
            synchronized (mustLock) {
                if (mustLock.calculatedValue != null && mustLock.previousUpdateEventCount != mustLock.updateEventCount) {
                    // On the first counted event there is no earlier count to subtract, so the
                    // total is seeded with the calculated value alone rather than a multiple of
                    // it.
                    if (-1 == mustLock.previousUpdateEventCount) {
                        // This is the first update containing valid data.
                        mustLock.previousUpdateEventCount = mustLock.updateEventCount;
                        mustLock.accumulatedValue = mustLock.calculatedValue;
                    } else {
                        long delta = mustLock.updateEventCount - mustLock.previousUpdateEventCount;
                        mustLock.previousUpdateEventCount = mustLock.updateEventCount;
                        // BigDecimal add and multiply without a MathContext are exact, so the
                        // running total loses no precision until saveAccumulatedTorque truncates
                        // it.
                        mustLock.accumulatedValue = mustLock.accumulatedValue.add(mustLock.calculatedValue.multiply(new BigDecimal(delta)));

                        logger.v("TorqueAccumulator.updateAccumulatedTorque: Using " + mustLock.calculatedValue + " for " + delta + " events.");
                    }
                    // Runs for the seeding branch too, so the outer state holds a value from the
                    // first valid pair onward. It is called while this monitor is held and then
                    // takes the outer mustLock.
                    saveAccumulatedTorque(mustLock.accumulatedValue, BikeTorque.TorqueSource.CRANK);
                }
            }
        }

        /**
         * Called from the CTF raw data receiver on every event, even when the count repeats. The
         * count is always recorded, but the update only runs when the timestamp matches the one
         * stored by the previous call.
         */
        void setRawCtfData(long eventTimestamp, long updateEventCount) {
            synchronized (mustLock) {
                logger.v("TorqueAccumulator.setRawCtfData: " + eventTimestamp + ":" + updateEventCount);
                mustLock.updateEventCount = updateEventCount;
                // A new timestamp starts a pair and waits for its partner; the same timestamp
                // completes the pair.
                if (eventTimestamp != mustLock.eventTimestamp) {
                    mustLock.eventTimestamp = eventTimestamp;
                } else {
                    updateAccumulatedTorque();
                }
            }
        }

        /**
         * Mirror of setRawCtfData for the calculated torque value. The calculated torque receiver
         * only passes non-null values, so the null test in updateAccumulatedTorque passes.
         */
        void setCalculatedTorque(long eventTimestamp, BigDecimal calculatedValue) {
            synchronized (mustLock) {
                logger.v("TorqueAccumulator.setCalculatedTorque: " + eventTimestamp + ":" + calculatedValue);
                mustLock.calculatedValue = calculatedValue;
                if (eventTimestamp != mustLock.eventTimestamp) {
                    mustLock.eventTimestamp = eventTimestamp;
                } else {
                    updateAccumulatedTorque();
                }
            }
        }

    }

    /**
     * Tagged with the device number in the constructor and returned by L().
     */
    private final Logger logger;

    /**
     * Holds all sensor values shared between the plugin callbacks and reportPower, and each access
     * in this class happens inside synchronized (mustLock). Event counts start at -1 so that the
     * first real count differs from them. A null value marks data not received yet, which
     * reportPower uses to leave that field out of the packet.
     */
    private class MustLock {

        /** A data structure for the lastCrankTorqueUpdateEventCount and lastCrankEstTimestamp. */
        long lastCrankTorqueUpdateEventCount = -1;

        /**
         * Last wheel torque event count; a repeated count leaves the wheel data unchanged.
         */
        long lastWheelTorqueUpdateEventCount = -1;

        /**
         * Last CTF event count; only a change rewrites the crank revolution fields from CTF data.
         */
        long lastCtfUpdateEventCount = -1;

        /** The last lastPowerOnlyUpdateEventCount used. */
        long lastPowerOnlyUpdateEventCountUsed = -1;

        /** A data structure for the lastPowerOnlyUpdateEventCount and lastInstantaneousPower. */
        long lastPowerOnlyUpdateEventCount = -1;
        /**
         * Power from the power-only page. It stays -1 until the first such event, and reportPower
         * sends it as long as no calculated power has arrived.
         */
        int lastInstantaneousPower = -1;

        /**
         * Assigned only by the calculated power receiver and only with values of zero or more.
         * Once set, it never returns to -1, so useCalculatedPower stays true from then on.
         */
        int lastCalculatedPower = -1;
        boolean useCalculatedPower() {
            return lastCalculatedPower != -1;
        }

        /**
         * The smoothness receiver sets either the combined value or the left and right pair,
         * clearing the other form. reportPower prefers the combined value.
         */
        BigDecimal lastCombindedPedalSmoothnessPercent = null;
        BigDecimal lastLeftPedalSmoothnessPercent = null;
        BigDecimal lastRightPedalSmoothnessPercent = null;
        BigDecimal lastLeftTorqueEffectivenessPercent = null;
        BigDecimal lastRightTorqueEffectivenessPercent = null;
        /**
         * Copied from the plugin's right pedal indicator and sent with the percent in the packet.
         * Both are reset together when the plugin sends a negative percent.
         */
        boolean lastPedalPowerBalanceKnownLeft = false;
        Float lastPedalPowerBalancePercent = null;

        /** Integer value for Accumulated Torque (1/32nd Newton-Meters). */
        Integer lastAccumulatedTorque_1_32Nm = null;
        /**
         * Records whether the stored torque came from crank or wheel data. It starts as UNKNOWN,
         * and saveAccumulatedTorque overwrites it together with the value.
         */
        BikeTorque.TorqueSource lastAccumulatedTorqueSource = BikeTorque.TorqueSource.UNKNOWN;

        /**
         * Wheel revolutions and wheel time in 1/2048 s ticks. After the first event, the tick
         * count grows by converted period deltas instead of being reset.
         */
        Long lastWheelRevs = null;
        BigDecimal lastAccumulatedWheelPeriod = null;
        Integer lastWheelRevsTicks_1_2048Sec = null;

        /** The Crank Revolutions (converted from long). */
        Integer lastCrankRevs = null;
        /** Custom value for Crank Revs Ticks 1/1024Sec. */
        Integer lastCrankRevsTicks_1_1024Sec = null;
        /** Accumulated Crank Period (received directly from ANTSDK). */
        BigDecimal lastAccumulatedCrankPeriod = null;
        /**
         * The timestamp (1/1000Sec) received from ANTSDK. Used to add crank ticks when coasting.
         */
        long lastCrankEstTimestamp = 0;

    }

    private final ANTDevicePower.MustLock mustLock = new ANTDevicePower.MustLock();

    /**
     * Fed by both the CTF raw data receiver and the calculated torque receiver.
     */
    private final TorqueAccumulator mCtfTorqueAccumulator = new TorqueAccumulator();

    /**
     * Created in the constructor because init registers it and onResultReceived hands it the
     * plugin, and both calls must reach the same instance.
     */
    private final CPMCPA_Helper2 mCpmControlHelper;

    // ******************************************************************************************
    // Constructor
    // ******************************************************************************************

    public ANTDevicePower(Context context, ANTSensorConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        int deviceNumber = connectionParams.getDeviceNumber();
        // Putting the device number in the tag keeps the log lines of several power sensors apart.
        logger = new Logger("ANTDevicePower:" + deviceNumber);
        mCpmControlHelper = new CPMCPA_Helper2(deviceNumber, getHelperObserver());
    }

    // ******************************************************************************************
    // ANTDevice Methods
    // ******************************************************************************************

    @Override
    protected Logger L() {
        return logger;
    }

    @Override
    public void init() {
        // The base init runs first, and then three helpers are registered. The two measurement
        // helpers are new objects on each call, while the control helper is the constructor's
        // instance.
        super.init();

        CPMM_Helper cpmmHelper = new CPMM_Helper(getHelperObserver());
        CrankSpeedHelper cscHelper = new CrankSpeedHelper(getHelperObserver());

        registerHelper(cpmmHelper);
        registerHelper(cscHelper);

        registerHelper(mCpmControlHelper);
    }

    @Override
    protected void requestAccess(Context context) {
        // The threshold is read from settings on each request, so a changed setting applies at the
        // next access request.
        int searchProximityThreshold = ANTSettings.getSearchProximityThreshold(context);

        logger.d(">> PCC requestAccess AntPlusBikePowerPcc");
        // The outcome arrives later in mPluginAccessResultReceiver, which is where the event
        // subscriptions are made.
        AntPlusBikePowerPcc.requestAccess(context, getDeviceNumber(), searchProximityThreshold, mPluginAccessResultReceiver, mDeviceStateChangeReceiver);
    }

    /**
     * Converts torque in newton-metres to 1/32 units and truncates it; for example, 12.34 × 32 =
     * 394.88 becomes 394. Callers hold either the outer lock or the accumulator's lock. Java
     * monitors are reentrant, so the nested synchronized does not block the thread that already
     * holds mustLock.
     */
    private void saveAccumulatedTorque(BigDecimal accumulatedTorque, BikeTorque.TorqueSource source) {
        synchronized (mustLock) {
            // intValue drops the fraction toward zero, and for values too large for an int it
            // keeps only the low 32 bits.
            mustLock.lastAccumulatedTorque_1_32Nm = accumulatedTorque.multiply(new BigDecimal(32)).intValue();
            mustLock.lastAccumulatedTorqueSource = source;
        }
    }

    /**
     * Builds one power packet from the current snapshot and passes it on while still holding the
     * lock, so no callback can change a field between reading and sending. Each optional field is
     * added only when its values are present.
     */
    private void reportPower() {
        logger.v("reportPower");
        synchronized (mustLock) {

            // Calculated power takes priority once any has arrived. Otherwise the power-only value
            // is used, which is still -1 when neither source has reported.
            int power = mustLock.useCalculatedPower() ? mustLock.lastCalculatedPower : mustLock.lastInstantaneousPower;

            // send Power measurement
            long timestamp = System.currentTimeMillis();
            // The packet is stamped with the system clock, not with the sensor's event timestamp.
            CPMMS_Packet cpmmPacket = new CPMMS_Packet(timestamp, power);

            // The balance percent is null when the sensor has sent a negative value or nothing
            // yet, and then no balance is set.
            if (mustLock.lastPedalPowerBalancePercent != null) {
                cpmmPacket.setPedalPowerBalance(mustLock.lastPedalPowerBalanceKnownLeft, mustLock.lastPedalPowerBalancePercent);
            }

            // Combined smoothness is preferred; left and right values are sent only when both are
            // present.
            if (mustLock.lastCombindedPedalSmoothnessPercent != null) {
                cpmmPacket.setPedalSmoothnessCombined(mustLock.lastCombindedPedalSmoothnessPercent.floatValue());
            } else if (mustLock.lastRightPedalSmoothnessPercent != null && mustLock.lastLeftPedalSmoothnessPercent != null) {
                cpmmPacket.setPedalSmoothnessLeftRight(mustLock.lastLeftPedalSmoothnessPercent.floatValue(), mustLock.lastRightPedalSmoothnessPercent.floatValue());
            }

            // Torque effectiveness needs both sides, so a single side is not sent.
            if (mustLock.lastLeftTorqueEffectivenessPercent != null && mustLock.lastRightTorqueEffectivenessPercent != null) {
                cpmmPacket.setTorqueEffectiveness(
                        mustLock.lastLeftTorqueEffectivenessPercent.floatValue(),
                        mustLock.lastRightTorqueEffectivenessPercent.floatValue());
            }

            // Torque appears once a raw torque receiver or the accumulator has saved a value.
            if (mustLock.lastAccumulatedTorque_1_32Nm != null && mustLock.lastAccumulatedTorqueSource != null) {
                cpmmPacket.setAccumulatedTorque(mustLock.lastAccumulatedTorque_1_32Nm, mustLock.lastAccumulatedTorqueSource);
            }

            // Wheel data appears after the first wheel torque event with a new count.
            if (mustLock.lastWheelRevs != null && mustLock.lastWheelRevsTicks_1_2048Sec != null) {
                cpmmPacket.setWheelRevs(mustLock.lastWheelRevs, mustLock.lastWheelRevsTicks_1_2048Sec);
            }

            // These fields are written by both the raw crank torque receiver and the CTF receiver.
            if (mustLock.lastCrankRevs != null && mustLock.lastCrankRevsTicks_1_1024Sec != null) {
                cpmmPacket.setCrankRevs(mustLock.lastCrankRevs, mustLock.lastCrankRevsTicks_1_1024Sec);
            }

            processPacket(cpmmPacket);
        }
    }

    // ******************************************************************************************
    // Plugin Callbacks
    // ******************************************************************************************

    /**
     * Receives the result of our requestAccess and subscribes to the power events.
     */
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> mPluginAccessResultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {

                @Override
                public void onResultReceived(AntPlusBikePowerPcc antPlusBikePowerPcc,
                                             RequestAccessResult requestAccessResult, DeviceState deviceState) {

                    logger.i("<< PCC onResultReceived", requestAccessResult, deviceState);

                    // A null result returns before the base class or the control helper are told
                    // anything.
                    if (requestAccessResult == null) {
                        logger.e("onResultReceived requestAccessResult null");
                        return;
                    }

                    // The base class receives the result first, whatever its value, before any
                    // event subscription.
                    onRequestAccessResult(antPlusBikePowerPcc, requestAccessResult, deviceState);

                    // The handle is passed even when it is null, before the null check below.
                    mCpmControlHelper.setAntPlusBikePowerPcc(antPlusBikePowerPcc);

                    // Subscriptions are made only with a non-null plugin; each event then calls
                    // its receiver field declared below.
                    if (antPlusBikePowerPcc != null) {
                        logger.d(">> PCC subscribeRawCrankTorqueDataEvent");
                        antPlusBikePowerPcc.subscribeRawCrankTorqueDataEvent(mRawCrankTorqueDataReceiver);
                        logger.d(">> PCC subscribeRawWheelTorqueDataEvent");
                        antPlusBikePowerPcc.subscribeRawWheelTorqueDataEvent(mRawWheelTorqueDataReceiver);
                        logger.d(">> PCC subscribeRawCtfDataEvent");
                        antPlusBikePowerPcc.subscribeRawCtfDataEvent(mRawCtfDataReceiver);
                        logger.d(">> PCC subscribeRawPowerOnlyDataEvent");
                        antPlusBikePowerPcc.subscribeRawPowerOnlyDataEvent(mRawPowerOnlyDataReceiver);
                        logger.d(">> PCC subscribePedalPowerBalanceEvent");
                        antPlusBikePowerPcc.subscribePedalPowerBalanceEvent(mPedalPowerBalanceReceiver);
                        logger.d(">> PCC subscribePedalSmoothnessEvent");
                        antPlusBikePowerPcc.subscribePedalSmoothnessEvent(mPedalSmoothnessReceiver);
                        logger.d(">> PCC subscribeTorqueEffectivenessEvent");
                        antPlusBikePowerPcc.subscribeTorqueEffectivenessEvent(mTorqueEffectivenessReceiver);
                        logger.d(">> PCC subscribeCalculatedPowerEvent");
                        antPlusBikePowerPcc.subscribeCalculatedPowerEvent(mCalculatedPowerReceiver);
                        logger.d(">> PCC subscribeCalculatedTorqueEvent");
                        antPlusBikePowerPcc.subscribeCalculatedTorqueEvent(mCalculatedTorqueReceiver);
                        logger.d(">> PCC subscribeInstantaneousCadenceEvent");
                        antPlusBikePowerPcc.subscribeInstantaneousCadenceEvent(mInstantaneousCadenceReceiver);
                        logger.d(">> PCC subscribeManufacturerSpecificDataEvent");
                        antPlusBikePowerPcc.subscribeManufacturerSpecificDataEvent(mManufacturerSpecificDataReceiver);
                    } else {
                        logger.e("onResultReceived antPlusBikePowerPcc null");
                    }
                }
            };

    /**
     * Manufacturer Specific Data Receiver
     */
    private final AntPlusCommonPcc.IManufacturerSpecificDataReceiver mManufacturerSpecificDataReceiver =
            new AntPlusCommonPcc.IManufacturerSpecificDataReceiver() {
                // Manufacturer-specific data is only logged and never reaches a packet.
                @Override
                public void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] customBytes) {
                    logger.v("IManufacturerSpecificDataReceiver",
                            "timestamp", estTimestamp,
                            "eventFlags", eventFlags,
                            "bytes", customBytes);
                }

            };

    /**
     * Raw Crank Torque Data update receiver
     * <p>
     * An event that provides the raw data values contained in the Crank Torque pages
     */
    private final AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver mRawCrankTorqueDataReceiver =
            new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {

                // Turns crank torque pages into accumulated torque and crank revolution time, and
                // detects coasting when the event count stalls. The control helper is notified on
                // every call that passes the null checks, even when nothing changed.
                @Override
                public void onNewRawCrankTorqueData(long lastCrankEstTimestamp, EnumSet<EventFlag> eventFlags, long lastCrankTorqueUpdateEventCount, long crankRevs, BigDecimal lastAccumulatedCrankPeriod,
                                                    BigDecimal accumulatedCrankTorque) {

                    // Both BigDecimal inputs are checked first because the code below subtracts
                    // from them and converts them.
                    if (accumulatedCrankTorque == null) {
                        logger.e("onNewRawCrankTorqueData accumulatedCrankTorque null");
                        return;
                    }
                    if (lastAccumulatedCrankPeriod == null) {
                        logger.e("onNewRawCrankTorqueData accumulatedCrankPeriod null");
                        return;
                    }

                    logger.v("IRawCrankTorqueDataReceiver",
                            "timestamp", lastCrankEstTimestamp,
                            "eventFlags", eventFlags,
                            "eventCount", lastCrankTorqueUpdateEventCount,
                            "ticks", crankRevs,
                            "period", lastAccumulatedCrankPeriod,
                            "torque", accumulatedCrankTorque);

                    synchronized (mustLock) {
                        // get the difference in count compared to last time
                        if (lastCrankTorqueUpdateEventCount != mustLock.lastCrankTorqueUpdateEventCount) {
                            // This difference only matters in the else branch below, where
                            // revolutions have been recorded before; there it is never zero,
                            // because the counts differ.
                            long deltaEventCount = lastCrankTorqueUpdateEventCount - mustLock.lastCrankTorqueUpdateEventCount;

                            mustLock.lastCrankTorqueUpdateEventCount = lastCrankTorqueUpdateEventCount;
                            // The timestamp is refreshed only on a new event or a coasting step,
                            // so the coasting branch measures the time since the latest of those.
                            mustLock.lastCrankEstTimestamp = lastCrankEstTimestamp;

                            // On each new event, torque is saved as crank-sourced, replacing any
                            // wheel or CTF value.
                            saveAccumulatedTorque(accumulatedCrankTorque, BikeTorque.TorqueSource.CRANK);

                            // The first event seeds the revolution count and converts the sensor's
                            // absolute accumulated period into ticks. Later events add only the
                            // change.
                            if (mustLock.lastCrankRevs == null) {
                                mustLock.lastCrankRevs = (int) crankRevs;
                                mustLock.lastCrankRevsTicks_1_1024Sec = ANTDeviceUtils.timestamp1024FromSeconds(lastAccumulatedCrankPeriod);

                                mustLock.lastAccumulatedCrankPeriod = lastAccumulatedCrankPeriod;
                            } else {
                                BigDecimal deltaCrankPeriod = lastAccumulatedCrankPeriod.subtract(mustLock.lastAccumulatedCrankPeriod);
                                long deltaCrankRevs = crankRevs - mustLock.lastCrankRevs;

                                BigDecimal deltaCrankPeriodFixed;
                                // When revolutions and events advance together, the period change
                                // is used unchanged; otherwise it is scaled by revolutions per
                                // event.
                                if (deltaCrankRevs == deltaEventCount) {
                                    deltaCrankPeriodFixed = deltaCrankPeriod;
                                } else {
                                    // scale the period from the number of events to the number of crank revolutions
                                    BigDecimal deltaEventCountBD = new BigDecimal(deltaEventCount);
                                    // Example: the period grew by 2.0 s over 4 events with 2
                                    // revolutions, giving 0.5 s per event and 1.0 s for the
                                    // revolutions. DECIMAL64 rounds to 16 digits, so divide does
                                    // not throw on non-terminating quotients such as 1/3.
                                    BigDecimal avgCrankPeriod = deltaCrankPeriod.divide(deltaEventCountBD, MathContext.DECIMAL64);
                                    deltaCrankPeriodFixed = avgCrankPeriod.multiply(new BigDecimal(deltaCrankRevs), MathContext.DECIMAL64);
                                }

                                mustLock.lastCrankRevs = (int) crankRevs;
                                // The tick total is built from converted deltas rather than from
                                // the new absolute period, so the scaling above carries into the
                                // total.
                                mustLock.lastCrankRevsTicks_1_1024Sec += ANTDeviceUtils.timestamp1024FromSeconds(deltaCrankPeriodFixed);
                                mustLock.lastAccumulatedCrankPeriod = lastAccumulatedCrankPeriod;

                                logger.v("onNewRawCrankTorqueData timeMs=" + TimeInstant.nowMs(),
                                        "accumCrankPeriodSec=" + lastAccumulatedCrankPeriod,
                                        "crankRevsTicks_1_1024Sec=", mustLock.lastCrankRevsTicks_1_1024Sec,
                                        "deltaCrankPeriodSec=" + deltaCrankPeriod,
                                        "deltaCrankPeriodFixedSec=" + deltaCrankPeriodFixed);
                            }
                        } else {
                            // The same event count means no new crank event. The elapsed time is
                            // the millisecond difference divided by 1000; for example, 5000 ms to
                            // 6500 ms gives 1.5 s.
                            double timeInc = (lastCrankEstTimestamp - mustLock.lastCrankEstTimestamp) / 1000.0f;
                            // Coasting is assumed only when the last calculated power was exactly
                            // 0 and at least one second has passed, so time is added in steps of
                            // one second or more and not on every repeated page.
                            if (mustLock.lastCalculatedPower == 0 && timeInc >= 1.0) {
                                logger.v("IRawCrankTorqueDataReceiver, Coasting, increment the crankRevTicks");
                                // Adds the elapsed time to the crank ticks without a new
                                // revolution, then moves the timestamp so the next step counts
                                // from here.
                                mustLock.lastCrankRevsTicks_1_1024Sec += ANTDeviceUtils.timestamp1024FromSeconds(new BigDecimal(timeInc));
                                mustLock.lastCrankEstTimestamp = lastCrankEstTimestamp;

                                // The crank path reports only here; values from new crank events
                                // wait for the next calculated power or balance report.
                                reportPower();
                            }
                        }
                    }

                    // Runs outside the lock, after both the new-event path and the repeated-event
                    // path.
                    mCpmControlHelper.setCrankPowerMeasurementReceived();
                }
            };

    /**
     * Wheel counterpart of the crank torque receiver, using 1/2048 s ticks and WHEEL as the torque
     * source. It has no coasting branch and triggers no report, so its values go out with the next
     * report.
     */
    private final AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver mRawWheelTorqueDataReceiver = new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {
        @Override
        public void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                            long lastWheelTorqueUpdateEventCount, long wheelRevs, BigDecimal lastAccumulatedWheelPeriod,
                                            BigDecimal accumulatedWheelTorque) {

            if (accumulatedWheelTorque == null) {
                logger.e("onNewRawWheelTorqueData accumulatedWheelTorque null");
                return;
            }
            if (lastAccumulatedWheelPeriod == null) {
                logger.e("onNewRawWheelTorqueData accumulatedWheelPeriod null");
                return;
            }

            logger.v("IRawWheelTorqueDataReceiver",
                    "timestamp=", estTimestamp, "flags=", eventFlags,
                    "count", lastWheelTorqueUpdateEventCount, "ticks", wheelRevs,
                    "wheelPeriod", lastAccumulatedWheelPeriod, "wheelTorque", accumulatedWheelTorque);

            synchronized (mustLock) {
                // A repeated event count is ignored entirely.
                if (lastWheelTorqueUpdateEventCount != mustLock.lastWheelTorqueUpdateEventCount) {
                    long deltaEventCount = lastWheelTorqueUpdateEventCount - mustLock.lastWheelTorqueUpdateEventCount;
                    mustLock.lastWheelTorqueUpdateEventCount = lastWheelTorqueUpdateEventCount;

                    // A new wheel event replaces whatever crank or CTF torque was saved before.
                    saveAccumulatedTorque(accumulatedWheelTorque, BikeTorque.TorqueSource.WHEEL);

                    if (mustLock.lastWheelRevs == null) {
                        mustLock.lastWheelRevs = wheelRevs;
                        mustLock.lastWheelRevsTicks_1_2048Sec = ANTDeviceUtils.timestamp2048FromSeconds(lastAccumulatedWheelPeriod);

                        mustLock.lastAccumulatedWheelPeriod = lastAccumulatedWheelPeriod;
                    } else {
                        BigDecimal deltaWheelPeriod = lastAccumulatedWheelPeriod.subtract(mustLock.lastAccumulatedWheelPeriod);
                        long deltaWheelRevs = wheelRevs - mustLock.lastWheelRevs;

                        // Same scaling as the crank path, period per event times revolutions with
                        // DECIMAL64 rounding, but here deltaWheelPeriod is overwritten in place.
                        if (deltaWheelRevs != deltaEventCount) {
                            BigDecimal deltaEventCountBD = new BigDecimal(deltaEventCount);
                            BigDecimal avgWheelPeriod = deltaWheelPeriod.divide(deltaEventCountBD, MathContext.DECIMAL64);
                            deltaWheelPeriod = avgWheelPeriod.multiply(new BigDecimal(deltaWheelRevs), MathContext.DECIMAL64);
                        }

                        mustLock.lastWheelRevs = wheelRevs;
                        // Adds only the converted change, so the tick total is the first absolute
                        // value plus all scaled deltas.
                        mustLock.lastWheelRevsTicks_1_2048Sec += ANTDeviceUtils.timestamp2048FromSeconds(deltaWheelPeriod);
                        mustLock.lastAccumulatedWheelPeriod = lastAccumulatedWheelPeriod;
                    }
                }
            }
        }
    };


    /**
     * Takes raw CTF pages. A new event count overwrites the crank revolution fields with absolute
     * values, unlike the incremental crank torque path.
     */
    private final AntPlusBikePowerPcc.IRawCtfDataReceiver mRawCtfDataReceiver = new AntPlusBikePowerPcc.IRawCtfDataReceiver() {

        @Override
        public void onNewRawCtfData(long timestamp, EnumSet<EventFlag> eventFlags, long lastCtfUpdateEventCount, BigDecimal accumulatedTorque, BigDecimal accumulatedTimeStamp, long ctfValue) {
            if (accumulatedTimeStamp == null) {
                logger.e("onNewRawCtfData accumulatedTimeStamp null");
                return;
            }

            synchronized (mustLock) {
                if (lastCtfUpdateEventCount != mustLock.lastCtfUpdateEventCount) {
                    mustLock.lastCtfUpdateEventCount = lastCtfUpdateEventCount;

                    // the CTF event count stands in for the crank revolutions
                    mustLock.lastCrankRevs = (int) lastCtfUpdateEventCount;
                    // The accumulated time stamp is converted as a whole, so the ticks are reset
                    // to the sensor's value rather than increased.
                    mustLock.lastCrankRevsTicks_1_1024Sec = ANTDeviceUtils.timestamp1024FromSeconds(accumulatedTimeStamp);
                }

                // Forwarded on every call, repeated counts included, so the accumulator can pair
                // it with a calculated torque of the same timestamp. This takes the accumulator's
                // lock while the outer lock is held.
                mCtfTorqueAccumulator.setRawCtfData(timestamp, lastCtfUpdateEventCount);
            }
        }

    };

    private final AntPlusBikePowerPcc.ICalculatedTorqueReceiver mCalculatedTorqueReceiver = new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {

        @Override
        public void onNewCalculatedTorque(long timestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource source, BigDecimal calculatedToque) {
            // Both checks come before the switch, since switching on a null enum throws
            // NullPointerException.
            if (source == null) {
                logger.e("onNewCalculatedTorque dataSource null");
                return;
            }

            if (calculatedToque == null) {
                logger.e("onNewCalculatedTorque calculatedTorque null");
                return;
            }

            logger.v("ICalculatedTorqueReceiver",
                    "timestamp", timestamp,
                    "flags", eventFlags,
                    "source", source,
                    "calculatedToque", calculatedToque);

            // Only CTF-based torque feeds the accumulator. Other sources have no case and are
            // dropped; crank and wheel torque reach saveAccumulatedTorque through their raw
            // receivers instead.
            switch(source) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    mCtfTorqueAccumulator.setCalculatedTorque(timestamp, calculatedToque);
                    break;

                case INVALID_CTF_CAL_REQ:
                    logger.d("Calibration required before torque can be calculated");
                    break;
            }
        }
    };

    /**
     * Stores the instantaneous power once per new event count and does not report it; the pedal
     * power balance receiver sends it.
     */
    private final AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver mRawPowerOnlyDataReceiver = new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {
        @Override
        public void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                          long lastPowerOnlyUpdateEventCount, int lastInstantaneousPower,
                                          long accumulatedPower) {
            logger.v("IRawPowerOnlyDataReceiver",
                    "timestamp", estTimestamp,
                    "flags", eventFlags,
                    "eventCount", lastPowerOnlyUpdateEventCount,
                    "power", lastInstantaneousPower,
                    "accumPower", accumulatedPower);
            synchronized (mustLock) {
                if (lastPowerOnlyUpdateEventCount != mustLock.lastPowerOnlyUpdateEventCount) {
                    mustLock.lastPowerOnlyUpdateEventCount = lastPowerOnlyUpdateEventCount;
                    mustLock.lastInstantaneousPower = lastInstantaneousPower;
                }
            }
        }
    };

    /**
     * Sends crank cadence directly as its own packet, without touching mustLock or reportPower.
     */
    private final AntPlusBikePowerPcc.IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver = new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                              AntPlusBikePowerPcc.DataSource dataSource, int instCadence) {

            // Checked first because dataSource.ordinal() below would throw on null.
            if (dataSource == null) {
                logger.e("onNewInstantaneousCadence dataSource null");
                return;
            }

            logger.v("IInstantaneousCadenceReceiver",
                    "timestamp", estTimestamp,
                    "flags", eventFlags,
                    "dataSource", dataSource,
                    "cadence", instCadence);

            boolean set = false;

            if (instCadence == -1) {
                // Not available
                return;
            }

            // only some data sources give a crank cadence
            switch (dataSource.ordinal()) {
                // Ordinals 0, 1, 4, 5 and 6 are accepted, and any other ordinal leaves set false
                // so the value is dropped. This depends on the declaration order of
                // AntPlusBikePowerPcc.DataSource.
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                    set = true;
                    break;
                default:
                    break;
            }

            if (set) {
                // Stamped with the system clock, like the power packets.
                CrankSpeedPacket csPacket = new CrankSpeedPacket(System.currentTimeMillis(), instCadence);
                processPacket(csPacket);
            }
        }
    };

    /**
     * Drives the power-only reports. Each new power-only event count is used once here to store
     * the balance and to report if calculated power is not in use.
     */
    private final AntPlusBikePowerPcc.IPedalPowerBalanceReceiver mPedalPowerBalanceReceiver = new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {
        @Override
        public void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerPercent) {
            logger.v("IPedalPowerBalanceReceiver",
                    "timestamp", estTimestamp,
                    "flags", eventFlags,
                    "rightPedalIndicator", rightPedalIndicator,
                    "pedalPercent", pedalPowerPercent);

            synchronized (mustLock) {
                // The guard compares power-only counts, not balance counts, so two balance events
                // for the same power page produce only one report.
                if (mustLock.lastPowerOnlyUpdateEventCountUsed != mustLock.lastPowerOnlyUpdateEventCount) {
                    mustLock.lastPowerOnlyUpdateEventCountUsed = mustLock.lastPowerOnlyUpdateEventCount;

                    // A negative percent clears the balance, so reportPower leaves it out.
                    if (pedalPowerPercent < 0) {
                        mustLock.lastPedalPowerBalanceKnownLeft = false;
                        mustLock.lastPedalPowerBalancePercent = null;
                    } else {
                        mustLock.lastPedalPowerBalanceKnownLeft = rightPedalIndicator;
                        // The stored percent is 100 minus the plugin's value, so 40 becomes 60.
                        // The plugin's right pedal indicator is kept alongside it for the packet.
                        mustLock.lastPedalPowerBalancePercent = 100.0f - pedalPowerPercent;
                    }

                    // Once calculated power has arrived, this receiver stops reporting; power
                    // reports then come from the calculated power receiver and the coasting step.
                    if (!mustLock.useCalculatedPower()) {
                        reportPower();
                    }
                }
            }
        }
    };

    /**
     * Stores smoothness without reporting, so the values go out with the next report. The event
     * count is logged but not used to filter repeats.
     */
    private final AntPlusBikePowerPcc.IPedalSmoothnessReceiver mPedalSmoothnessReceiver = new AntPlusBikePowerPcc.IPedalSmoothnessReceiver() {
        @Override
        public void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                         long lastPedalSmoothnessUpdateEventCount, boolean separatePedalSmoothnessSupport,
                                         BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness) {
            logger.v("IPedalSmoothnessReceiver",
                    "timestamp", estTimestamp,
                    "flags", eventFlags,
                    "eventCount", lastPedalSmoothnessUpdateEventCount,
                    "separateSupport", separatePedalSmoothnessSupport,
                    "leftOrCombined", leftOrCombinedPedalSmoothness,
                    "right", rightPedalSmoothness);

            synchronized (mustLock) {
                // With separate support, the first argument is the left value; otherwise it is the
                // combined value. The other form is cleared so that reportPower never mixes them.
                if (separatePedalSmoothnessSupport) {
                    mustLock.lastLeftPedalSmoothnessPercent = leftOrCombinedPedalSmoothness;
                    mustLock.lastRightPedalSmoothnessPercent = rightPedalSmoothness;
                    mustLock.lastCombindedPedalSmoothnessPercent = null;
                } else {
                    mustLock.lastLeftPedalSmoothnessPercent = null;
                    mustLock.lastRightPedalSmoothnessPercent = null;
                    mustLock.lastCombindedPedalSmoothnessPercent = leftOrCombinedPedalSmoothness;
                }
            }
        }
    };

    /**
     * Stores both sides, nulls included, on every event without reporting.
     */
    private final AntPlusBikePowerPcc.ITorqueEffectivenessReceiver mTorqueEffectivenessReceiver = new AntPlusBikePowerPcc.ITorqueEffectivenessReceiver() {
        @Override
        public void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                             long lastTorqueEffectivenessUpdateEventCount, BigDecimal lastLeftTorqueEffectivenessPercent, BigDecimal lastRightTorqueEffectivenessPercent) {
            logger.v("ITorqueEffectivenessReceiver",
                    "timestamp", estTimestamp,
                    "flags", eventFlags,
                    "eventCount", lastTorqueEffectivenessUpdateEventCount,
                    "left", lastLeftTorqueEffectivenessPercent,
                    "right", lastRightTorqueEffectivenessPercent);

            synchronized (mustLock) {
                mustLock.lastLeftTorqueEffectivenessPercent = lastLeftTorqueEffectivenessPercent;
                mustLock.lastRightTorqueEffectivenessPercent = lastRightTorqueEffectivenessPercent;
            }
        }
    };

    /**
     * Calculated Power update receiver
     * <p>
     * An event that provides the calculated power value
     */
    private final AntPlusBikePowerPcc.ICalculatedPowerReceiver mCalculatedPowerReceiver =
            new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {

                // Stores each non-negative torque-based calculated power and reports it at once.
                // From then on, reportPower uses it instead of the power-only value.
                @Override
                public void onNewCalculatedPower(long timestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPower) {
                    // As in the torque receiver, the null checks protect the enum switch and the
                    // intValue call below.
                    if (dataSource == null) {
                        logger.e("onNewCalculatedPower dataSource null");
                        return;
                    }

                    if (calculatedPower == null) {
                        logger.e("onNewCalculatedPower calculatedPower null");
                        return;
                    }

                    logger.v("ICalculatedPowerReceiver",
                            "timestamp", timestamp,
                            "flags", eventFlags,
                            "dataSource", dataSource,
                            "power", calculatedPower);

                    // Six torque-derived sources are accepted; any source without a case is
                    // ignored.
                    switch (dataSource) {
                        case CTF_DATA:
                        case INITIAL_VALUE_CTF_DATA:
                        case INITIAL_VALUE_CRANK_TORQUE_DATA:
                        case CRANK_TORQUE_DATA:
                        case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                        case WHEEL_TORQUE_DATA:
                            // intValue truncates toward zero, so 215.8 becomes 215.
                            int calculatedPowerInt = calculatedPower.intValue();
                            // A negative result is logged and not stored, so lastCalculatedPower
                            // keeps its last valid value.
                            if (calculatedPowerInt < 0) {
                                logger.d("Invalid calculated power (" + calculatedPower + ")");
                            } else {
                                synchronized (mustLock) {
                                    mustLock.lastCalculatedPower = calculatedPowerInt;
                                }
                                // Called after leaving the block; reportPower takes the lock again
                                // itself.
                                reportPower();
                            }

                            break;

                        case INVALID_CTF_CAL_REQ:
                            logger.d("Calibration required before power can be calculated");
                            break;
                    }
                }
            };

}
