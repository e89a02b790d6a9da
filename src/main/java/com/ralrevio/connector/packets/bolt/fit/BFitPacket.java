/*
 * Dispatches incoming FIT-transfer packets by their first byte. create reads an opcode byte, maps
 * it through OpCode's lookup table and passes the rest of the decoder to the start, stop or data
 * decoder. Both data opcodes share one decoder and differ only in the last-part flag they pass.
 * Unmapped codes and UNKNOWN_OP_CODE are logged and give null, as can the delegated decoders, so
 * callers must handle a null result.
 */
package com.ralrevio.connector.packets.bolt.fit;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BFitPacket extends BPacket {

    private static final Logger L = new Logger("BFitPacket");

    public BFitPacket(Packet.Type type) {
        super(type);
    }

    /**
     * The decoder must be positioned at the opcode byte, which this method consumes. For example,
     * byte 3 maps to SAMPLE_LAST_PART and calls decodeFitDataPacket(decoder, true); byte 7 is not
     * in the table, so fromCode returns null and the method logs and returns null.
     */
    public static BFitPacket create(Decoder decoder) {
        int i = decoder.uint8();
        OpCode op = OpCode.fromCode(i);
        if (op == null) {
            L.e("Unrecognized opcode", i);
            return null;
        }
        switch (op) {
        case START_TRANSFER:
            return BStartFitTransferPacket.decodeRsp(decoder);

        case STOP_TRANSFER:
            return BStopFitTransferPacket.decodeRsp(decoder);

        case SAMPLE_PART:
            return BFitDataCodec.decodeFitDataPacket(decoder, false);

        case SAMPLE_LAST_PART:
            return BFitDataCodec.decodeFitDataPacket(decoder, true);

        case UNKNOWN_OP_CODE:
            L.e("create UNKNOWN_OP_CODE received");
            return null;
        }
        // Reached only if an OpCode constant has no case above. The switch has no default, so a
        // statement is needed after it for the method to compile.
        throw new AssertionError(op.name());
    }

    public enum OpCode {
        START_TRANSFER(0),
        STOP_TRANSFER(1),
        SAMPLE_PART(2),
        SAMPLE_LAST_PART(3),
        UNKNOWN_OP_CODE(255);

        /**
         * Filled once while the class loads. The static block throws on a repeated code, so two
         * constants can never share a code and silently shadow each other in lookups.
         */
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (OpCode op : OpCode.values()) {
                if (CODE_LOOKUP.indexOfKey(op.code) >= 0)
                    throw new AssertionError("Non unique code");

                CODE_LOOKUP.put(op.code, op);
            }
        }

        private final int code;

        OpCode(int code) {
            this.code = code;
        }

        public static OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        public int getCode() {
            return code;
        }
    }

}
