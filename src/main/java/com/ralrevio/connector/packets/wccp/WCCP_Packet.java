/*
 * Serves as the base for WCCP packets and as the entry point for decoding them. create reads one
 * opcode byte, copies the remaining bytes as the payload, and builds the matching packet. Opcodes
 * are mapped through a lookup filled when the enum loads, and unknown codes fall back to NULL.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class WCCP_Packet extends Packet {

    private static final Logger L = new Logger("WCCP_Packet");


    public static enum WCCP_OpCode {
        
        
        CONNECTION_APP_NAME(0x5),
        CONNECTION_APP_UUID(0x3),
        CONNECTION_CONFIRM(0x6),
        CONNECTION_DEVICE_NAME(0x4),
        CONNECTION_INIT(0x2),
        NULL(0x0),
        RESPONSE(0x1),
        SHUTDOWN(0x7),
        SW_RESET(0x8),
        PING(0x9);

        private final byte code;

        private WCCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        private static final SparseArray<WCCP_OpCode> CODE_LOOKUP = new SparseArray<>();
        static {
            for (WCCP_OpCode i : WCCP_OpCode.values()) {
                CODE_LOOKUP.put(i.getCode(), i);
            }
        }

        public static WCCP_OpCode fromCode(int code) {
            WCCP_OpCode result = CODE_LOOKUP.get(code);
            if (result != null) {
                return result;
            }
            return NULL;
        }
    }
    

    public WCCP_Packet(Type type, long timestamp) {
        super(type, timestamp);
    }

    /**
     * Sets no timestamp; the decoded packet types build through this constructor.
     */
    protected WCCP_Packet(Type type) {
        super(type);
    }


    public static Packet create(Decoder dec) {

        final WCCP_OpCode opCode = WCCP_OpCode.fromCode(dec.uint8());
        
        // Because the copy is taken after the opcode has been read, each payload starts at the
        // byte following it, and the parsers index from 0.
        final byte[] payload = dec.copyRemaining();

        switch (opCode) {
        case CONNECTION_CONFIRM:
            return new WCCP_ConnectionConfirmPacket(payload);
        case SHUTDOWN:
            return new WCCP_ShutdownPacket();
        case PING:
            return new WCCP_PingPacket();
        // The response is passed on with the answered opcode at payload[0].
        case RESPONSE:
            return WCCPR_Packet.create(payload);
        // NULL and every opcode not listed above are logged and yield null, so callers must handle
        // a null packet.
        default:
            L.w("create opCode not supported", opCode);
            return null;
        }
    }

}
