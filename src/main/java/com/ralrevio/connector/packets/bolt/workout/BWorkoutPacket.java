/*
 * Decodes the workout packets of the bolt protocol. A leading opcode byte selects a branch, and
 * create hands the rest of the decoder to the matching packet class or codec. OpCode maps each
 * wire byte to a constant through a lookup table that is built once, when the enum loads. The
 * shown encoders write the same codes back through getCode. Decoding returns null when the byte
 * matches no constant or when it is UNKNOWN_OP_CODE, so callers must check for null.
 */
package com.ralrevio.connector.packets.bolt.workout;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BWorkoutPacket extends BPacket {

    private static final Logger L = new Logger("BWorkoutPacket");

    public BWorkoutPacket(Packet.Type type) {
        super(type);
    }

    /**
     * Reads exactly one byte before delegating, so the decoder must sit at the start of the
     * workout payload, and each branch then reads the rest in its own layout. For example, byte
     * 0x06 resolves to SAMPLE_LAST_PART and is decoded as a sample part flagged last.
     */
    public static BWorkoutPacket create(Decoder decoder) {
        int opCodeCode = decoder.uint8();
        OpCode opCode = OpCode.fromCode(opCodeCode);

        // Codes that have no constant, such as 0x01 or 0x07, end up here as null instead of
        // throwing.
        if (opCode == null) {
            L.e("Unrecognized opcode", opCodeCode);
            return null;
        }

        switch (opCode) {

            case WORKOUT_STATUS:
                return BWorkoutStatusPacket.decodeRsp(decoder);

            case WORKOUT_SUMMARY_DATA:
                return BWorkoutDataPacket.decodeRsp(decoder);

            case START_TRANSFER:
                return BStartTransferPacket.decodeRsp(decoder);

            case STOP_TRANSFER:
                return BStopTransferPacket.decodeRsp(decoder);

            case SAMPLE_PART:
                return BWorkoutTransferCodec.decodeWorkoutSamplePacket(decoder, false);

            case SAMPLE_LAST_PART:
                return BWorkoutTransferCodec.decodeWorkoutSamplePacket(decoder, true);

            case SEND_DELETIONS:
                return BWorkoutDeletionsCodec.decodeReqPart(decoder, false);

            case SEND_DELETIONS_LAST:
                return BWorkoutDeletionsCodec.decodeReqPart(decoder, true);

            case SEND_DELETIONS_RSP:
                return BWorkoutDeletionsCodec.decodeRsp(decoder);

            case UNKNOWN_OP_CODE:
                L.e("create UNKNOWN_OP_CODE received");
                return null;

            // Reached only if an OpCode constant has no case above, so a new constant added
            // without a branch fails here with its name.
            default:
                throw new AssertionError(opCode.name());
        }
    }

    public static enum OpCode {
        WORKOUT_STATUS(0x00),
        WORKOUT_SUMMARY_DATA(0x02),
        START_TRANSFER(0x03),
        STOP_TRANSFER(0x04),
        SAMPLE_PART(0x05),
        SAMPLE_LAST_PART(0x06),
        UNKNOWN_OP_CODE(0x08),
        SEND_DELETIONS(0x09),
        SEND_DELETIONS_LAST(0x0A),
        SEND_DELETIONS_RSP(0x0B);

        /**
         * Keyed by wire code, because the codes are sparse and are not the enum ordinals.
         */
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<OpCode>();

        static {
            final OpCode[] values = values();
            for (OpCode value : values) {
                // If two constants share a code, class initialization fails instead of the later
                // constant silently replacing the earlier one in the lookup.
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(value.code, value);
            }
        }

        private final int code;

        OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any code missing from the table, because SparseArray.get yields null
         * for absent keys.
         */
        public static OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
