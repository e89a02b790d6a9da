/*
 * Turns muscle oxygen packets into total hemoglobin concentration readings and hands them to
 * listeners. processPacket accepts only packets of type MuscleOxygenPacket and pairs the
 * concentration with its reading state and the packet time. It passes the result to onNewData,
 * which registers the HemoglobinConcentration capability, stores the reading as the latest one and
 * posts it to listeners. The latest reading is kept in a lock holder, and
 * getHemoglobinConcentrationData reads it under that same lock. Listeners are kept in a
 * copy-on-write set, so they can be added or removed while a notification loop is running.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.HemoglobinConcentration;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class HemoglobinConcentrationHelper extends CharacteristicHelper implements HemoglobinConcentration {

    private static final Logger logger = new Logger("HemoglobinConcentrationHelper");

    /**
     * Copy-on-write set: the loop in the posted runnable iterates over a snapshot, and adding the
     * same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    private final MustLock mMustLock = new MustLock();

    public HemoglobinConcentrationHelper(CharacteristicHelper.Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        // Every other packet type is ignored, and the cast below depends on this check.
        if (packet.isType(Packet.Type.MuscleOxygenPacket)) {
            synchronized (mMustLock) {
                MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket) packet;
                OpticalMeasurementState opticalMeasurementState = muscleOxygenPacket.getTotalHemoglobinConcentrationReadingState();
                double totalHemoglobinConcentration = muscleOxygenPacket.getTotalHemoglobinConcentration();
                onNewData(new HemoglobinConcentrationData(packet.getTime(), opticalMeasurementState, totalHemoglobinConcentration));
            }
        }
    }

    private void onNewData(final Data newData) {
        // Runs on every new reading, before the reading is stored.
        registerCapability(Capability.CapabilityType.HemoglobinConcentration);
        synchronized (mMustLock) {
            mMustLock.HemoglobinConcentrationData = newData;
            // Notification is triggered inside the lock, but the listeners themselves are called
            // from the runnable posted to mCallbackHandler.
            notifyHemoglobinConcentrationData(newData);
        }
    }

    @Override
    public Data getHemoglobinConcentrationData() {
        synchronized (mMustLock) {
            // Returns null until the first MuscleOxygenPacket has been processed.
            return mMustLock.HemoglobinConcentrationData;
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

    private void notifyHemoglobinConcentrationData(final Data data) {
        logger.v("notifyHemoglobinConcentrationData", data);
        // When there are no listeners, nothing is posted.
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners)
                    listener.onHemoglobinConcentrationData(data);
            }
        });
    }


    private static class MustLock {
        /**
         * The latest reading, which is null before any muscle oxygen packet has been handled.
         */
        Data HemoglobinConcentrationData;
    }

    /**
     * An immutable value holding one reading: the packet time, the optical reading state and the
     * total concentration.
     */
    private static class HemoglobinConcentrationData extends CapabilityData implements HemoglobinConcentration.Data {

        private final OpticalMeasurementState opticalMeasurementState;
        private final double totalHemoglobinConcentration;

        public HemoglobinConcentrationData(TimeInstant time,
                                                             OpticalMeasurementState opticalMeasurementState,
                                                             double totalHemoglobinConcentration) {
            super(time);
            this.opticalMeasurementState = opticalMeasurementState;
            this.totalHemoglobinConcentration = totalHemoglobinConcentration;
        }

        @Override
        public OpticalMeasurementState getOpticalMeasurementState() {
            return opticalMeasurementState;
        }

        @Override
        public double getTotalHemoglobinConcentration() {
            return totalHemoglobinConcentration;
        }

        @Override
        public String toString() {
            // Only the concentration is printed; the reading state and the time are left out.
            return "HemoglobinConcentration.Data [" + totalHemoglobinConcentration + "]";
        }
    }

}
