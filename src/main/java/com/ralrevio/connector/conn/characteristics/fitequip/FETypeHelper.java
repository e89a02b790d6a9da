/*
 * Records the equipment model code reported in type packets and passes each value to listeners.
 * sendReadFEType issues a read through the control point. Type packets come back through
 * processPacket to process_GCTypePacket. Under mMustLock that method wraps the model code and
 * packet time in an immutable FETypeData, stores it, posts it to listeners on mCallbackHandler and
 * registers the FEType capability. getFETypeData returns the last stored value, null until the
 * first type packet.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEType;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FETypeHelper extends ControlPointHelper implements FEType {
    private static final Logger L = new Logger("FETypeHelper");

    public FETypeHelper(Observer observer, BTLECharacteristic.Type controlPointType) {
        super(observer, controlPointType);
    }

    @Override
    public void processPacket(Packet packet) {
        // Only type packets are handled; other packet types pass unprocessed.
        if (packet.isType(Packet.Type.GCTypePacket)) {
            process_GCTypePacket((GCTypePacket) packet);
            return;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public boolean sendReadFEType() {
        L.i("sendReadFEType");
        // The returned boolean is the command's success flag; the model code itself arrives
        // through processPacket.
        return executeReadCommand().success();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public FEType.Data getFETypeData() {
        synchronized (mMustLock) {
            return mMustLock.dataFEType;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyFETypeData(final Data data) {
        L.v("notifyFETypeData", data);
        // Skips posting when there are no listeners.
        if (listeners.isEmpty()) {
            return;
        }

        // Listeners are called on the handler's thread while iterating a snapshot of the
        // copy-on-write set.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onFETypeData(data);
                }
            }
        });
    }

    private void process_GCTypePacket(GCTypePacket packet) {
        synchronized (mMustLock) {
            TimeInstant time = packet.getTime();
            // Every type packet replaces the stored value and notifies listeners, even when the
            // model code is unchanged.
            mMustLock.dataFEType = new FETypeData(time, packet.getFEType());
            notifyFETypeData(mMustLock.dataFEType);
            registerCapability(Capability.CapabilityType.FEType);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // CLASSES
    ///////////////////////////////////////////////////////////////////////////

    private static class MustLock {
        /**
         * Read and written only while synchronized on mMustLock.
         */
        FEType.Data dataFEType;
    }

    private static class FETypeData extends CapabilityData implements Data {

        public FETypeData(TimeInstant timeInstant, FETypeModelCode feModelCode) {
            super(timeInstant);
            // The model code is stored as given, with no null substitution, so getFEModelCode
            // returns null if the packet supplied none.
            this.feModelCode = feModelCode;
        }

        @Override
        public FETypeModelCode getFEModelCode() {
            return feModelCode;
        }

        @Override
        public String toString() {
            return "FETypeData [feModelCode=" + feModelCode + "]";
        }

        private final FETypeModelCode feModelCode;
    }

    private final MustLock mMustLock = new MustLock();

    /**
     * Copy-on-write lets listeners be added or removed while a posted callback is iterating.
     */
    private final CopyOnWriteArraySet<FEType.Listener> listeners = new CopyOnWriteArraySet<>();
}
