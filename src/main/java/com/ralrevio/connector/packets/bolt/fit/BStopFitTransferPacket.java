/*
 * Encodes and decodes the stop-transfer exchange that ends a FIT file download. Req holds only the
 * workout id, and Rsp adds a result. The encoders prefix the STOP_TRANSFER opcode, while the
 * decoders start just after it, as called from BFitPacket.create. On the wire this is a uint16
 * workout id, followed for Rsp by a uint8 result code.
 */
package com.ralrevio.connector.packets.bolt.fit;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFit;
import com.ralrevio.connector.packets.Packet;

/**
 * Notify that the app is no longer interested in downloading the contents of
 * a particular fit file from Bolt.
 *
 */
public abstract class BStopFitTransferPacket extends BFitPacket {

    private static final Logger L = new Logger("BStopFitTransferPacket");

    /**
     * The private constructor limits subclasses to the nested Req and Rsp.
     */
    private BStopFitTransferPacket() {
        super(Packet.Type.BStopFitTransferPacket);
    }

    public static class Req extends BStopFitTransferPacket {

        /**
         * The field is package-private as well as final, so code in this package can read it
         * directly besides using the getter.
         */
        final int workoutId;

        private Req(int workoutId) {
            this.workoutId = workoutId;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("BStopFitTransferPacket.Req [");
            sb.append("workoutId=").append(workoutId);
            sb.append("]");
            return sb.toString();
        }

    }

    public static class Rsp extends BStopFitTransferPacket {

        final int workoutId;
        final BoltFit.BStopFitTransferResult result;

        private Rsp(int workoutId, BoltFit.BStopFitTransferResult result) {
            this.workoutId = workoutId;
            this.result = result;
        }

        public BoltFit.BStopFitTransferResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("BStopFitTransferPacket.Rsp [");
            sb.append("workoutId=").append(workoutId);
            sb.append(", result=").append(result);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Any exception thrown while reading the workout id is logged and turned into null.
     */
    public static Req decodeReq(Decoder decoder) {
        try {
            int workoutId = decoder.uint16();
            return new Req(workoutId);

        } catch (Exception e) {
            L.e("decodeReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null both on a decoder exception and on a result code that BStopFitTransferResult
     * cannot map, so a non-null Rsp always has a result.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            int workoutId = decoder.uint16();
            int resultCode = decoder.uint8();
            BoltFit.BStopFitTransferResult result = BoltFit.BStopFitTransferResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            return new Rsp(workoutId, result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For example, workoutId 5 encodes as the STOP_TRANSFER opcode (1) followed by 5 as a uint16.
     */
    public static byte[] encodeReq(int workoutId) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.STOP_TRANSFER.getCode());
        encoder.uint16(workoutId);
        return encoder.toByteArray();
    }

    /**
     * result must not be null, since its code is written directly after the workout id.
     */
    public static byte[] encodeRsp(int workoutId, BoltFit.BStopFitTransferResult result) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.STOP_TRANSFER.getCode());
        encoder.uint16(workoutId);
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
    }
}
