/*
 * Builds power data from gym measurement packets that carry power, an energy counter and elapsed
 * workout time. The energy and time counters are turned into running totals in the lock-guarded
 * state: each packet adds its increase over the previous packet. A counter that drops adds nothing
 * and becomes the new baseline. The snapshot reports the instantaneous power, the accumulated work
 * and the accumulation period, and is posted to listeners through the callback handler. A packet
 * missing any value is logged and dropped.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericPower;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A {@link CharacteristicHelper} for the {@link GenericPower} Capability
 */
public class GenericPowerHelper extends CharacteristicHelper implements GenericPower {

    private static final Logger L = new Logger("GenericPowerHelper");

    /**
     * The {@link GenericPower.Data} emitted to {@link com.ralrevio.connector.capabilities.GenericPower.Listener
     * Listener(s)}
     */
    private static class PowerCapabilityData implements Data {

        final TimeInstant time;
        
        final Power power;

        final Work work;
        
        final TimePeriod period;
        
        private PowerCapabilityData(TimeInstant time, Power power, Work work, TimePeriod period) {
            this.time = time;
            this.power = power;
            this.work = work;
            this.period = period;
        }

        @Override
        public Work getAccumulatedWork() {
            return work;
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return period;
        }

        @Override
        public Power getPower() {
            return power;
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
            return "PowerGenericData [" + time.asMs() + " " + power + " " + work + " " + period.asMs() + "]";
        }
    }

    private static class MustLock {
        
        Data data;

        /**
         * A value of -1 J means no energy reading has been seen yet, so the first packet only sets
         * the baseline.
         */
        double lastWorkJoules = -1.0;

        /**
         * Sum of the non-negative energy increases between packets, in joules.
         */
        double accumWorkJoules = 0.0;

        /**
         * A value of -1 means no elapsed time has been seen yet, so the first packet adds no time.
         */
        long lastTimeMs = -1;

        /**
         * Sum of the forward steps in elapsed time, reported as the accumulation period.
         */
        long accumTimeMs = 0;
    }

    /** Latest power data and accumulation state */
    private final MustLock ML = new MustLock();

    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public GenericPowerHelper(Observer ccObserver) {
        super(ccObserver);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Data getPowerData() {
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

    private void notifyPowerData(final Data data) {
        L.v("notifyPowerData", data);

        // skip posting to the callback handler when nobody is listening
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPowerData(data);
                }
            }
        });
    }

    private void process_GCMeasurementPacket(GCMeasurementPacket packet) {
        // All three values must be present; each is cast according to the key it is read with.
        Power power = (Power) packet.getValue(FEMeasurement.FEMeasurementDataType.POWER);
        Energy energy = (Energy) packet.getValue(FEMeasurement.FEMeasurementDataType.ENERGY);
        TimePeriod timePeriod = (TimePeriod) packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        if (power != null && energy != null && timePeriod != null) {
            synchronized (ML) {
                // The reading is converted to joules so that it can be compared with the
                // joule-based baseline.
                double energyJoules = energy.asJoules();

                // only accumulate when a previous value exists and the counter did not reset
                if (ML.lastWorkJoules >= 0 && energyJoules >= ML.lastWorkJoules) {
                    ML.accumWorkJoules += energyJoules - ML.lastWorkJoules;
                }

                ML.lastWorkJoules = energyJoules;

                long timeMs = timePeriod.asMs();
                // Elapsed time follows the same rule. For example, going from 30000 ms to 32000 ms
                // adds 2000 ms.
                if (ML.lastTimeMs >= 0 && timeMs >= ML.lastTimeMs) {
                    long deltaMs = timeMs - ML.lastTimeMs;
                    ML.accumTimeMs += deltaMs;
                }
                ML.lastTimeMs = timeMs;

                registerCapability(Capability.CapabilityType.GenericPower);

                // The energy counter is reported as accumulated Work. After the first packet, both
                // the work and the period are 0.
                ML.data = new PowerCapabilityData(packet.getTime(), power, Work.fromJoules(ML.accumWorkJoules), TimePeriod.fromMs(ML.accumTimeMs));

                // This only posts a task, so listeners run on the callback handler after the lock
                // on ML is released.
                notifyPowerData(ML.data);
            }
        } else {
            // If any value is missing, nothing is stored and the baselines keep their previous
            // values.
            L.e("process_GCMeasurementPacket insufficient data", power, energy, timePeriod);
        }
    }
}
