/*
 * Builds cadence data from gym measurement packets that carry cadence, a movement count and
 * elapsed workout time. The lock-guarded state turns the device's counters into running totals:
 * each packet adds only its increase over the previous packet. A counter that drops contributes
 * nothing and becomes the new baseline. The resulting snapshot is stored as the latest value and
 * posted to listeners through the callback handler. A packet missing any of the three values is
 * logged and dropped.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericCadence;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A {@link CharacteristicHelper} for the {@link GenericCadence} Capability
 */
public class GenericCadenceHelper extends CharacteristicHelper implements GenericCadence {

    private static final Logger L = new Logger("GenericCadenceHelper");

    /**
     * GenericCadence.Data implementation.
     */
    private static class CadenceCapabilityData implements Data {

        final TimeInstant time;
        
        final Rate cadence;
        
        final int movements;
        
        final TimePeriod period;
        
        private CadenceCapabilityData(TimeInstant time, Rate cadence, int movements, TimePeriod period) {
            this.time = time;
            this.cadence = cadence;
            this.movements = movements;
            this.period = period;
        }

        @Override
        public int getAccumulatedMovements() {
            return movements;
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return period;
        }

        @Override
        public Rate getCadence() {
            return cadence;
        }

        @Override
        public TimeInstant getTime() {
            return time;
        }

        @Override
        public long getTimeMs() {
            return time.asMs();
        }

        @Override
        public String toString() {
            return "CadenceGenericData [" + time.asMs() + " " + cadence + " " + movements + " " + period.asMs() + "]";
        }
    }

    private static class MustLock {
        
        Data data;

        /**
         * A value of -1 means no count has been seen yet, so the first packet only sets the
         * baseline.
         */
        double lastMovements = -1.0;

        /**
         * Sum of the non-negative increases between packets, so it never decreases.
         */
        double accumMovements = 0.0;

        /**
         * A value of -1 means no elapsed time has been seen yet, so the first packet adds no time.
         */
        long lastTimeMs = -1;

        /**
         * Sum of the forward steps in elapsed time. This becomes the accumulation period, not the
         * device's raw elapsed time.
         */
        long accumTimeMs = 0;
    }

    /** Latest cadence data and accumulation state */
    private final MustLock ML = new MustLock();

    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public GenericCadenceHelper(Observer ccObserver) {
        super(ccObserver);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Data getCadenceData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
        case GCMeasurementPacket:
            process_GCMeasurementPacket((GCMeasurementPacket) packet);
            break;
        default:
            break;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifyCadenceData(final Data data) {
        L.v("notifyCadenceData", data);

        // skip posting to the callback handler when nobody is listening
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCadenceData(data);
                }
            }
        });
    }

    private void process_GCMeasurementPacket(GCMeasurementPacket packet) {
        // Each value is cast according to the key it is read with, and all three must be present
        // for the packet to be used.
        Rate cadence = (Rate) packet.getValue(FEMeasurement.FEMeasurementDataType.CADENCE);
        Integer movements = (Integer) packet.getValue(FEMeasurement.FEMeasurementDataType.MOVEMENTS);
        TimePeriod timePeriod = (TimePeriod) packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        if (cadence != null && movements != null && timePeriod != null) {
            synchronized (ML) {
                // only accumulate when a previous value exists and the counter did not reset
                if (ML.lastMovements >= 0 && movements >= ML.lastMovements) {
                    ML.accumMovements += movements - ML.lastMovements;
                }

                ML.lastMovements = movements;

                long timeMs = timePeriod.asMs();
                // Elapsed time follows the same rule. For example, going from 60000 ms to 61000 ms
                // adds 1000, and a backwards step adds nothing.
                if (ML.lastTimeMs >= 0 && timeMs >= ML.lastTimeMs) {
                    long deltaMs = timeMs - ML.lastTimeMs;
                    ML.accumTimeMs += deltaMs;
                }
                ML.lastTimeMs = timeMs;

                registerCapability(Capability.CapabilityType.GenericCadence);

                // The cast to int drops nothing, because every increment is a difference of two
                // ints. After the first packet, the movements and the period are both 0.
                ML.data = new CadenceCapabilityData(packet.getTime(), cadence, (int)ML.accumMovements, TimePeriod.fromMs(ML.accumTimeMs));

                notifyCadenceData(ML.data);
            }
        } else {
            // If any of the three values is missing, nothing is stored and the accumulation state
            // is left unchanged.
            L.e("process_GCMeasurementPacket insufficient data", cadence, movements, timePeriod);
        }
    }
}
