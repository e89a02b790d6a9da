/*
 * Assembles fitness-equipment measurements that may arrive split across several packets, and hands
 * each finished measurement to registered listeners. processPacket sends measurement packets to
 * process_GCMeasurementPacket. That method, under the ML lock, either restarts the stored packet
 * or merges the new packet into it. On an end packet it posts the accumulated result to listeners
 * on mCallbackHandler and registers the FEMeasurement capability. getFEMeasurementData reads the
 * same locked field, so between a start and an end packet it returns the partly merged value.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEMeasurementHelper extends CharacteristicHelper implements FEMeasurement {

    private static final Logger L = new Logger("FEMeasurementHelper");

    public FEMeasurementHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        // Packets of any other type are ignored, and the cast only happens after the type check.
        if (packet.isType(Packet.Type.GCMeasurementPacket)) {
            process_GCMeasurementPacket((GCMeasurementPacket) packet);
            return;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public FEMeasurement.Data getFEMeasurementData() {
        synchronized (ML) {
            return ML.dataFitnessEquip;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyFEMeasurementData(final FEMeasurement.Data data) {
        L.v("notifyFEMeasurementData", data);
        // With no listeners nothing is posted, so an idle helper queues no empty Runnable.
        if (listeners.isEmpty()) {
            return;
        }

        // Listeners run on the callback handler's thread rather than the caller's. Iterating the
        // copy-on-write set walks a snapshot, so a listener may add or remove listeners during the
        // callback.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onFEMeasurementData(data);
                }
            }
        });
    }

    // A measurement can span several packets; they are merged until the end packet arrives
    private void process_GCMeasurementPacket(GCMeasurementPacket fem) {
        final boolean sendNotification;

        synchronized (ML) {
            if (fem.isPacketStart()) {
                // A start packet discards whatever was accumulated before, including an unfinished
                // sequence.
                ML.dataFitnessEquip = fem;
            } else {
                // The merged packet replaces the stored one, so each further packet extends the
                // running result.
                ML.dataFitnessEquip = new GCMeasurementPacket(ML.dataFitnessEquip, fem);
            }
            sendNotification = fem.isPacketEnd();

            // A packet that is both start and end is stored and reported on its own at once.
            if (sendNotification) {
                notifyFEMeasurementData(ML.dataFitnessEquip);
                registerCapability(Capability.CapabilityType.FEMeasurement);
            }
        }
    }

    /**
     * Holder whose field is read and written only while synchronized on ML.
     */
    private static class MustLock {
        GCMeasurementPacket dataFitnessEquip;
    }

    private final MustLock ML = new MustLock();

    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
}
