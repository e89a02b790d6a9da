/*
 * Turns fitness-equipment measurement packets into speed capability snapshots. Each snapshot
 * carries the instantaneous speed plus the distance and elapsed time accumulated since the first
 * packet seen. processPacket routes measurement packets to process_GCMeasurementPacket, which,
 * under the MustLock monitor, advances running totals from packet-to-packet deltas and builds an
 * immutable SpeedCapabilityData. It stores that snapshot for getSpeedData and passes it to
 * notifySpeedData. Notification posts one task to the callback handler that walks the listener
 * set, so listener calls happen when the handler runs the task, not inside processPacket.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericSpeed;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of GenericSpeed
 * 
 */
public class GenericSpeedHelper extends CharacteristicHelper implements GenericSpeed {

    private static final Logger L = new Logger("GenericSpeedHelper");

    /**
     * Simple implementation of {@link GenericSpeed#getSpeedData()}.
     */
    private static class SpeedCapabilityData implements GenericSpeed.Data {

        /**
         * Values are fixed at construction; getTimeMs and toString dereference time and period, so
         * a snapshot built with either one null would throw there.
         */
        final TimeInstant time;
        final Speed speed;
        final Distance distance;
        final TimePeriod period;

        private SpeedCapabilityData(TimeInstant time, Speed speed, Distance distance, TimePeriod period) {
            this.time = time;
            this.speed = speed;
            this.distance = distance;
            this.period = period;
        }

        @Override
        public Distance getAccumulatedDistance() {
            return distance;
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return period;
        }

        @Override
        public Speed getSpeed() {
            return speed;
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
            return "SpeedGenericData [" + time.asMs() + ' ' + speed + ' ' + distance + ' ' + period.asMs() + ']';
        }
    }

    /**
     * Class that bundles members that <b>must</b> be synchronized due to multiple threads accessing them.
     * <ol>
     * <li>ConnectorService callback thread
     * <li>Characteristic Thread
     * <li>UI Thread calling {@link GenericSpeed#getSpeedData()}
     * <ol/>
     * Multiple members should be combined into a single synchronized object to save overhead.
     */
    private static class MustLock {
        GenericSpeed.Data data;
        /**
         * A negative lastDistM or lastTimeMs means no baseline yet, so the next packet only sets
         * the baseline and adds nothing to the totals.
         */
        double lastDistM = -1;
        double accumDistM = 0;

        long lastTimeMs = -1;
        long accumTimeMs = 0;
    }

    /**
     * Single monitor guarding every MustLock field; both getSpeedData and the packet path lock on
     * it, so the totals and the published snapshot change together.
     */
    private final MustLock ML = new MustLock();

    /**
     * Listeners that wish to be notified of all capability data.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public GenericSpeedHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public GenericSpeed.Data getSpeedData() {
        // Returns null until the first packet carrying speed, distance and elapsed time has been
        // processed.
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Only measurement packets matter here; every other packet type is ignored without
        // logging.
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

    private void notifySpeedData(final Data data) {
        L.v("notifySpeedData", data);

        // With no listeners nothing is queued, so a listener added afterwards misses this sample;
        // otherwise the set is read only when the task runs, so whichever listeners are registered
        // at that moment are called.
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSpeedData(data);
                }
            }
        });
    }

    /**
     * All three values are required; a packet missing any of them is logged and dropped without
     * touching the totals or the snapshot.
     */
    private void process_GCMeasurementPacket(GCMeasurementPacket packet) {
        final Speed speed = (Speed) packet.getValue(FEMeasurement.FEMeasurementDataType.SPEED);
        final Distance distance = (Distance) packet.getValue(FEMeasurement.FEMeasurementDataType.HORIZONTAL_DISTANCE);
        final TimePeriod elapsedTime = (TimePeriod) packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        if (speed == null || distance == null || elapsedTime == null) {
            L.e("process_GCMeasurementPacket insufficient data", speed, distance, elapsedTime);
            return;
        }

        synchronized (ML) {
            final double distM = distance.asM();
            // A drop in distance, such as the equipment restarting its counter, is treated as a
            // new baseline rather than a negative delta. Trace: readings of 100, 150, 20 and 50 m
            // give totals of 0, 50, 50 and 80 m.
            if (ML.lastDistM < 0 || distM < ML.lastDistM) {
                // skip first packet or if distance decreased
            } else {
                final double deltaM = distM - ML.lastDistM;
                ML.accumDistM += deltaM;
            }
            // Updated in every branch, so the next delta is taken from this reading.
            ML.lastDistM = distM;

            final long timeMs = elapsedTime.asMs();
            // Same rule for elapsed time: readings of 0, 5000, 1000 and 4000 ms give totals of 0,
            // 5000, 5000 and 8000 ms.
            if (ML.lastTimeMs < 0 || timeMs < ML.lastTimeMs)    {
                // skip first packet or if time decreased
            } else {
                final long deltaMs = timeMs - ML.lastTimeMs;
                ML.accumTimeMs += deltaMs;
            }
            ML.lastTimeMs = timeMs;

            // Called on every accepted packet, not just the first.
            registerCapability(Capability.CapabilityType.GenericSpeed);

            // Pairs the packet's own timestamp and instantaneous speed with the running totals,
            // not with the raw distance and time in the packet.
            ML.data = new SpeedCapabilityData(packet.getTime(), speed, Distance.fromM(ML.accumDistM), TimePeriod.fromMs(ML.accumTimeMs));

            // Called while still holding ML; notifySpeedData only queues a task, so listeners are
            // not invoked under the lock.
            notifySpeedData(ML.data);
        }
    }

}
