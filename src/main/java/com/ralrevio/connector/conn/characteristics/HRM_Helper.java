/*
 * Maintains heart-rate capability data from dedicated heart-rate packets and from the heart-rate
 * field of fitness-equipment measurement packets. processPacket rewraps measurement readings as
 * HRM_Packet so both sources go through process_HRM_Packet. That method rejects implausible
 * readings, feeds the rate into a per-minute Integrator under the MustLock monitor, and publishes
 * an immutable HeartrateData snapshot. The snapshot holds the current rate, average rate,
 * accumulated beats and accumulation period. It is stored for getHeartrateData and posted to
 * listeners through the callback handler. resetHeartrateData restarts the integrator's
 * accumulation and posts a reset notification.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of The Heartrate capability
 * 
 */
public class HRM_Helper extends CharacteristicHelper implements Heartrate {

    private static final Logger L = new Logger("HRM_Helper");

    private static class HeartrateData extends CapabilityData implements Heartrate.Data {

        private final Rate heartrate;
        private final Rate avgHeartrate;
        private final double accumulatedBeats;
        private final TimePeriod accumulationPeriod;

        public HeartrateData(TimeInstant time, Rate heartrate, Rate avgHeartrate, double accumulatedBeats, TimePeriod accumulationPeriod) {
            super(time);

            this.heartrate = heartrate;
            this.avgHeartrate = avgHeartrate;
            this.accumulatedBeats = accumulatedBeats;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public float getAccumBeatCount() {
            // Same count as getAccumulatedBeats, narrowed to float.
            return (float) accumulatedBeats;
        }

        @Override
        public TimePeriod getAccumBeatCountPeriod() {
            return accumulationPeriod;
        }

        @Override
        public double getAccumulatedBeats() {
            return accumulatedBeats;
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @Override
        public Rate getAvgHeartrate() {
            return avgHeartrate;
        }

        @Override
        public Rate getHeartrate() {
            return heartrate;
        }

        @Override
        public int getHeartrateBpm() {
            // Rounds the per-minute rate to the nearest whole beat, for example 71.6 gives 72.
            return (int) Math.round(heartrate.asEventsPerMinute());
        }

        @Override
        public String toString() {
            return "Heartrate.Data [bpm=" + heartrate.asEventsPerMinute() + " avg=" + avgHeartrate.asEventsPerMinute() + " accumBeats=" + accumulatedBeats
                    + " accumPeriodMs=" + accumulationPeriod.asMs() + ' ' + getTimeMs() + "]";
        }
    }

    /**
     * Class that bundles members that <b>must</b> be synchronized due to multiple threads accessing them.
     * <ol>
     * <li>BTLEService callback thread
     * <li>Characteristic Thread
     * <li>UI Thread calling {@link #getHeartrateData()}
     * <ol/>
     * Multiple members should be combined into a single synchronized object to save overhead.
     */
    private static class MustLock {
        Heartrate.Data data;
        /**
         * Null until the first accepted reading; after that it is only fed and reset, never
         * replaced, so the capability is registered once per helper.
         */
        Integrator heartrateBpm;
    }

    /**
     * the {@link MustLock} object
     */
    private final MustLock ML = new MustLock();

    /**
     * Listeners that wish to be notified of all capability data.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public HRM_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Heartrate.Data getHeartrateData() {
        // Null until the first accepted reading; after resetHeartrateData it still returns the
        // snapshot from before the reset until a new reading arrives.
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.HRM_Packet)) {
            process_HRM_Packet((HRM_Packet) packet);
        } else if (packet.isType(Packet.Type.GCMeasurementPacket)) {
            // Measurement packets without a heart-rate field are ignored; otherwise the value is
            // wrapped with the measurement packet's own timestamp, so the integrator uses that
            // packet's time base.
            GCMeasurementPacket gcPacket = (GCMeasurementPacket) packet;
            Integer heartrateBpm = (Integer) gcPacket.getValue(FEMeasurement.FEMeasurementDataType.HEARTRATE_BPM);
            if (heartrateBpm != null) {
                process_HRM_Packet(new HRM_Packet(heartrateBpm.intValue(), gcPacket.getTimeMs()));
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyHeartrateData(final Data data) {
        L.v("notifyHeartrateData", data);

        // Nothing is queued when no listener is registered; otherwise the set is read only when
        // the task runs.
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onHeartrateData(data);
                }
            }
        });
    }

    private void process_HRM_Packet(HRM_Packet packet) {
        synchronized (ML) {

            int heartrateBpm = packet.getHeartrate();

            // Accepts 1 to 229 bpm; any other reading is logged and dropped before the integrator
            // or snapshot changes, so it neither adds beats nor counts as a sample.
            if (heartrateBpm <= 0 || heartrateBpm >= 230) {
                L.d("process_HRM_Packet ignoring heartrate", heartrateBpm);
                return;
            }

            // Time comes from the packet, not the clock, so integration spans packet timestamps.
            long timeMs = packet.getTimeMs();

            TimeInstant time = TimeInstant.fromMs(timeMs);

            // The first accepted reading only seeds the integrator: no beats are accumulated, and
            // the average equals that reading until a second one arrives.
            if (ML.heartrateBpm == null) {
                ML.heartrateBpm = new Integrator(Integrator.RateType.PER_MINUTE, heartrateBpm, timeMs);

                registerCapability(Capability.CapabilityType.Heartrate);
            } else {
                ML.heartrateBpm.registerRate(heartrateBpm, timeMs);
            }
            

            // The current rate is the reading just registered, and the average is accumulated
            // beats over accumulation time; readings of 60 then 120 bpm one second apart give 1.5
            // beats and 90 bpm.
            Rate heartrate = Rate.fromEventsPerMinute(ML.heartrateBpm.getLastRate());
            Rate avgHeartrate = Rate.fromEventsPerMinute(ML.heartrateBpm.getAvgRate());
            double accumulatedBeats = ML.heartrateBpm.getAccumulatedEvents();
            TimePeriod accumulationTime = TimePeriod.fromMilliseconds(ML.heartrateBpm.getAccumulationTimeMs());

            ML.data = new HeartrateData(time, heartrate, avgHeartrate, accumulatedBeats, accumulationTime);

            // Runs inside the lock; only a task is queued here.
            notifyHeartrateData(ML.data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void resetHeartrateData() {
        // The integrator keeps its last rate and timestamp, so accumulation restarts from the
        // current reading at zero beats and a zero period.
        synchronized (ML) {
            if (ML.heartrateBpm != null) {
                ML.heartrateBpm.reset();
            }
        }
        
        // The reset notification is posted outside the lock, and it is posted even when no
        // integrator exists yet.
        if (mListeners.isEmpty())
            return;
        
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onHeartrateDataReset();
                }
            }
        });
    }

}
