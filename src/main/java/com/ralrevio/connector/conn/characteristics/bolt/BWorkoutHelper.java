/*
 * Tracks workout state for a connected device through a control point. The send methods encode
 * requests for status, summary data, sample transfer start and stop, and workout deletions, and
 * write them as commands. processPacket handles the device's packets: it caches status and summary
 * values, starts and ends sample transfers, and relays every result to registered listeners. A
 * sample transfer has state: an OK start response installs a TransferHelper, sample packets are
 * fed to it, and a stop response, an out-of-sequence packet or a failed group decode removes it.
 * Status, the summary cache and the active transfer share one object whose monitor guards them.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.workout.BStartTransferPacket;
import com.ralrevio.connector.packets.bolt.workout.BStopTransferPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDataPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDeletionsCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStatusPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutTransferCodec;
import com.ralrevio.connector.util.Features;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BWorkoutHelper extends ControlPointHelper implements BoltWorkout {

    private static final Logger L = new Logger("BWorkoutHelper");

    /**
     * Reassembles the sample packets of one workout into blobs through BlobReceiver and decodes
     * each blob into samples. It is an inner class so that on failure it can send the stop
     * request, notify listeners and clear ML.transfer.
     */
    private class TransferHelper extends BlobReceiver {

        final int workoutId;
        final int samplePeriodSec;
        final boolean compressed;
        /**
         * The last sample delivered to listeners. It is passed to the decoder as the reference for
         * the next sample group, so it must move forward in delivery order.
         */
        BWorkoutTransferCodec.BWorkoutSampleImplem prevSample;

        public TransferHelper(int workoutId, long startMs, int samplePeriodSec, boolean compressed) {
            this.workoutId = workoutId;
            // The seed sits one sampling period before the transfer start. For example, startMs
            // 60000 with a 5 s period gives a seed at 55000.
            this.prevSample = new BWorkoutTransferCodec.BWorkoutSampleImplem(startMs - samplePeriodSec * 1000);
            this.samplePeriodSec = samplePeriodSec;
            this.compressed = compressed;
        }

        @Override
        protected void onBlob(IBlob blob) {
            // A null result means the group could not be decoded. A non-null result is delivered
            // in order.
            final Array<BWorkoutTransferCodec.BWorkoutSampleImplem> samples = BWorkoutTransferCodec.decodeSampleGroup(
                    blob, prevSample, samplePeriodSec, compressed);

            // On a decode failure the device is asked to stop, listeners get DECODING_ERROR, and
            // the helper is dropped. Any later sample packets are then only logged as unexpected
            // in processPacket.
            if (samples == null) {
                L.e("onSmallBlob samples decoding error");
                sendStopTransferWorkoutSamples(workoutId);
                notifyStopTransferRsp(workoutId, BStopTransferResult.DECODING_ERROR);
                ML.transfer = null;
            } else {
                for (BWorkoutTransferCodec.BWorkoutSampleImplem sample : samples) {
                    notifyWorkoutSample(workoutId, sample);
                    // Moving prevSample after each sample leaves the last sample of this blob as
                    // the reference for the next blob.
                    prevSample = sample;
                }
            }
        }

        @Override
        protected Logger L() {
            return L;
        }

        @Override
        protected void onOutOfSequence(IBlobPacket smallBlobPacket, int requestId) {
            L.e("onOutOfSequence");
            sendStopTransferWorkoutSamples(workoutId);
            notifyStopTransferRsp(workoutId, BStopTransferResult.OUT_OF_SEQUENCE);
            ML.transfer = null;
        }

        @Override
        protected void onBlobDecodeFailed() {
            sendStopTransferWorkoutSamples(workoutId);
            notifyStopTransferRsp(workoutId, BStopTransferResult.DECODING_ERROR);
        }
    }

    /**
     * Holds all shared mutable state. Each field is read and written only inside synchronized (ML)
     * blocks in the outer class.
     */
    private static class MustLock {
        BWorkoutStatus status;
        /**
         * Filled from BWorkoutDataPacket responses. A later response with an equal key overwrites
         * the earlier value.
         */
        final Map<SummaryDataKey, Double> summaryData = new HashMap<>();
        /**
         * Non-null only between an OK start response and the end of the transfer.
         * getTransferringWorkoutId derives its answer from this field.
         */
        TransferHelper transfer;
    }

    private final BWorkoutHelper.MustLock ML = new BWorkoutHelper.MustLock();

    /**
     * A copy-on-write set, so listeners can be added or removed while a notification loop runs.
     * Each loop walks a snapshot.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public BWorkoutHelper(Observer observer, BTLECharacteristic.Type cpType) {
        super(observer, cpType);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Reads the cache only and sends nothing. It returns null until a matching data response has
     * been processed. Call sendGetWorkoutData first to fill the cache.
     */
    @Override
    public Double getWorkoutData(int workoutId, int stdDataTypeCode, int stdAvgCode, Integer lap, Integer interval) {
        final SummaryDataKey key = new SummaryDataKey(workoutId, stdDataTypeCode, stdAvgCode, lap, interval);
        synchronized (ML) {
            return ML.summaryData.get(key);
        }
    }

    @Override
    public BoltWorkout.BWorkoutStatus getWorkoutStatus() {
        synchronized (ML) {
            return ML.status;
        }
    }

    /**
     * Returns -1 when no transfer is active.
     */
    @Override
    public int getTransferringWorkoutId() {
        synchronized (ML) {
            if (ML.transfer != null) {
                return ML.transfer.workoutId;
            } else {
                return -1;
            }
        }
    }

    @Override
    public boolean sendDeletedWorkouts(int requestId, int[] deletedWorkoutIds) {
        L.i("sendDeletedWorkouts", requestId, Arrays.toString(deletedWorkoutIds));

        // The deletion list is split into as many parts as the device's maximum packet size
        // requires.
        final Array<byte[]> packets = BWorkoutDeletionsCodec.encodeReqParts(requestId, deletedWorkoutIds, getCpObserver()
                .getMaxPacketSize());

        // With no parts to write, the loop never runs and the method returns true.
        boolean success = true;

        for (int i = 0; i < packets.size(); i++) {
            final byte[] packet = packets.get(i);
            // Each part gets its own command id, requestId * 100 + part index; request 7 split
            // into 3 parts uses 700, 701 and 702. The &= keeps writing later parts after a failed
            // write. The result is true only if every write succeeded.
            success &= executeWriteCommand(packet, Packet.Type.BWorkoutDeletionsReqPart, requestId * 100 + i).success();
        }

        return success;
    }

    @Override
    public boolean sendGetWorkoutData(int workoutId, int stdDataTypeCode, int stdAvgCode, Integer lap, Integer interval) {
        L.i("sendGetWorkoutData", workoutId, stdDataTypeCode, stdAvgCode, lap, interval);
        final byte[] packet = BWorkoutDataPacket.encodeReq(workoutId, stdDataTypeCode, stdAvgCode, lap, interval);
        // The command id packs the request fields. Workout 3, data type 5 and average code 2 give
        // 3 * 1000 + 5 * 20 + 2 = 3102.
        return executeWriteCommand(packet, Packet.Type.BWorkoutDataPacket, workoutId * 1000 + stdDataTypeCode * 20
                + stdAvgCode).success();
    }

    @Override
    public boolean sendGetWorkoutStatus() {
        L.i("sendGetWorkoutStatus");
        // The command id only tells requests apart. This method returns true if the write
        // succeeded; the status itself arrives later through processPacket.
        final byte[] packet = BWorkoutStatusPacket.encodeReq();
        return executeWriteCommand(packet, Packet.Type.BWorkoutStatusPacket).success();
    }

    @Override
    public boolean sendStartTransferWorkoutSamples(int workoutId, long startMs) {
        L.i("sendStartTransferWorkoutSamples", workoutId, startMs);
        final byte[] packet = BStartTransferPacket.encodeReq(workoutId, startMs);
        // Only writes the request. The TransferHelper is created when the device's OK response
        // arrives in processPacket, not here.
        return executeWriteCommand(packet, Packet.Type.BStartTransferPacket, workoutId).success();
    }

    @Override
    public boolean sendStopTransferWorkoutSamples(int workoutId) {
        L.i("sendStopTransferWorkoutSamples", workoutId);
        final byte[] packet = BStopTransferPacket.encodeReq(workoutId);
        // Does not clear ML.transfer itself. The stop response does that in processPacket.
        return executeWriteCommand(packet, Packet.Type.BStopTransferPacket, workoutId).success();
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Each notify method logs and then calls every listener in the current snapshot on the
     * caller's thread.
     */
    private void notifyStartTransferRsp(int workoutId, long startMs, BStartTransferResult result) {
        L.v("notifyStartTransferRsp", workoutId, startMs, result);
        for (Listener l : mListeners) {
            l.onStartTransferRsp(workoutId, startMs, result);
        }
    }

    private void notifyStopTransferRsp(int workoutId, BStopTransferResult result) {
        L.v("notifyStopTransferRsp", workoutId, result);
        for (Listener l : mListeners) {
            l.onStopTransferRsp(workoutId, result);
        }
    }

    private void notifyWorkoutSample(int workoutId, BWorkoutSample sample) {
        L.v("notifyWorkoutSample", workoutId, workoutId, sample);
        for (Listener l : mListeners) {
            l.onWorkoutSample(workoutId, sample);
        }
    }

    private void notifyWorkoutStatus(BWorkoutStatus status) {
        L.v("notifyWorkoutStatus", status);
        for (Listener l : mListeners) {
            l.onWorkoutStatus(status);
        }
    }

    private void notifyWorkoutSummaryData(int workoutId, int stdDataTypeCode, int stdAvgCode, Integer lap,
            Integer interval, Double value) {
        L.v("notifyWorkoutSummaryData", workoutId, stdDataTypeCode, stdAvgCode, value);
        for (Listener l : mListeners) {
            l.onWorkoutSummaryData(workoutId, stdDataTypeCode, stdAvgCode, lap, interval, value);
        }
    }

    private void notifyWorkoutDeletionsRsp(int requestId, int deletedCount) {
        L.v("notifyWorkoutDeletionsRsp", requestId, deletedCount);
        for (Listener l : mListeners) {
            l.onWorkoutDeletionsRsp(requestId, deletedCount);
        }
    }

    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();
        if (Features.isEnabled(Features.Type.DEVICE_BOLT)) {
            registerCapability(Capability.CapabilityType.BoltWorkout);
        } else {
            L.e("onDeviceConnected Feature DEVICE_BOLT not enabled");
        }
        sendGetWorkoutStatus();
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case BWorkoutStatusPacket: {
                final BWorkoutStatusPacket.Rsp statusRsp = (BWorkoutStatusPacket.Rsp) packet;
                // The listener call happens inside the lock, so listeners run while holding ML.
                // Calling back into the getters from a listener works because Java monitors are
                // reentrant.
                synchronized (ML) {
                    ML.status = new BWorkoutStatusImplem(statusRsp);
                    notifyWorkoutStatus(ML.status);
                }
                break;
            }
            case BWorkoutDataPacket: {
                final BWorkoutDataPacket.Rsp dataRsp = (BWorkoutDataPacket.Rsp) packet;
                final int workoutId = dataRsp.getWorkoutId();
                final int stdDataTypeCode = dataRsp.getStdDataTypeCode();
                final int stdAvgCode = dataRsp.getStdAvgCode();
                final Integer lap = dataRsp.getLapIndex();
                final Integer interval = dataRsp.getIntervalIndex();
                final Double value = dataRsp.getValue();
                final SummaryDataKey key = new SummaryDataKey(workoutId, stdDataTypeCode, stdAvgCode, lap, interval);
                // The cache is updated before listeners are told, so a listener that calls
                // getWorkoutData for the same key sees the new value.
                synchronized (ML) {
                    ML.summaryData.put(key, value);
                    notifyWorkoutSummaryData(workoutId, stdDataTypeCode, stdAvgCode, lap, interval, value);
                }
                break;
            }
            case BStartTransferPacket: {
                final BStartTransferPacket.Rsp transferRsp = (BStartTransferPacket.Rsp) packet;
                final int workoutId = transferRsp.getWorkoutId();
                final long startMs = transferRsp.getRelTimeMs();
                final int samplingPeriodSec = transferRsp.getSamplingPeriodSec();
                final BStartTransferResult result = transferRsp.getResult();
                // Only an OK result creates a helper. An OK start while another transfer is active
                // replaces the earlier helper and its prevSample. Listeners are notified of every
                // result.
                if (result == BStartTransferResult.OK) {
                    synchronized (ML) {
                        L.i("processPacket creating TransferHelper", workoutId);
                        ML.transfer = new TransferHelper(workoutId, startMs, samplingPeriodSec, transferRsp.isCompressed());
                    }
                }
                notifyStartTransferRsp(workoutId, startMs, result);
                break;
            }
            case BStopTransferPacket: {
                final BStopTransferPacket.Rsp stopRsp = (BStopTransferPacket.Rsp) packet;
                final int workoutId = stopRsp.getWorkoutId();
                // The helper is cleared on any stop response, whatever its result and without
                // checking that its workoutId matches the active transfer.
                synchronized (ML) {
                    L.i("processPacket deleting TransferHelper");
                    ML.transfer = null;
                }
                notifyStopTransferRsp(workoutId, stopRsp.getResult());
                break;
            }
            case BWorkoutDeletionsReqPart: {
                final BWorkoutDeletionsCodec.BWorkoutDeletionsReqPart part = (BWorkoutDeletionsCodec.BWorkoutDeletionsReqPart) packet;
                // Deletion lists sent by the device arrive in parts, and mDeletionsReceiver
                // assembles them into one blob.
                mDeletionsReceiver.addPacket(part);
                break;
            }
            case BWorkoutDeletionsRsp: {
                final BWorkoutDeletionsCodec.BWorkoutDeletionsRsp rsp = (BWorkoutDeletionsCodec.BWorkoutDeletionsRsp) packet;
                // Reports how many workouts the device deleted for an earlier sendDeletedWorkouts
                // request, matched by the request id from the blob response.
                notifyWorkoutDeletionsRsp(rsp.getStdBlobRsp().getRequestId(),rsp.getDeletedWorkoutCount());
                break;
            }
            case BWorkoutSamplePacket: {
                final BWorkoutTransferCodec.BWorkoutSamplePacket samplePacket = (BWorkoutTransferCodec.BWorkoutSamplePacket) packet;
                // Sample packets are added under the lock, so they cannot race with the start or
                // stop cases replacing or clearing the helper. Packets arriving with no active
                // transfer are only logged.
                synchronized (ML) {
                    if (ML.transfer != null) {
                        ML.transfer.addPacket(samplePacket);
                    } else {
                        L.e("processPacket samples unexpected BWorkoutSamplePacket", samplePacket);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Collects the parts of a device-initiated deletion list between the SEND_DELETIONS and
     * SEND_DELETIONS_LAST opcodes. It is initialised with the other fields at construction, so it
     * is ready before any packet is processed.
     */
    private final StdBlobReceiver mDeletionsReceiver = new StdBlobReceiver(BWorkoutPacket.OpCode.SEND_DELETIONS
            .getCode(), BWorkoutPacket.OpCode.SEND_DELETIONS_LAST.getCode(), null) {
        @Override
        protected Logger L() {
            return L;
        }

        @Override
        protected StdBlobResult onBlob(IBlob blob) {
            // The returned StdBlobResult reports either DECODING_ERROR or SUCCESS for the whole
            // blob. Listeners receive the decoded ids only on success.
            final BWorkoutDeletionsCodec.BWorkoutDeletionsReq req = BWorkoutDeletionsCodec.decodeReq(blob.getData());
            if (req == null) {
                L.e("onBlob BWorkoutDeletionsCodec.decodeReq FAILED");
                return new StdBlobResult(StdBlobResultCode.DECODING_ERROR);
            } else {
                L.v("onBlob", req);
                for (BoltWorkout.Listener l : mListeners) {
                    l.onDeletedWorkouts(req.deletedWorkoutIds);
                }
                return new StdBlobResult(StdBlobResultCode.SUCCESS);
            }
        }
    };

    /**
     * Value key for the summary cache. Two keys are equal when all five fields match. Lap and
     * interval may be null, and a null index equals only another null index.
     */
    private static class SummaryDataKey {
        final int workoutId;
        final int stdDataTypeCode;
        final int stdAvgCode;
        final Integer lapIndex;
        final Integer intervalIndex;

        SummaryDataKey(int workoutId, int stdDataTypeCode, int stdAvgCode, Integer lapIndex, Integer intervalIndex) {
            this.workoutId = workoutId;
            this.stdDataTypeCode = stdDataTypeCode;
            this.stdAvgCode = stdAvgCode;
            this.lapIndex = lapIndex;
            this.intervalIndex = intervalIndex;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SummaryDataKey other = (SummaryDataKey) obj;
            if (intervalIndex == null) {
                if (other.intervalIndex != null)
                    return false;
            } else if (!intervalIndex.equals(other.intervalIndex))
                return false;
            if (lapIndex == null) {
                if (other.lapIndex != null)
                    return false;
            } else if (!lapIndex.equals(other.lapIndex))
                return false;
            if (stdAvgCode != other.stdAvgCode)
                return false;
            if (stdDataTypeCode != other.stdDataTypeCode)
                return false;
            if (workoutId != other.workoutId)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int hash = 1;
            // Mixes the same fields that equals compares, with a null index contributing 0. So
            // keys that are equal always get the same hash, as HashMap requires.
            hash = prime * hash + ((intervalIndex == null) ? 0 : intervalIndex.hashCode());
            hash = prime * hash + ((lapIndex == null) ? 0 : lapIndex.hashCode());
            hash = prime * hash + stdAvgCode;
            hash = prime * hash + stdDataTypeCode;
            hash = prime * hash + workoutId;
            return hash;
        }
    }

    /**
     * Exposes a status response through the BWorkoutStatus interface by delegating each getter to
     * the stored packet. No values are copied.
     */
    private static class BWorkoutStatusImplem implements BWorkoutStatus {

        private final BWorkoutStatusPacket.Rsp statusPacket;

        public BWorkoutStatusImplem(BWorkoutStatusPacket.Rsp statusPacket) {
            this.statusPacket = statusPacket;
        }

        @Override
        public int getLatestWorkoutId() {
            return statusPacket.getLatestWorkoutId();
        }

        @Override
        public BWorkoutState getWorkoutState() {
            return statusPacket.getWorkoutState();
        }

        @Override
        public String toString() {
            return statusPacket.toString();
        }
    }
}
