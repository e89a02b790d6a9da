/*
 * Tracks one file transfer at a time from the device, driven only by responses passed to
 * processPacket. A start response with an OK result creates a TransferHelper at the reported
 * offset. Later data packets are fed to it. Each reassembled blob is gunzipped and handed to
 * listeners together with the running offset. A stop response, a decompression error or an
 * out-of-order packet ends the transfer. The current transfer sits in ML and is read and written
 * under its monitor, while listeners sit in a copy-on-write set.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltFit;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitDataCodec;
import com.ralrevio.connector.packets.bolt.fit.BStartFitTransferPacket;
import com.ralrevio.connector.packets.bolt.fit.BStopFitTransferPacket;
import com.ralrevio.connector.util.Features;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class BFitHelper extends ControlPointHelper implements BoltFit {

    private static final Logger L = new Logger("BFitHelper");

    /**
     * Its monitor guards ML.transfer, so processPacket and getTransferringWorkoutId never see a
     * half-replaced transfer.
     */
    private final MustLock ML = new MustLock();

    /**
     * A copy-on-write set lets the notify loops iterate while other threads add or remove
     * listeners, without throwing ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public BFitHelper(Observer parent, BTLECharacteristic.Type type) {
        super(parent, type);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public int getTransferringWorkoutId() {
        synchronized (ML) {
            // -1 means no transfer is in progress.
            return ML.transfer != null ? ML.transfer.workoutId : -1;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case BStartFitTransferPacket:
                final BStartFitTransferPacket.Rsp rspStart = (BStartFitTransferPacket.Rsp) packet;

                final int workoutId = rspStart.getWorkoutId();
                final long fileOffset = rspStart.getFileOffset();
                final long fileSize = rspStart.getFileSize();
                final BStartFitTransferResult startRsp = rspStart.getResult();

                // Only an OK result creates a helper, and it replaces any earlier one, so blob
                // sequencing restarts at the device's offset; non-OK results still reach listeners
                // below.
                if (startRsp == BStartFitTransferResult.OK) {
                    synchronized (ML) {
                        L.i("processPacket creating TransferHelper", workoutId);
                        ML.transfer = new TransferHelper(workoutId, fileOffset);
                    }
                }

                notifyStartFitTransferRsp(workoutId, fileOffset, startRsp, fileSize);

                break;

            case BStopFitTransferPacket:
                final BStopFitTransferPacket.Rsp rspStop = (BStopFitTransferPacket.Rsp) packet;

                final int workoutIdToBeDeleted = rspStop.getWorkoutId();
                final BStopFitTransferResult stopRsp = rspStop.getResult();

                // The transfer is dropped for every stop response, whatever its workout id or
                // result.
                synchronized (ML) {
                    L.i("processPacket deleting TransferHelper");
                    ML.transfer = null;
                }

                notifyStopFitTransferRsp(workoutIdToBeDeleted, stopRsp);

                break;

            case BFitDataPacket:
                final BFitDataCodec.BFitDataPacket data = (BFitDataCodec.BFitDataPacket) packet;

                synchronized (ML) {
                    // Data arriving with no active transfer, such as before an OK start or after a
                    // stop, is logged and discarded.
                    if (ML.transfer != null) {
                        ML.transfer.addPacket(data);
                    } else {
                        L.e("processPacket samples unexpected BFitDataPacket", data);
                    }
                }

                break;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendStartFitTransfer(int workoutId, long fileOffset) {
        L.i("sendStartFitTransfer", workoutId, fileOffset);
        final byte[] value = BStartFitTransferPacket.encodeReq(workoutId, fileOffset);
        // True means only that the write was issued; the device's answer comes back later through
        // processPacket as a start response.
        return executeWriteCommand(value, Packet.Type.BStartFitTransferPacket, workoutId).success();
    }

    @Override
    public boolean sendStopFitTransfer(int workoutId) {
        L.i("sendStopFitTransfer", workoutId);
        final byte[] value = BStopFitTransferPacket.encodeReq(workoutId);
        return executeWriteCommand(value, Packet.Type.BStopFitTransferPacket, workoutId).success();
    }

    /* (non-Javadoc)
     * @see com.ralrevio.connector.conn.characteristics.ControlPointHelper#clearListeners()
     */
    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();
        if (Features.isEnabled(Features.Type.DEVICE_BOLT)) {
            registerCapability(Capability.CapabilityType.BoltFit);
        } else {
            L.e("onDeviceConnected Feature DEVICE_BOLT not enabled");
        }
    }

    private void notifyFitData(int workoutId, long fileOffset, byte[] data) {
        // Listeners are called directly on the thread that runs this method, not posted to a
        // handler.
        L.v("notifyFitData", workoutId, data);
        if (mListeners.isEmpty())
            return;

        for (Listener listener : mListeners) {
            listener.onFitData(workoutId, fileOffset, data);
        }
    }

    private void notifyStartFitTransferRsp(int workoutId, long fileOffset, BStartFitTransferResult result, long fileSize) {
        L.v("notifyStartTransferRsp", workoutId, fileOffset, result, fileSize);
        if (mListeners.isEmpty())
            return;

        for (Listener listener : mListeners) {
            listener.onStartFitTransferRsp(workoutId, fileOffset, result, fileSize);
        }
    }

    private void notifyStopFitTransferRsp(int workoutId, BStopFitTransferResult result) {
        L.v("notifyStopFitTransferRsp", workoutId, result);
        if (mListeners.isEmpty())
            return;

        for (Listener listener : mListeners) {
            listener.onStopFitTransferRsp(workoutId, result);
        }
    }

    /**
     * Reassembles data packets into blobs for a single workout and keeps the file offset that is
     * reported with each blob.
     */
    private class TransferHelper extends BlobReceiver {

        final int workoutId;
        long fileOffset;

        public TransferHelper(int workoutId, long fileOffset) {
            this.workoutId = workoutId;
            this.fileOffset = fileOffset;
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
            byte[] data = blob.getData();

            // The offset advances by the compressed size, before decompression: from 1000, a
            // 300-byte blob gives 1300, and listeners get 1300 with the decompressed bytes.
            fileOffset += data.length;

            try {
                final int compressedBytes = data.length;
                data = GZipHelper.decompress(data);
                final int decompressedBytes = data.length;
                // Compressed size as a share of decompressed size: 300 bytes compressed into 1200
                // decompressed gives 25.
                final int percent = 100 * compressedBytes / decompressedBytes;
                L.v("onBlob received", compressedBytes, ">", decompressedBytes, "bytes", percent + "% compression");
            } catch (IOException e) {
                // When decompression fails, the device is told to stop, listeners get
                // DECODING_ERROR, and the helper is dropped so that later data packets are
                // discarded.
                e.printStackTrace();
                L.e("onBlob GZipHelper.decompress() FAILED");
                sendStopFitTransfer(workoutId);
                notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.DECODING_ERROR);
                ML.transfer = null;
                return;
            }

            notifyFitData(workoutId, fileOffset, data);
        }

        /* (non-Javadoc)
         * @see com.ralrevio.connector.packets.bolt.blob.BlobReceiver#onBlobDecodeFailed()
         */
        @Override
        protected void onBlobDecodeFailed() {
            sendStopFitTransfer(workoutId);
            notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.DECODING_ERROR);
        }

        /* (non-Javadoc)
         * @see com.ralrevio.connector.packets.bolt.blob.BlobReceiver#onOutOfSequence(com.ralrevio.connector.packets.bolt.blob.IBlobPacket, int)
         */
        @Override
        protected void onOutOfSequence(IBlobPacket blobPacket, int nextExpectedPacketSeq) {
            // Stops the transfer, reports OUT_OF_SEQUENCE and drops the helper, so the rest of the
            // stream is discarded.
            L.e("onOutOfSequence");
            sendStopFitTransfer(workoutId);
            notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.OUT_OF_SEQUENCE);
            ML.transfer = null;
        }
    }

    /**
     * Exists only as a lock object: its monitor guards transfer.
     */
    private static class MustLock {
        TransferHelper transfer;
    }
}
