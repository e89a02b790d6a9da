/*
 * Extracts the grade angle from each gym measurement packet, wraps it with the packet time, stores
 * it as the latest value, and posts it to listeners through the callback handler. Packets without
 * a grade are dropped without logging, and in that case the capability is not registered either.
 * Unlike the cadence and power helpers, this helper keeps no state between packets.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericGrade;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A {@link CharacteristicHelper} for the {@link GenericGrade} Capability
 */
public class GenericGradeHelper extends CharacteristicHelper implements GenericGrade {

    private static final Logger L = new Logger("GenericGradeHelper");
    
    /**
     * GenericGrade.Data implementation.
     */
    private static class GradeCapabilityData implements Data {

        final TimeInstant time;
        
        final Angle grade;
        
        private GradeCapabilityData(TimeInstant time, Angle grade) {
            this.time = time;
            this.grade = grade;
        }

        @Override
        public Angle getGrade() {
            return grade;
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
            return "GradeGenericData [" + time.asMs() + " " + grade + "]";
        }
    }

    private static class MustLock {
        
        /**
         * Latest grade snapshot; it is read and written only while synchronized on ML.
         */
        Data data;
    }

    /** Latest grade data */
    private final MustLock ML = new MustLock();

    /** Receive grade data notifications */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public GenericGradeHelper(Observer ccObserver) {
        super(ccObserver);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Data getGradeData() {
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

    private void notifyGradeData(final Data data) {
        L.v("notifyGradeData", data);

        // skip posting to the callback handler when nobody is listening
        if (mListeners.isEmpty()) return;

        // Listeners run later on the callback handler, and each delivery iterates the listener set
        // as it stands at that moment.
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGradeData(data);
                }
            }
        });
    }

    private void process_GCMeasurementPacket(GCMeasurementPacket packet) {
        Angle grade = (Angle) packet.getValue(FEMeasurement.FEMeasurementDataType.GRADE);

        // Grade is the only value required, so a packet that carries just a grade is still used.
        if (grade != null) {
            synchronized (ML) {
                // Registration happens only once a grade has actually been seen.
                registerCapability(Capability.CapabilityType.GenericGrade);

                ML.data = new GradeCapabilityData(packet.getTime(), grade);

                // This only posts a task, so the lock on ML is released before any listener runs.
                notifyGradeData(ML.data);
            }
        }
    }
}
