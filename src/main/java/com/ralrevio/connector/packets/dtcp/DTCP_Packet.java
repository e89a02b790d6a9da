/*
 * Parses incoming DT control-point notifications. create reads a leading opcode from a Decoder,
 * copies the rest of the bytes, and routes RESPONSE frames to DTCPR_Packet.create and
 * PACKET_RESPONSE frames to DTCP_PacketResponsePacket. Any other or unrecognised opcode is logged
 * and null is returned. The same opcode enum also supplies the first byte of outgoing requests
 * built by the response classes.
 */
package com.ralrevio.connector.packets.dtcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

/**
 * Atomic DT Control Point (CP) packet.
 */
public abstract class DTCP_Packet extends Packet {
    /**
     * Each code is stored as a byte. The lookup below is keyed by that byte widened to int, so
     * 0xff sits under key -1.
     */
    public enum DTCP_OpCode {
        // @formatter:off
        NULL(0x00),
        RESPONSE(0x01),
        PACKET_RESPONSE(0x02),
        INIT_DATA_TRANSFER(0x03),
        DATA_PACKET(0x05),
        END_TRANSFER(0x07),
        CONFIG_HASH(0x0a),
        CONFIG_DELETE(0x0c),
        ELEMENTS_UPDATE(0x0b),
        PAGE_UPDATE(0x0d),
        UNKNOWN(0xff);
        // @formatter:on

        private final static SparseArray<DTCP_OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            // Filled when the enum class initialises. Every constant has a distinct code, so no
            // entry overwrites another.
            for (DTCP_OpCode op : DTCP_OpCode.values()) {
                CODE_LOOKUP.put(op.getCode(), op);
            }
        }

        private final byte code;

        DTCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * SparseArray.get returns null for a code with no constant, so callers must null-check the
         * result.
         */
        public static DTCP_OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    private static final Logger L = new Logger(DTCP_Packet.class.getSimpleName());

    protected DTCP_Packet(Packet.Type type) {
        super(type);
    }

    /**
     * The decoder must be positioned at the opcode byte. For wire bytes 01 03 01, the opcode is
     * RESPONSE and resByte is [03, 01], which DTCPR_Packet.create turns into an INIT_DATA_TRANSFER
     * reply with SUCCESS.
     */
    public static DTCP_Packet create(Decoder dec) {
        final DTCP_OpCode responseType = DTCP_OpCode.fromCode(dec.uint8());
        // The remaining bytes are copied before the opcode check, so the decoder is consumed even
        // when null is returned.
        final byte[] resByte = dec.copyRemaining();
        if (responseType != null) {
            switch (responseType) {
                case RESPONSE:
                    return DTCPR_Packet.create(resByte);
                case PACKET_RESPONSE:
                    return new com.ralrevio.connector.packets.dtcp.DTCP_PacketResponsePacket(resByte);
            }
        }
        // Reached for an unknown opcode (null) and for known opcodes that have no case above.
        L.e("create unexpected DCP op code", responseType);

        return null;
    }

}
