/*
 * Keeps the equipment's program name and passes each reported value to listeners.
 * sendReadFEProgramName issues a read through the control point. Program-name packets arrive via
 * processPacket. process_GCProgramNamePacket then, under mMustLock, wraps the name and the packet
 * time in an immutable FEProgramNameData, stores it, posts it to listeners on mCallbackHandler and
 * registers the FEProgramName capability. getFEProgramNameData returns the last stored value,
 * which is null until the first program-name packet.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEProgramName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEProgramNameHelper extends ControlPointHelper implements FEProgramName {
    private static final Logger L = new Logger("FEProgramNameHelper");

    public FEProgramNameHelper(Observer observer, BTLECharacteristic.Type controlPointType) {
        super(observer, controlPointType);
    }

    @Override
    public void processPacket(Packet packet) {
        // Only program-name packets are handled; other types fall through unprocessed.
        if (packet.isType(Packet.Type.GCProgramNamePacket)) {
            process_GCProgramNamePacket((GCProgramNamePacket) packet);
            return;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public boolean sendReadFEProgramName() {
        L.i("sendReadFEProgramName");
        // The boolean is only the command result's success flag. The name itself is not returned
        // here and reaches callers through processPacket and the listeners.
        return executeReadCommand().success();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public FEProgramName.Data getFEProgramNameData() {
        synchronized (mMustLock) {
            return mMustLock.dataFEProgramName;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyFEProgramNameData(final FEProgramName.Data data) {
        L.v("notifyFEProgramNameData", data);
        // Skips posting when no listener is registered.
        if (listeners.isEmpty()) {
            return;
        }

        // Callbacks run on the handler's thread over a snapshot of the copy-on-write set, so
        // listener changes during delivery cause no error.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onFEProgramNameData(data);
                }
            }
        });
    }

    private void process_GCProgramNamePacket(GCProgramNamePacket packet) {
        synchronized (mMustLock) {
            TimeInstant time = packet.getTime();
            // Every packet replaces the stored value and notifies listeners, even when the name is
            // unchanged.
            mMustLock.dataFEProgramName = new FEProgramNameData(time, packet.getFEProgramName());
            notifyFEProgramNameData(mMustLock.dataFEProgramName);
            registerCapability(Capability.CapabilityType.FEProgramName);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // CLASSES
    ///////////////////////////////////////////////////////////////////////////

    private static class MustLock {
        /**
         * Read and written only while synchronized on mMustLock.
         */
        FEProgramName.Data dataFEProgramName;
    }

    private static class FEProgramNameData extends CapabilityData implements Data {

        private final String feProgramName;

        public FEProgramNameData(TimeInstant timeInstant, String feProgramName) {
            super(timeInstant);
            // A null name is stored as an empty string, so getFEProgramName never returns null.
            this.feProgramName = feProgramName != null ? feProgramName : "";
        }

        @Override
        public String getFEProgramName() {
            return feProgramName;
        }

        @Override
        public String toString() {
            return "FEProgramNameData [" + feProgramName + "]";
        }
    }

    private final MustLock mMustLock = new MustLock();

    /**
     * Copy-on-write lets add and remove run from any thread while a posted callback iterates.
     */
    private final CopyOnWriteArraySet<FEProgramName.Listener> listeners = new CopyOnWriteArraySet<>();
}
