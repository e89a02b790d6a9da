/*
 * Converts workout samples to and from the data carried by SAMPLE_PART and SAMPLE_LAST_PART blob
 * packets. To encode, each sample becomes a count byte followed by pairs of type code and scaled
 * value; the block is optionally GZip-compressed, then split into packets by BlobUtils. To decode,
 * the blob data is optionally decompressed and read sample by sample. Each decoded sample starts
 * as a copy of the previous one's values, so a type that an entry omits keeps its last value.
 * decodeType and encodeType must stay exact mirrors, otherwise the byte stream desynchronizes.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.Blob;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

import java.util.EnumMap;
import java.util.Map;

public class BWorkoutTransferCodec {

    private static final Logger L = new Logger("BWorkoutSamplePacket");

    /**
     * Full-scale bounds for the fixed-point fields: raw 0 maps to the minimum (or 0), and raw 0xFF
     * or 0xFFFF maps to the maximum. Changing one breaks compatibility with data already encoded.
     * The rates are per second, so 4.25 equals 255 per minute.
     */
    private static final float HEMOGLOBIN_CONCENTRATION_MAX_G_PER_DECILITER = 40.0f;
    private static final float SPD_MAX_MPS = 55.6f;
    private static final float HR_MAX_BPS = 4.25f;
    private static final float CAD_MAX_RPS = 4.25f;
    private static final float PWR_MAX_WATTS = 3000.0f;
    private static final float ELEV_MIN_M = -1000.0f;
    private static final float ELEV_MAX_M = 9000.0f;
    private static final float TEMP_MIN_DEGC = -60.0f;
    private static final float TEMP_MAX_DEGC = 60.0f;
    private static final float GRADE_MIN_DEG = -45.0f;
    private static final float GRADE_MAX_DEG = 45.0f;
    private static final float MAX_PERCENT = 100.0f;

    /**
     * Holds at most one value per data type. The EnumMap iterates in enum declaration order, so
     * encodeSampleGroup writes types in that order, and getValues hands out the live map rather
     * than a copy.
     */
    public static class BWorkoutSampleImplem implements BoltWorkout.BWorkoutSample {
        private final long relTimeMs;
        private final EnumMap<BoltWorkout.BWorkoutDataType, Float> values = new EnumMap<BoltWorkout.BWorkoutDataType, Float>(
                BoltWorkout.BWorkoutDataType.class);

        public BWorkoutSampleImplem(long relTimeMs) {
            this.relTimeMs = relTimeMs;
        }

        @Override
        public long getRelTimeMs() {
            return relTimeMs;
        }

        @Override
        public Map<BoltWorkout.BWorkoutDataType, Float> getValues() {
            return values;
        }

        public void putValue(BoltWorkout.BWorkoutDataType type, float value) {
            values.put(type, value);
        }

        public int size() {
            return values.size();
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.Rsp [relTimeMs=" + relTimeMs + ", values=" + values.size() + "]";
        }
    }

    /**
     * lastSample is a required seed: its time and values form the baseline for the first decoded
     * sample, and it is not itself part of the result. The compression flag must match the one
     * used to encode, because nothing in the data records it. Any exception, including a failed
     * decompression, discards the whole group and returns null.
     */
    public static Array<BWorkoutSampleImplem> decodeSampleGroup(IBlob sampleBlob, BWorkoutSampleImplem lastSample,
            int sampleRelTimeIntervalS, boolean groupIsCompressed) {
        if (lastSample == null)
            throw new AssertionError();

        try {
            Array<BWorkoutSampleImplem> samples = new Array<BWorkoutSampleImplem>();

            final byte[] groupData = sampleBlob.getData();

            Decoder dataDecoder = null;

            if (groupIsCompressed) {
                byte[] decompressed = GZipHelper.decompress(groupData);
                L.i("decodeSampleGroup data is compressed, decompressing", groupData.length, ">", decompressed.length);
                dataDecoder = new Decoder(decompressed);
            } else {
                dataDecoder = new Decoder(groupData);
            }

            // Each pass reads one complete sample, so the data must end exactly on a sample
            // boundary.
            while (dataDecoder.remaining() > 0) {

                //
                // Create sample
                //

                final long absTimeMs = lastSample.getRelTimeMs() + sampleRelTimeIntervalS * 1000;

                // Times are rebuilt from the seed and never read from the data. For example, a
                // seed at 10000 ms with a 5 s interval gives 15000, 20000 and so on.
                final BWorkoutSampleImplem decodedSample = new BWorkoutSampleImplem(absTimeMs);
                // Carries values forward, so an entry that lists only a changed type still yields
                // a full sample.
                decodedSample.values.putAll(lastSample.values); // using previous values

                // A count of zero produces a copy of the previous sample at the next time step.
                final int numTypes = dataDecoder.uint8();

                for (int i = 0; i < numTypes; i++) {
                    final int typeCode = dataDecoder.uint8();
                    final BoltWorkout.BWorkoutDataType type = BoltWorkout.BWorkoutDataType.fromCode(typeCode);

                    if (type != null) {
                        final float value = BWorkoutTransferCodec.decodeType(dataDecoder, type);

                        decodedSample.values.put(type, value);
                    } else {
                        // An unknown type is skipped by its byte width, which keeps the decoder
                        // aligned for the entries that follow.
                        int numBytes = BoltWorkout.BWorkoutDataType.getNumBytes(typeCode);
                        dataDecoder.bytes(numBytes);
                        L.w("decodeRsp invalid typeCode", typeCode, "ignoring", numBytes, "bytes");
                    }
                }

                samples.add(decodedSample);

                // Next sample
                lastSample = decodedSample;
            }

            return samples;
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Wraps a decoded blob part so it can travel as a BWorkoutPacket, and forwards every blob
     * accessor to that part.
     */
    public static class BWorkoutSamplePacket extends BWorkoutPacket implements IBlobPacket {
        private final IBlobPacket blobPart;

        public BWorkoutSamplePacket(IBlobPacket blobPart) {
            super(Packet.Type.BWorkoutSamplePacket);
            this.blobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return blobPart.getBlobId();
        }

        @Override
        public byte[] getData() {
            return blobPart.getData();
        }

        @Override
        public int getSequence() {
            return blobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPart.isLast();
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.RspPart [" + blobPart + "]";
        }

    }

    /**
     * The opcode is already consumed by create, and isLast records which of the two sample opcodes
     * it was. A null from BlobUtils is passed on as null.
     */
    public static BWorkoutSamplePacket decodeWorkoutSamplePacket(Decoder decoder, boolean isLast) {
        IBlobPacket decodedSamplePart = BlobUtils.decodePacketFromRaw(decoder, false, isLast);
        if (decodedSamplePart != null)
            return new BWorkoutSamplePacket(decodedSamplePart);
        else
            return null;
    }

    /**
     * Writes no timestamps, because the receiver rebuilds them from its seed and interval. Both
     * sample opcodes and chunkSize go to BlobUtils, which splits the block into packet byte
     * arrays.
     */
    public static Array<byte[]> encodeSampleGroup(Array<BWorkoutSampleImplem> samples, int blobId, boolean compress,
            int chunkSize) {

        // Build the group data block
        Encoder dataEncoder = new Encoder();

        L.v("encodeSampleGroup ============");

        for (BWorkoutSampleImplem sample : samples) {
            // The count equals the number of pairs written below, because both come from the same
            // map.
            dataEncoder.uint8(sample.size());

            L.v("encodeSampleGroup =====");

            for (Map.Entry<BoltWorkout.BWorkoutDataType, Float> entry : sample.getValues().entrySet()) {
                final BoltWorkout.BWorkoutDataType type = entry.getKey();
                final float value = entry.getValue();

                dataEncoder.uint8(type.getCode());

                L.v("encodeSampleGroup", type, value);

                BWorkoutTransferCodec.encodeType(dataEncoder, type, value);
            }
        }

        final byte[] groupData;
        {
            final byte[] uncompresdDataBlock = dataEncoder.toByteArray();

            // The receiver must be told separately to decompress, since the block carries no
            // marker of compression.
            if (compress) {
                groupData = GZipHelper.compress(uncompresdDataBlock, null);
                L.v("encodeSampleGroup compressed ok", uncompresdDataBlock.length, ">", groupData.length);
            } else {
                groupData = uncompresdDataBlock;
                L.v("encodeSampleGroup no compression");
            }
        }

        // Convert to Packets
        return BlobUtils.encodeBlobToPackets(new Blob(null, groupData), null, blobId,
                BWorkoutPacket.OpCode.SAMPLE_PART.getCode(), BWorkoutPacket.OpCode.SAMPLE_LAST_PART.getCode(),
                chunkSize);
    }

    /**
     * Clamps to the range 0 to 0xFFFF, then truncates, so out-of-range values saturate instead of
     * wrapping. For example, a speed of 60 m/s gives about 70720, which becomes 65535 and decodes
     * to 55.6 m/s.
     */
    private static int fix16(float f) {
        return (int) Math.min(Math.max(f, 0), 0xFFFF);
    }

    /**
     * Same as fix16 for one byte. Truncation loses precision: a grade of 10 degrees gives 155.8,
     * stored as 155, which decodes to about 9.71 degrees.
     */
    private static int fix8(float f) {
        return (int) Math.min(Math.max(f, 0), 0xFF);
    }

    /**
     * Reads 2, 1 or 4 bytes depending on the type and rescales linearly. For example, an elevation
     * of raw 0 gives -1000 m, and raw 0xFFFF gives 9000 m.
     */
    private static float decodeType(Decoder dataDecoder, BoltWorkout.BWorkoutDataType type) {
        switch (type) {
        //
        // uint16 - /0xFFFF
        //
        case SATURATED_HEMOGLOBIN:
        case POWER_BIKE_LR_BALANCE:
            return MAX_PERCENT * dataDecoder.uint16() / 0xFFFF; // 0-100%

        case SPEED:
            return SPD_MAX_MPS * dataDecoder.uint16() / 0xFFFF;

        case POWER_BIKE:
            return PWR_MAX_WATTS * dataDecoder.uint16() / 0xFFFF;

        case ELEVATION:
            // Multiplying by 1.0f first makes the division float, not integer; integer division
            // would leave only 0 or 1.
            return ELEV_MIN_M + 1.0f * dataDecoder.uint16() / 0xFFFF * (ELEV_MAX_M - ELEV_MIN_M);

        case HEMOGLOBIN_CONCENTRATION:
            return HEMOGLOBIN_CONCENTRATION_MAX_G_PER_DECILITER * dataDecoder.uint16() / 0xFFFF; // 0-40g/dL

        //
        // uint8 - /0xFF
        //
        case HEARTRATE:
            return HR_MAX_BPS * dataDecoder.uint8() / 0xFF;

        case CADENCE:
            return CAD_MAX_RPS * dataDecoder.uint8() / 0xFF;

        case GRADE:
            return GRADE_MIN_DEG + 1.0f * dataDecoder.uint8() / 0xFF * (GRADE_MAX_DEG - GRADE_MIN_DEG);

        case TEMPERATURE:
            return TEMP_MIN_DEGC + 1.0f * dataDecoder.uint8() / 0xFF * (TEMP_MAX_DEGC - TEMP_MIN_DEGC);

        case BATTERY_LOCAL:
            return MAX_PERCENT * dataDecoder.uint8() / 0xFF; // 0-100%

        case GPS_HEADING:
        case ROUTE_HEADING:
            return 360.0f * dataDecoder.uint8() / 0xFF;

        // Sent as raw bytes, so these types decode to whole numbers from 0 to 255.
        case INTERVAL_INDEX:
        case LAP_INDEX:
        case ACTIVE:
            return dataDecoder.uint8();

        //
        // float4
        //
        case WORK:
        case DISTANCE:
        case GPS_LAT:
        case GPS_LON:
        case HEART_BEATS:
        case ROUTE_LAT:
        case ROUTE_LON:
            // Floats carry the value unscaled, which keeps precision for cumulative totals and
            // coordinates.
            return dataDecoder.float4();

        //
        // Unknown
        //
        default:
            // Reached for a type that fromCode knows but this switch does not; inside
            // decodeSampleGroup it ends up as a null group.
            throw new AssertionError(type.name());
        }
    }

    /**
     * The exact inverse of decodeType. Each case must write the same width and scale that
     * decodeType reads for that type.
     */
    private static void encodeType(Encoder dataEncoder, BoltWorkout.BWorkoutDataType type, float value) {
        switch (type) {
        //
        // uint16 - /0xFFFF
        //
        case SATURATED_HEMOGLOBIN:
        case POWER_BIKE_LR_BALANCE:
            dataEncoder.uint16(fix16(0xFFFF * value / MAX_PERCENT)); // 0-100%
            break;

        case POWER_BIKE:
            dataEncoder.uint16(fix16(0xFFFF * value / PWR_MAX_WATTS));
            break;

        case SPEED:
            dataEncoder.uint16(fix16(0xFFFF * value / SPD_MAX_MPS));
            break;

        case ELEVATION:
            dataEncoder.uint16(fix16((value - ELEV_MIN_M) / (ELEV_MAX_M - ELEV_MIN_M) * 0xFFFF));
            break;

        case HEMOGLOBIN_CONCENTRATION:
            dataEncoder.uint16(fix16(0xFFFF * value / HEMOGLOBIN_CONCENTRATION_MAX_G_PER_DECILITER)); // 0-40g/dL
            break;

        //
        // uint8 - /0xFF
        //
        case HEARTRATE:
            dataEncoder.uint8(fix8(0xFF * value / HR_MAX_BPS));
            break;

        case CADENCE:
            dataEncoder.uint8(fix8(0xFF * value / CAD_MAX_RPS));
            break;

        case GRADE:
            dataEncoder.uint8(fix8((value - GRADE_MIN_DEG) / (GRADE_MAX_DEG - GRADE_MIN_DEG) * 0xFF));
            break;

        case TEMPERATURE:
            dataEncoder.uint8(fix8((value - TEMP_MIN_DEGC) / (TEMP_MAX_DEGC - TEMP_MIN_DEGC) * 0xFF));
            break;

        case BATTERY_LOCAL:
            dataEncoder.uint8(fix8(0xFF * value / MAX_PERCENT)); // 0-100%
            break;

        case GPS_HEADING:
        case ROUTE_HEADING:
            dataEncoder.uint8(fix8(0xFF * value / 360.0f));
            break;

        case INTERVAL_INDEX:
        case LAP_INDEX:
        case ACTIVE:
            // Fractional values lose their fraction, and values above 255 clamp to 255.
            dataEncoder.uint8(fix8(value));
            break;

        //
        // float4
        //
        case WORK:
        case DISTANCE:
        case GPS_LAT:
        case GPS_LON:
        case HEART_BEATS:
        case ROUTE_LAT:
        case ROUTE_LON:
            dataEncoder.float4(value);
            break;

        //
        // Unknown
        //
        default:
            // Raised for a type with no case here, which aborts encoding of the whole group.
            throw new AssertionError(type.name());
        }
    }
}
