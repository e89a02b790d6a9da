/*
 * Keeps the equipment's state name and passes each reported value to listeners.
 * sendReadFEStateName issues a read through the control point. State-name packets reach
 * process_GCStateNamePacket via processPacket. Under mMustLock that method wraps the name and
 * packet time in an immutable FEStateNameData, stores it, posts it to listeners on
 * mCallbackHandler and registers the FEStateName capability. getFEStateNameData returns the most
 * recent value, null until the first state-name packet.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEStateName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEStateNameHelper extends ControlPointHelper implements FEStateName {
    private static final Logger L = new Logger("FEStateNameHelper");

    public FEStateNameHelper(Observer observer, BTLECharacteristic.Type controlPointType) {
        super(observer, controlPointType);
    }

    @Override
    public void processPacket(Packet packet) {
        // Only state-name packets are handled; all others are ignored.
        if (packet.isType(Packet.Type.GCStateNamePacket)) {
            process_GCStateNamePacket((GCStateNamePacket) packet);
            return;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public boolean sendReadFEStateName() {
        L.i("sendReadFEStateName");
        // Only the command's success flag is returned. The name is delivered separately through
        // processPacket and the listeners.
        return executeReadCommand().success();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public FEStateName.Data getFEStateNameData() {
        synchronized (mMustLock) {
            return mMustLock.dataFEStateName;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyFEStateNameData(final FEStateName.Data data) {
        L.v("notifyFEStateNameData", data);
        // Nothing is posted when no listener is registered.
        if (listeners.isEmpty()) {
            return;
        }

        // Delivery happens on the handler's thread over a snapshot of the copy-on-write set.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onFEStateNameData(data);
                }
            }
        });
    }

    private void process_GCStateNamePacket(GCStateNamePacket packet) {
        synchronized (mMustLock) {
            TimeInstant time = packet.getTime();
            // Each packet replaces the stored value and triggers a notification, even if the name
            // repeats.
            mMustLock.dataFEStateName = new FEStateNameData(time, packet.getFEStateName());
            notifyFEStateNameData(mMustLock.dataFEStateName);
            registerCapability(Capability.CapabilityType.FEStateName);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // CLASSES
    ///////////////////////////////////////////////////////////////////////////

    private static class MustLock {
        /**
         * Accessed only while synchronized on mMustLock.
         */
        FEStateName.Data dataFEStateName;
    }

    private static class FEStateNameData extends CapabilityData implements Data {

        private final String feStateName;

        public FEStateNameData(TimeInstant timeInstant, String feStateName) {
            super(timeInstant);
            // A null name is kept as an empty string, so getFEStateName never returns null.
            this.feStateName = feStateName != null ? feStateName : "";
        }

        @Override
        public String getFEStateName() {
            return feStateName;
        }

        @Override
        public String toString() {
            return "FEStateNameData [" + feStateName + "]";
        }
    }

    private final MustLock mMustLock = new MustLock();

    /**
     * Copy-on-write allows listener changes from any thread while a posted callback iterates.
     */
    private final CopyOnWriteArraySet<FEStateName.Listener> listeners = new CopyOnWriteArraySet<>();
}
