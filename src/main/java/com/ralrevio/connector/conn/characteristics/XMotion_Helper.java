/*
 * Turns MAM packets whose activity type is X_COUNTING into cumulative motion data and passes it to
 * registered listeners. processPacket filters packets, and processPacket_xmotion feeds each
 * reading into per-field accumulators held in one lock-guarded state object. When any accumulator
 * reports a change, it builds an immutable XMotionData snapshot. getXMotionData returns the latest
 * snapshot, and resetXMotionData clears all state so the next packet starts the accumulators
 * afresh. Listener callbacks are posted to the inherited callback handler instead of running on
 * the caller's thread.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.XMotion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_XCountInfo;
import com.ralrevio.connector.util.CodedValueAccumulator;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public class XMotion_Helper extends CharacteristicHelper implements XMotion {

    private static final Logger L = new Logger("XMotion_Helper");

    /**
     * CopyOnWriteArraySet ignores duplicate registrations and lets posted callbacks iterate safely
     * while other threads add or remove listeners.
     */
    private final CopyOnWriteArraySet<XMotion.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Every read and write of these fields in this class happens inside synchronized (mMustLock),
     * so each snapshot is built from one consistent set of accumulators.
     */
    private static class MustLock {

        /**
         * Null until the first X_COUNTING packet and again after a reset; its nullness decides
         * whether the timestamp and motion count accumulators are created or updated.
         */
        MAM_Packet lastPacket;

        WFTimestamp3 deviceTimeAccumulator;

        CodedValueAccumulator accumMotionCount;

        /**
         * Each of the three time accumulators is created on the first packet whose info carries
         * that field, independently of lastPacket.
         */
        CodedValueAccumulator accumMovingTime_1024s;

        CodedValueAccumulator accumCorrectPosTime_1024s;

        CodedValueAccumulator accumIncorrectPosTime_1024s;

        /**
         * Latest snapshot returned by getXMotionData; null before any X_COUNTING packet and after
         * a reset.
         */
        Data data;
    }

    private final MustLock mMustLock = new MustLock();

    public XMotion_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        Packet.Type packetType = packet.getType();

        // Only MAM packets reporting X_COUNTING reach processPacket_xmotion, which is what lets it
        // cast the activity info to MAM_XCountInfo; every other packet type or activity is
        // ignored.
        switch (packetType) {
            case MAM_Packet:
                MAM_Packet mamPacket = (MAM_Packet) packet;
                ActivityType activityType = mamPacket.getActivityType();
                if (activityType == ActivityType.X_COUNTING) {
                    processPacket_xmotion(mamPacket);
                }
                break;
            default:
                return;
        }
    }

    @Override
    public void addListener(XMotion.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(XMotion.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void resetXMotionData() {
        L.i("resetXMotionData");
        // Nulling lastPacket sends the next packet down the initialising branch, and nulling the
        // other accumulators makes their totals restart from that packet's raw values instead of
        // continuing across the reset.
        synchronized (mMustLock) {
            mMustLock.deviceTimeAccumulator = null;
            mMustLock.lastPacket = null;
            mMustLock.accumMotionCount = null;
            mMustLock.accumMovingTime_1024s = null;
            mMustLock.accumCorrectPosTime_1024s = null;
            mMustLock.accumIncorrectPosTime_1024s = null;
            mMustLock.data = null;
        }
        // Runs after the lock is released; the reset callback is queued even if no data was ever
        // delivered, and is skipped only when no listener is registered.
        notifyXMotionDataReset();
    }

    @Override
    public Data getXMotionData() {
        // May return null, since data is set only when a processed packet produced new data.
        synchronized (mMustLock) {
            return mMustLock.data;
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Process Packet
    // //////////////////////////////////////////////////////////////////////////////////////////

    private void processPacket_xmotion(final MAM_Packet packet) {
        // The packet time in milliseconds is passed with every raw value fed to the accumulators,
        // and the TimeInstant itself becomes the snapshot's time.
        TimeInstant deviceTime = packet.getTime();
        long deviceMs = deviceTime.asMs();

        // Stays false unless an accumulator is created or at least one updateTimestamp or
        // registerValue call returns true; a packet for which every call returns false yields no
        // new snapshot and no callback.
        boolean newDataAvailable = false;

        MAM_XCountInfo info = (MAM_XCountInfo) packet.getActivityInfo();

        synchronized (mMustLock) {
            // Timestamp and motion count, (re)initialised on the first packet
            if (mMustLock.lastPacket == null) {
                mMustLock.deviceTimeAccumulator = new WFTimestamp3(64000, 1024, "TXMAC_Helper");
                mMustLock.deviceTimeAccumulator.updateTimestamp(packet.getLastMotionEventTime_1024s(), deviceMs);
                // The motion count accumulator takes its rollover value from the packet, while the
                // three time accumulators below are given 0xFFFF.
                mMustLock.accumMotionCount = new CodedValueAccumulator(packet.getMotionCount(), deviceMs, packet.getMotionCountRollover());
                // The first packet after construction or a reset always counts as new data, so a
                // first snapshot is published even before any value changes.
                newDataAvailable = true;
            } else {
                // The non-short-circuit |= still makes every call, so each accumulator is updated
                // even after an earlier one reported a change.
                newDataAvailable |= mMustLock.deviceTimeAccumulator.updateTimestamp(packet
                                                                                            .getLastMotionEventTime_1024s(), deviceMs);
                newDataAvailable |= mMustLock.accumMotionCount.registerValue(packet.getMotionCount(), deviceMs);
            }

            // Accumulators
            TimePeriod accumMovingTime = null;
            // When a packet lacks this field the period stays null in the snapshot, even if the
            // accumulator already holds a total from earlier packets.
            if (info.hasAccumMovingTime()) {
                int movingTime_1024s = info.getAccumMovingTime_1024s();
                if (mMustLock.accumMovingTime_1024s == null) {
                    mMustLock.accumMovingTime_1024s = new CodedValueAccumulator(movingTime_1024s, deviceMs, 0xFFFF);
                    newDataAvailable |= true;
                } else {
                    newDataAvailable |= mMustLock.accumMovingTime_1024s.registerValue(movingTime_1024s, deviceMs);
                }
                // Accumulated values are in 1/1024 s units; for example an accumulated value of
                // 3072 becomes 3072 / 1024.0 = 3.0 seconds.
                accumMovingTime = TimePeriod.fromSeconds(mMustLock.accumMovingTime_1024s.getAccumulatedValue() / 1024.0);
            }

            TimePeriod accumCorrectPosTime = null;
            if (info.hasAccumCorrectPosTime()) {
                final int correct_1024s = info.getAccumCorrectPosTime_1024s();
                if (mMustLock.accumCorrectPosTime_1024s == null) {
                    mMustLock.accumCorrectPosTime_1024s = new CodedValueAccumulator(correct_1024s, deviceMs, 0xFFFF);
                    newDataAvailable |= true;
                } else {
                    newDataAvailable |= mMustLock.accumCorrectPosTime_1024s.registerValue(correct_1024s, deviceMs);
                }
                accumCorrectPosTime = TimePeriod.fromSeconds(mMustLock.accumCorrectPosTime_1024s.getAccumulatedValue() / 1024.0);
            }

            TimePeriod accumIncorrectPosTime = null;
            if (info.hasAccumIncorrectPosTime()) {
                final int inCorrect_1024s = info.getAccumIncorrectPosTime_1024s();
                if (mMustLock.accumIncorrectPosTime_1024s == null) {
                    mMustLock.accumIncorrectPosTime_1024s = new CodedValueAccumulator(inCorrect_1024s, deviceMs, 0xFFFF);
                    newDataAvailable |= true;
                } else {
                    newDataAvailable |= mMustLock.accumIncorrectPosTime_1024s.registerValue(inCorrect_1024s, deviceMs);
                }
                accumIncorrectPosTime = TimePeriod.fromSeconds(mMustLock.accumIncorrectPosTime_1024s.getAccumulatedValue() / 1024.0);
            }

            // Set on every packet, so all later packets take the update branch until the next
            // reset.
            mMustLock.lastPacket = packet;

            if (newDataAvailable) {
                long accumMotionCount = mMustLock.accumMotionCount.getAccumulatedValue();
                // Comes from the timestamp accumulator fed with each packet's last motion event
                // time, and is stored as the snapshot's last motion device time.
                TimeInstant lastCycleDeviceTime = TimeInstant.fromMs(mMustLock.deviceTimeAccumulator.getCurrentDeviceTimeMs());
                final DeviceOrientation deviceOrientation = info.getDeviceOrientation();
                mMustLock.data = new XMotionData(deviceTime, accumMotionCount, lastCycleDeviceTime, accumMovingTime,
                                                 accumCorrectPosTime, accumIncorrectPosTime, deviceOrientation);

                // Registration and notification happen inside the lock, once for each packet that
                // produced new data.
                registerCapability(Capability.CapabilityType.XMotion);

                // Only posts a Runnable, so the lock is not held while listeners execute.
                notifyXMotionData(mMustLock.data);
            }
        }

    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Data
    // //////////////////////////////////////////////////////////////////////////////////////////

    private static class XMotionData extends CapabilityData implements Data {

        /**
         * All fields are final, so a snapshot handed to listeners does not change when later
         * packets arrive; the three TimePeriod fields may be null.
         */
        private final long accumMotionCount;

        private final TimeInstant lastMotionDeviceTime;

        private final TimePeriod accumMovingTime;

        private final TimePeriod accumCorrectPosTime;

        private final TimePeriod accumIncorrectPosTime;

        private final DeviceOrientation deviceOrientation;

        public XMotionData(TimeInstant time, long accumMotionCount,
                TimeInstant lastMotionDeviceTime, TimePeriod accumMovingTime,
                TimePeriod accumCorrectPosTime, TimePeriod accumIncorrectPosTime,
                DeviceOrientation deviceOrientation) {
            // The packet time is handed to CapabilityData; toString appends getTimeMs() from that
            // superclass.
            super(time);
            this.accumMotionCount = accumMotionCount;
            this.lastMotionDeviceTime = lastMotionDeviceTime;
            this.accumMovingTime = accumMovingTime;
            this.accumCorrectPosTime = accumCorrectPosTime;
            this.accumIncorrectPosTime = accumIncorrectPosTime;
            this.deviceOrientation = deviceOrientation;
        }

        @Override
        public TimePeriod getAccumCorrectPosTime() {
            return accumCorrectPosTime;
        }

        @Override
        public TimePeriod getAccumIncorrectPosTime() {
            return accumIncorrectPosTime;
        }

        @Override
        public long getAccumMotionCount() {
            return accumMotionCount;
        }

        @Override
        public TimePeriod getAccumMovingTime() {
            return accumMovingTime;
        }

        @Override
        public DeviceOrientation getDeviceOrientation() {
            return deviceOrientation;
        }

        @Override
        public TimeInstant getLastMotionDeviceTime() {
            return lastMotionDeviceTime;
        }

        @Override
        public String toString() {
            return "XMotionData [" + "accumCorrectPosTime=" + accumCorrectPosTime + " " + "accumIncorrectPosTime="
                   + accumIncorrectPosTime + " " + "accumMotionCount=" + accumMotionCount + " " + "accumMovingTime=" + accumMovingTime + " "
                   + "deviceOrientation=" + deviceOrientation + " " + "lastMotionDeviceTime="
                   + lastMotionDeviceTime + " " + getTimeMs() + "]";
        }

    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks
    // //////////////////////////////////////////////////////////////////////////////////////////

    private void notifyXMotionData(final Data data) {
        L.v("notifyXMotionData", data);

        // With no listeners nothing is posted, so a listener added later does not receive this
        // snapshot, though getXMotionData still returns it.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates the set as it stands when the Runnable runs, not when it was posted, so
                // a listener removed in between is not called.
                for (XMotion.Listener listener : mListeners) {
                    listener.onXMotionData(data);
                }
            }
        });
    }

    private void notifyXMotionDataReset() {
        L.v("notifyXMotionDataReset");

        // Same early exit as notifyXMotionData: nothing is queued when no listener is registered.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (XMotion.Listener listener : mListeners) {
                    listener.onXMotionDataReset();
                }
            }
        });
    }
}
