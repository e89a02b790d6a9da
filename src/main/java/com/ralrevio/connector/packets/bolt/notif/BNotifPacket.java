/*
 * Dispatches incoming notification packets by their first byte. Only NOTIFEVENT is decoded, as a
 * response through BNotifEventCodec.decodeRsp. NOTIFEVENTLAST, CONNECT_ANCS, ANCS_CONNECT_STATUS
 * and UNKNOWN_OP_CODE are logged and dropped, and unmapped codes also give null, so create returns
 * a packet only for a successfully decoded event response.
 */
package com.ralrevio.connector.packets.bolt.notif;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BNotifPacket extends BPacket {

    private static final Logger L = new Logger("BNotifPacket");

    public BNotifPacket(Packet.Type type) {
        super(type);
    }

    public static BNotifPacket create(Decoder decoder) {
        int i = decoder.uint8();
        OpCode op = OpCode.fromCode(i);
        if (op == null) {
            L.e("Unrecognized opcode", i);
            return null;
        }
        switch (op) {
            case NOTIFEVENT:
                return BNotifEventCodec.decodeRsp(decoder);

            case NOTIFEVENTLAST:
            case CONNECT_ANCS:
            case ANCS_CONNECT_STATUS:
                L.e("create ignoring unexpected opcode", op);
                return null;

            case UNKNOWN_OP_CODE:
                L.e("create UNKNOWN_OP_CODE received");
                return null;
        }
        // Reached only if an OpCode constant has no case above; the switch has no default, so this
        // statement is needed for the method to compile.
        throw new AssertionError(op.name());
    }

    public enum OpCode {
        NOTIFEVENT(0),
        NOTIFEVENTLAST(1),
        CONNECT_ANCS(2),
        ANCS_CONNECT_STATUS(3),
        UNKNOWN_OP_CODE(4);

        /**
         * Filled once while the class loads. The static block rejects repeated codes by throwing,
         * so each code maps to exactly one constant.
         */
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (OpCode op : OpCode.values()) {
                if (CODE_LOOKUP.indexOfKey(op.code) >= 0)
                    throw new AssertionError("Non unique code");

                CODE_LOOKUP.put(op.code, op);
            }
        }

        /**
         * The code is stored as a byte so that BNotifEventCodec can pass it straight to BlobUtils
         * as a part code. All the defined values 0–4 fit without a sign change.
         */
        private final byte code;

        OpCode(int code) {
            this.code = (byte) code;
        }

        /**
         * The int argument matches the lookup keys, which were stored from the byte codes widened
         * to int. Since every code is 0–4, a value read with uint8 looks up the same constant.
         */
        public static OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        public byte getCode() {
            return code;
        }
    }

}
