/*
 * Turns muscle oxygen packets into saturated hemoglobin percentage readings and delivers them to
 * listeners. processPacket acts only on packets of type MuscleOxygenPacket and combines the
 * percentage with its reading state and the packet time. onNewData then registers the
 * SaturatedHemoglobin capability, saves the reading as the latest one and posts it to every
 * listener through mCallbackHandler. getSaturatedHemoglobinData reads the saved reading under the
 * same lock that guards the write. Listeners are kept in a copy-on-write set, so registering or
 * removing one does not disturb a notification loop that is in progress.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.capabilities.SaturatedHemoglobin;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class SaturatedHemoglobinHelper extends CharacteristicHelper implements SaturatedHemoglobin {

    private static final Logger logger = new Logger("SaturatedHemoglobinHelper");

    /**
     * Copy-on-write set: the posted loop iterates over a snapshot, and a duplicate add leaves the
     * set unchanged.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    private final MustLock mMustLock = new MustLock();

    public SaturatedHemoglobinHelper(CharacteristicHelper.Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        // Non-muscle-oxygen packets are dropped here, which is what makes the cast below valid.
        if (packet.isType(Packet.Type.MuscleOxygenPacket)) {
            synchronized (mMustLock) {
                MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket) packet;
                OpticalMeasurementState opticalMeasurementState = muscleOxygenPacket.getSaturatedHemoglobinPercentReadingState();
                double saturatedHemoglobin = muscleOxygenPacket.getSaturatedHemoglobinPercent();
                onNewData(new SaturatedHemoglobinData(packet.getTime(), opticalMeasurementState, saturatedHemoglobin));
            }
        }
    }

    private void onNewData(final Data newData) {
        // Registration runs for every reading, before the value is stored.
        registerCapability(Capability.CapabilityType.SaturatedHemoglobin);
        synchronized (mMustLock) {
            mMustLock.SaturatedHemoglobinData = newData;
            // Notification is posted while the lock is held; the listeners are invoked from the
            // runnable handed to mCallbackHandler.
            notifySaturatedHemoglobinData(newData);
        }
    }

    @Override
    public Data getSaturatedHemoglobinData() {
        synchronized (mMustLock) {
            // Returns null until a muscle oxygen packet has been handled.
            return mMustLock.SaturatedHemoglobinData;
        }
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifySaturatedHemoglobinData(final Data data) {
        logger.v("notifySaturatedHemoglobinData", data);
        // If no listener is registered, no runnable is posted.
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners)
                    listener.onSaturatedHemoglobinData(data);
            }
        });
    }


    private static class MustLock {
        /**
         * The latest reading, or null if no packet has arrived yet.
         */
        Data SaturatedHemoglobinData;
    }

    /**
     * An immutable value holding the packet time, the optical reading state and the saturated
     * hemoglobin percentage.
     */
    private static class SaturatedHemoglobinData extends CapabilityData implements SaturatedHemoglobin.Data {

        private final OpticalMeasurementState opticalMeasurementState;
        private final double saturatedHemoglobinPercent;

        public SaturatedHemoglobinData(TimeInstant time,
                                                             OpticalMeasurementState opticalMeasurementState,
                                                             double saturatedHemoglobinPercent) {
            super(time);
            this.opticalMeasurementState = opticalMeasurementState;
            this.saturatedHemoglobinPercent = saturatedHemoglobinPercent;
        }

        @Override
        public OpticalMeasurementState getOpticalMeasurementState() {
            return opticalMeasurementState;
        }

        @Override
        public double getSaturatedHemoglobinPercent() {
            return saturatedHemoglobinPercent;
        }

        @Override
        public String toString() {
            // Only the percentage appears in the text, not the state or the time.
            return "SaturatedHemoglobin.Data [" + saturatedHemoglobinPercent + "]";
        }
    }

}
