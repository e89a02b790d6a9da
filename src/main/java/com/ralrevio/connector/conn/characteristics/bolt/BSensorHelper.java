/*
 * Manages the device's sensor list: it starts and stops discovery, pairs and forgets sensors, and
 * asks for per-sensor and manager status. Requests go out through executeWriteCommand, and answers
 * come back through processPacket. Sensor status replies arrive in parts tagged with a blob id.
 * Each blob id gets its own SensorStatusReceiver, which reassembles and decodes the status, caches
 * it by sensor id and then removes itself. The caches and the receiver map sit in ML and are
 * touched under its monitor. Every listener notification is posted to mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.sensors.BPairSensorPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorManagerStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BStartDiscoveryPacket;
import com.ralrevio.connector.packets.bolt.sensors.BStopDiscoveryPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BSensorHelper extends ControlPointHelper implements BoltSensor {

    private static final Logger L = new Logger("BSensorHelper");

    /**
     * sensors holds the last decoded status for each sensor id, sensorReceivers holds the
     * in-progress reassembly for each blob id, and status holds the last manager status; all three
     * are guarded by synchronized(ML).
     */
    private static class MustLock {
        final Map<Integer, BSensorStatus> sensors = new HashMap<Integer, BSensorStatus>();
        final Map<Integer, SensorStatusReceiver> sensorReceivers = new HashMap<Integer, SensorStatusReceiver>();

        BSensorManagerStatus status = null;
    }

    private final MustLock ML = new MustLock();

    /**
     * A copy-on-write set, so the posted notification loops can iterate while listeners are added
     * or removed.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public BSensorHelper(Observer observer,
                         BTLECharacteristic.Type type) {
        super(observer, type);
    }

    /* (non-Javadoc)
     * @see com.ralrevio.connector.conn.characteristics.ControlPointHelper#onDeviceConnected()
     */
    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();
        if (Features.isEnabled(Features.Type.DEVICE_BOLT)) {
            registerCapability(Capability.CapabilityType.BoltSensor);
        } else {
            L.e("onDeviceConnected Feature DEVICE_BOLT not enabled");
        }
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Map<Integer, BSensorStatus> getSensors() {
        synchronized (ML) {
            // Returns a copy made under the lock, so callers can iterate it freely; the status
            // objects inside are the cached ones, not copies.
            return new HashMap<Integer, BSensorStatus>(ML.sensors);
        }
    }

    @Override
    public BSensorManagerStatus getSensorManagerStatus() {
        synchronized (ML) {
            // Null until the first manager status response has been processed.
            return ML.status;
        }
    }

    @Override
    public BSensorStatus getSensorStatus(int sensorId) {
        synchronized (ML) {
            // Null for any sensor id with no decoded status since the cache was last cleared.
            return ML.sensors.get(sensorId);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendPairSensor(int sensorId) {
        L.i("sendPairSensor", sensorId);
        // Pair and forget share one packet type and differ only in the boolean; the response's
        // isPair flag picks the listener callback.
        final byte[] value = BPairSensorPacket.encodeReq(sensorId, true);
        return executeWriteCommand(value, Packet.Type.BPairSensorPacket).success();
    }

    @Override
    public boolean sendForgetSensor(int sensorId) {
        L.i("sendForgetSensor", sensorId);
        final byte[] value = BPairSensorPacket.encodeReq(sensorId, false);
        return executeWriteCommand(value, Packet.Type.BPairSensorPacket).success();

    }

    @Override
    public boolean sendGetAllSensorStatus() {
        L.i("sendGetAllSensorStatus");
        final byte[] value = BSensorStatusPacket.encodeReq();
        return executeWriteCommand(value, Packet.Type.BSensorStatusPacket).success();
    }

    @Override
    public boolean sendGetSensorManagerStatus() {
        L.i("sendGetSensorManagerStatus");
        final byte value = BSensorManagerStatusPacket.encodeReq();
        return executeWriteCommand(value, Packet.Type.BSensorManagerStatusPacket).success();
    }

    @Override
    public boolean sendStartDiscovery() {
        L.i("sendStartDiscovery");
        final byte value = BStartDiscoveryPacket.encodeReq();
        return executeWriteCommand(value, Packet.Type.BStartDiscoveryPacket).success();
    }

    @Override
    public boolean sendStopDiscovery() {
        L.i("sendStopDiscovery");
        synchronized (ML) {
            // The cache is cleared as soon as stopping is requested, even if the write then fails;
            // the stop response clears it again.
            ML.sensors.clear();
        }
        final byte value = BStopDiscoveryPacket.encodeReq();
        return executeWriteCommand(value, Packet.Type.BStopDiscoveryPacket).success();
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {

            case BStartDiscoveryPacket:
                final BStartDiscoveryPacket.Rsp startRsp = (BStartDiscoveryPacket.Rsp) packet;
                notifyStartDiscoveryRsp(startRsp.getResult());
                break;

            case BStopDiscoveryPacket:
                synchronized (ML) {
                    ML.sensors.clear();
                }
                notifyStopDiscoveryRsp();
                break;

            case BSensorStatusPacket:
                final BSensorStatusPacket.RspPart statusRspPart = (BSensorStatusPacket.RspPart) packet;

                final Integer blobId = statusRspPart.getBlobId();

                // A part without a blob id cannot be grouped with its siblings, so it is logged
                // and dropped.
                if (blobId != null) {
                    synchronized (ML) {
                        // A receiver is created on the first part of each blob, so parts of
                        // different blobs may interleave and each one reassembles on its own.
                        SensorStatusReceiver blobReceiver = ML.sensorReceivers.get(blobId);
                        if (blobReceiver == null) {
                            blobReceiver = new SensorStatusReceiver(blobId);
                            ML.sensorReceivers.put(blobId, blobReceiver);
                        }
                        blobReceiver.addPacket(statusRspPart);
                    }
                } else {
                    L.e("processPacket", statusRspPart, "getBlobId returned null");
                }

                break;

            case BPairSensorPacket:
                final BPairSensorPacket.Rsp pairRsp = (BPairSensorPacket.Rsp) packet;
                notifyPairForgetRsp(pairRsp.getSensorId(),
                        pairRsp.isPair(),
                        pairRsp.getResult());
                break;

            case BSensorManagerStatusPacket:
                final BSensorManagerStatusPacket.Rsp managerStatusRsp = (BSensorManagerStatusPacket.Rsp) packet;
                synchronized (ML) {
                    // The response object itself is cached as the current manager status, then
                    // passed to listeners.
                    ML.status = managerStatusRsp;
                }
                notifySensorManagerStatus(managerStatusRsp);
                break;

            // Other packet types are ignored.
            default:
        }
    }

    private void notifySensorStatus(final BSensorStatus sensorStatus) {
        L.v("notifySensorStatus", sensorStatus);
        if (mListeners.isEmpty())
            return;

        // The status is captured in the Runnable, and listeners see it later on mCallbackHandler's
        // thread.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorStatus(sensorStatus);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifyStartDiscoveryRsp(final DiscoveryResult result) {
        L.v("notifyStartDiscoveryRsp", result);
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStartDiscoveryRsp(result);
                }
            }
        });
    }

    private void notifyPairForgetRsp(final int sensorId,
                                     final boolean pair,
                                     final BPairResult result) {
        L.v("notifyPairForgetRsp", sensorId, pair);
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    // One response type serves both operations; pair selects which callback each
                    // listener gets.
                    if (pair)
                        listener.onPairSensorRsp(sensorId, result);
                    else
                        listener.onForgetSensorRsp(sensorId, result);
                }
            }
        });
    }

    private void notifySensorManagerStatus(final BSensorManagerStatus status) {
        L.v("notifySensorManagerStatus", status);
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorManagerStatus(status);
                }
            }
        });
    }

    private void notifyStopDiscoveryRsp() {
        L.v("notifyStopDiscoveryRsp");
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStopDiscoveryRsp();
                }
            }
        });
    }

    /**
     * Reassembles the parts of one status blob. Every outcome (decoded, undecodable or out of
     * sequence) ends in done, so a later part with the same blob id starts a fresh receiver.
     */
    private class SensorStatusReceiver extends BlobReceiver {
        private final Logger L = new Logger("BSensorHelper-SensorStatusReceiver");

        private final int blobId;

        public SensorStatusReceiver(int blobId) {
            this.blobId = blobId;
        }

        /* (non-Javadoc)
         * @see com.ralrevio.connector.packets.bolt.blob.BlobReceiver#L()
         */
        @Override
        protected Logger L() {
            return L;
        }

        /* (non-Javadoc)
         * @see com.ralrevio.connector.packets.bolt.blob.BlobReceiver#onBlob(com.ralrevio.connector.packets.bolt.blob.IBlob)
         */
        @Override
        protected void onBlob(IBlob blob) {
            final BSensorStatusPacket.Rsp rsp = BSensorStatusPacket.decodeRsp(blob);
            if (rsp != null) {
                synchronized (ML) {
                    // The decoded status replaces any earlier one for the same sensor id.
                    ML.sensors.put(rsp.getSensorId(), rsp);
                }
                notifySensorStatus(rsp);
            } else {
                L.e("onBlob decodeRsp FAILED");
            }
            done();
        }

        /* (non-Javadoc)
         * @see com.ralrevio.connector.packets.bolt.blob.BlobReceiver#onBlobDecodeFailed()
         */
        @Override
        protected void onBlobDecodeFailed() {
            L.e("onBlobDecodeFailed");
            done();
        }

        /* (non-Javadoc)
         * @see com.ralrevio.connector.packets.bolt.blob.BlobReceiver#onOutOfSequence(com.ralrevio.connector.packets.bolt.blob.IBlobPacket, int)
         */
        @Override
        protected void onOutOfSequence(IBlobPacket blobPacket, int nextExpectedPacketSeq) {
            L.e("onOutOfSequence");
            done();
        }

        void done() {
            // Removal is by blob id under ML, the same lock that processPacket holds when it looks
            // receivers up.
            synchronized (ML) {
                ML.sensorReceivers.remove(blobId);
            }
        }
    }
}
