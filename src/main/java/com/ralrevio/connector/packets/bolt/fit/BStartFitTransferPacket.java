/*
 * Encodes and decodes the start-of-transfer exchange for one FIT file. Req carries format, workout
 * id and file offset; Rsp adds a result and a file size. The encoders write the START_TRANSFER
 * opcode first, while the decoders expect that byte to be consumed already, as BFitPacket.create
 * does. The field order on the wire is uint8 format, uint16 workoutId, uint32 offset, then for Rsp
 * uint8 result and uint32 size.
 */
package com.ralrevio.connector.packets.bolt.fit;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFit;
import com.ralrevio.connector.packets.Packet;

/**
 * Notify that the app wants to download a fit file from Bolt
 *
 */
public abstract class BStartFitTransferPacket extends BFitPacket {

    private static final Logger L = new Logger("BStartFitTransferPacket");

    /**
     * The private constructor limits subclasses to the nested Req and Rsp, which reach it as
     * members of this class.
     */
    private BStartFitTransferPacket() {
        super(Packet.Type.BStartFitTransferPacket);
    }

    public static class Req extends BStartFitTransferPacket {

        private final int workoutId;
        private final long fileOffset;
        private final int format;

        private Req(int format, int workoutId, long fileOffset) {
            this.workoutId = workoutId;
            this.fileOffset = fileOffset;
            this.format = format;
        }

        public long getFileOffset() {
            return fileOffset;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("BStartFitTransferPacket.Req [");
            sb.append("format=").append(format);
            sb.append(", workoutId=").append(workoutId);
            sb.append(", fileOffset=").append(fileOffset);
            sb.append("]");
            return sb.toString();
        }
    }

    public static class Rsp extends BStartFitTransferPacket {

        private final int workoutId;
        private final long fileOffset;
        private final int format;
        /**
         * This field is never null when the Rsp is built by decodeRsp, because unmapped result
         * codes are rejected before construction.
         */
        private final BoltFit.BStartFitTransferResult result;
        private final long fileSize;

        private Rsp(int format, int workoutId, long fileOffset, BoltFit.BStartFitTransferResult result, long fileSize) {
            this.workoutId = workoutId;
            this.fileOffset = fileOffset;
            this.format = format;
            this.result = result;
            this.fileSize = fileSize;
        }

        public long getFileOffset() {
            return fileOffset;
        }

        public long getFileSize() {
            return fileSize;
        }

        public BoltFit.BStartFitTransferResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("BStartFitTransferPacket.Rsp [");
            sb.append("format=").append(format);
            sb.append(", workoutId=").append(workoutId);
            sb.append(", fileOffset=").append(fileOffset);
            sb.append(", result=").append(result);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Reads the fields in the order encodeReq writes them after the opcode. Any exception thrown
     * by the decoder is caught, logged and turned into null, so a truncated or malformed request
     * yields null rather than propagating.
     */
    public static Req decodeReq(Decoder decoder) {
        try {
            int format = decoder.uint8();
            int workoutId = decoder.uint16();
            long fileOffset = decoder.uint32();
            return new Req(format, workoutId, fileOffset);

        } catch (Exception e) {
            L.e("decodeReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the five fields in the order encodeRsp writes them after the opcode. The result code
     * is read as a raw byte first and mapped only after all fields are consumed.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            int format = decoder.uint8();
            int workoutId = decoder.uint16();
            long fileOffset = decoder.uint32();
            int resultCode = decoder.uint8();
            long fileSize = decoder.uint32();

            // An unmapped result code makes the whole response null, even though the other fields
            // decoded without error.
            BoltFit.BStartFitTransferResult result = BoltFit.BStartFitTransferResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(format, workoutId, fileOffset, result, fileSize);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The format byte is always written as 0 here, so requests built by this method carry format
     * 0, which decodeReq would read back as format 0.
     */
    public static byte[] encodeReq(int workoutId, long fileOffset) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.START_TRANSFER.getCode());
        encoder.uint8(0);
        encoder.uint16(workoutId);
        encoder.uint32(fileOffset);
        return encoder.toByteArray();
    }

    /**
     * Mirrors decodeRsp field for field. result must not be null, since its code is read directly.
     */
    public static byte[] encodeRsp(int format, int workoutId, long fileOffset, BoltFit.BStartFitTransferResult result, long fileSize) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.START_TRANSFER.getCode());
        encoder.uint8(format);
        encoder.uint16(workoutId);
        encoder.uint32(fileOffset);
        encoder.uint8(result.getCode());
        encoder.uint32(fileSize);
        return encoder.toByteArray();
    }
}
