/*
 * Serves as the base type for display control packets and as their factory. create reads a
 * one-byte op code, copies the rest of the decoder as the payload, and picks the packet class for
 * that op code. Responses are passed on to DCPR_Packet.create. Any other op code, including an
 * unknown one, is logged and gives null. The op code enum maps wire bytes to constants through a
 * lookup table that is filled once when the class loads.
 */
package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;

public abstract class DCP_Packet extends Packet {

    private static final Logger L = new Logger("DCP_Packet");

    protected DCP_Packet(Packet.Type type) {
        super(type);
    }

    public static DCP_Packet create(Decoder decoder) {

        // fromCode returns null for a byte with no matching constant.
        final DCP_OpCode opCode = DCP_OpCode.fromCode(decoder.uint8());

        // The payload is copied before the null check, so the decoder's remaining bytes are
        // consumed even when no packet is built.
        final byte[] payload = decoder.copyRemaining();

        if (opCode == null) {
            L.e("create unexpected DCP op code", opCode);
            return null;
        }

        switch (opCode) {

            case DISPLAY_STATE:
                return new DCP_DisplayStatePacket(payload);

            case SET_PAGE:
                // An incoming SET_PAGE message is turned into a page-index response that carries
                // the SUCCESS code.
                return new DCPR_PageIndexPacket(payload, 1, DCPR_Packet.DCPR_RspCode.SUCCESS);

            case RESPONSE:
                return DCPR_Packet.create(payload);

            // All op codes except DISPLAY_STATE, SET_PAGE and RESPONSE end up here.
            default:
                L.e("create unexpected DCP op code", opCode);
                return null;
        }
    }

    public static enum DCP_OpCode {
        NULL(0x00),

        RESPONSE(0x09),

        DISPLAY_STATE(0x01),

        GET_DISPLAY_STATE(0x04),

        SET_BACKLIGHT(0x02),

        GET_BACKLIGHT(0x05),

        SET_PAGE(0x03),

        GET_PAGE(0x06),

        SET_DATE(0x07),

        GET_DATE(0x08),

        SET_COLOR_INVERTED(0x0A),

        GET_COLOR_INVERTED(0x0B),

        GET_CONFIG_VERSIONS(0x0C),

        SET_AUTO_PAGE_SCROLL(0x0D),

        SET_DATE_DISPLAY_OPTIONS(0x0E),

        GET_DATE_DISPLAY_OPTIONS(0x0F),

        SET_SLEEP_ON_DISCONNECT(0x10),

        GET_SLEEP_ON_DISCONNECT(0x11),

        PLAY_SOUND(0x12),

        SET_NOTIFICATION_DISPLAY(0x13),

        GET_NOTIFICATION_DISPLAY(0x14);

        /**
         * Maps each wire code to its constant; declaration order does not matter because lookups
         * go by code.
         */
        private final static SparseArray<DCP_OpCode> CODE_LOOKUP = new SparseArray<DCP_OpCode>();

        static {
            for (DCP_OpCode opCode : values()) {
                // All codes lie between 0x00 and 0x14, so the byte widened to an int is the same
                // non-negative key that fromCode is called with.
                CODE_LOOKUP.put(opCode.getCode(), opCode);
            }
        }

        private final byte code;

        private DCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for an unmapped code such as 0x15.
         */
        public static DCP_OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
