/*
 * Gives a connection control over a firmware debug stream. Enabling writes a request to the
 * control-point characteristic and queues notifications on the debug characteristic only if that
 * write succeeds. Disabling writes its request and queues notifications off in every case. Each
 * incoming FD_Packet becomes timestamped data, which is stored as the latest value under the lock
 * object and posted to listeners through the callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class helps a connection by providing access to the firmware debug Characteristic
 */
public class FD_Helper extends ControlPointHelper implements FirmwareDebug {

    private static final Logger L = new Logger("FD_Helper");

    /**
     * Holds the most recent debug data. Every read and write of data is synchronized on the single
     * mMustLock instance, so getFirmwareDebugData sees the latest stored reference.
     */
    private static class MustLock {
        Data data;
    }

    /** Receive firmware debug data notifications */
    private final CopyOnWriteArraySet<FirmwareDebug.Listener> mListeners = new CopyOnWriteArraySet<FirmwareDebug.Listener>();

    private final MustLock mMustLock = new MustLock();

    /**
     * Characteristic that the enable and disable debug requests are written to.
     */
    private final BTLECharacteristic.Type mFirmwareCpCh;

    /**
     * Characteristic whose notifications sendEnableDebug turns on and sendDisableDebug turns off.
     */
    private final BTLECharacteristic.Type mFirmwareDebugCh;

    public FD_Helper(Observer cpObserver, BTLECharacteristic.Type firmwareCpCh, BTLECharacteristic.Type firmwareDebugCh) {
        super(cpObserver, null);
        mFirmwareCpCh = firmwareCpCh;
        mFirmwareDebugCh = firmwareDebugCh;
    }

    /**
     * Add a Listener. There can be multiple Listener(s).
     * 
     * @param listener
     */
    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean sendDisableDebug() {
        L.i("sendDisableDebug");
        byte request = FCPR_DisableDebugPacket.encodeRequest();
        boolean success = executeWriteCommand(mFirmwareCpCh, request, Packet.Type.FCPR_DisableDebugPacket).success();
        // Notifications are queued off whatever the write returned, so this side stops the debug
        // stream even when the device did not confirm the request.
        getCpObserver().getBtleDevice().queueSetNotif(mFirmwareDebugCh, false);
        return success;
    }

    @Override
    public boolean sendEnableDebug() {
        L.i("sendEnableDebug");
        byte request = FCPR_EnableDebugPacket.encodeRequest();
        boolean success = executeWriteCommand(mFirmwareCpCh, request, Packet.Type.FCPR_EnableDebugPacket).success();
        // When the write fails, nothing is queued and the notification state stays as it was.
        if (success) getCpObserver().getBtleDevice().queueSetNotif(mFirmwareDebugCh, true);
        return success;
    }

    @Override
    public Data getFirmwareDebugData() {
        synchronized (mMustLock) {
            return mMustLock.data;
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // The capability is registered as soon as the device connects, before any debug data has
        // arrived.
        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.FD_Packet)) {
            FD_Packet fdPacket = (FD_Packet)packet;
            synchronized (mMustLock) {
                // The timestamp comes from the packet's own millisecond count, read through
                // fromMillisecondsSinceRef.
                final TimeInstant time = TimeInstant.fromMillisecondsSinceRef(fdPacket.getTimeMs());
                mMustLock.data = new FirmwareDebugData(time, fdPacket.getData());
                
                // This call only posts a task, so the listeners run later on the callback handler
                // and not while mMustLock is held.
                notifyFirmwareDebugData(mMustLock.data);
            }
        }
    }

    /**
     * Remove a Listener. There can be multiple Listener(s).
     * 
     * @param listener
     */
    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyFirmwareDebugData(final Data data) {
        // skip posting to the callback handler when nobody is listening
        if (mListeners.isEmpty()) return;

        // Each posted task iterates a snapshot of the copy-on-write set, so a listener added or
        // removed during delivery takes effect from the next packet.
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (FirmwareDebug.Listener listener : mListeners) {
                    listener.onFirmwareDebugData(data);
                }
            }
        });
    }

    private static class FirmwareDebugData extends CapabilityData implements Data {

        private final byte[] data;
        
        public FirmwareDebugData(TimeInstant time, byte[] data) {
            super(time);
            // The array is kept by reference, and getData returns that same array.
            this.data = data;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "FirmwareDebugData [data=" + Arrays.toString(data) + "]";
        }
    }

    @Override
    protected void clearListeners() { 
        mListeners.clear();
    }
}
