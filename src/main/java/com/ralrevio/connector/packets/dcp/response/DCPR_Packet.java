/*
 * Turns a raw response frame into a typed response packet. create reads the echoed request opcode
 * from byte 0 and the response code from byte 1, then passes the whole frame to the subclass for
 * that opcode, which reads its own parameters from byte 2 onward. Subclasses pass the response
 * code up through the protected constructor and check successfull() before reading any parameter
 * bytes.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_Packet extends DCP_Packet {
    private static final String TAG = "DCPR_Packet";
    private static final Logger L = new Logger(TAG);

    /**
     * Byte positions within a response frame: the echoed opcode, then the response code, then the
     * first parameter byte.
     */
    protected static final byte RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final byte RESPONSE_ERROR_OFFSET = 1;
    protected static final byte RESPONSE_PARAMS_OFFSET = 2;

    public enum DCPR_RspCode {
        NOT_SUPPORTED(3),
        RESERVED(0),
        SUCCESS(1),
        UNKNOWN_OPCODE(2),
        UNSPECIFIED_ERROR(4);

        private final byte code;

        DCPR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Keyed by each constant's byte code widened to int, and filled once when the enum class
         * is initialised.
         */
        private static final SparseArray<DCPR_RspCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (DCPR_RspCode reg : values()) {
                CODE_LOOKUP.put(reg.getCode(), reg);
            }
        }

        /**
         * A code not in the table, such as 5, maps to UNSPECIFIED_ERROR rather than null, so
         * callers always get a constant to compare against.
         */
        public static DCPR_RspCode fromCode(byte code) {
            DCPR_RspCode responseCode = CODE_LOOKUP.get(code);
            if (responseCode != null) {
                return responseCode;
            }
            return DCPR_RspCode.UNSPECIFIED_ERROR;
        }
    }

    private final DCPR_RspCode rspCode;

    protected DCPR_Packet(Type type, DCPR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    /**
     * Any code other than SUCCESS means the subclass skips its parameter bytes and keeps default
     * values.
     */
    public boolean successfull() {
        return rspCode == DCPR_RspCode.SUCCESS;
    }

    public DCPR_RspCode getRspCode() {
        return rspCode;
    }

    /**
     * The frame needs at least two bytes. The SET and GET opcodes for one setting share a subclass
     * because their responses are decoded the same way. An opcode with no case here is logged and
     * null is returned, so callers must handle null.
     */
    public static DCPR_Packet create(byte[] dcpr) {
        DCP_OpCode opCode = DCP_OpCode.fromCode(dcpr[RESPONSE_TO_OPCODE_OFFSET]);
        DCPR_RspCode rspCode = DCPR_RspCode.fromCode(dcpr[RESPONSE_ERROR_OFFSET]);
        switch (opCode) {
            case SET_BACKLIGHT:
            case GET_BACKLIGHT:
                return new DCPR_BacklightPacket(dcpr, rspCode);
            case SET_COLOR_INVERTED:
            case GET_COLOR_INVERTED:
                return new DCPR_ColorInvertedPacket(dcpr, rspCode);
            case SET_PAGE:
            case GET_PAGE:
                // This subclass takes the parameter offset as an argument instead of fixing it
                // inside its constructor.
                return new DCPR_PageIndexPacket(dcpr, RESPONSE_PARAMS_OFFSET, rspCode);
            case SET_DATE:
            case GET_DATE:
                return new DCPR_DatePacket(dcpr, rspCode);
            case SET_DATE_DISPLAY_OPTIONS:
            case GET_DATE_DISPLAY_OPTIONS:
                return new DCPR_DateDisplayOptionsPacket(dcpr, rspCode);
            case GET_CONFIG_VERSIONS:
                return new DCPR_ConfigVersionsPacket(dcpr, rspCode);
            case SET_AUTO_PAGE_SCROLL:
                return new DCPR_AutoPageScrollPacket(dcpr, rspCode);
            case SET_SLEEP_ON_DISCONNECT:
                return new DCPR_SleepOnDisconnectPacket(dcpr, rspCode);
            case PLAY_SOUND:
                return new DCPR_PlaySoundPacket(dcpr, rspCode);
            case SET_NOTIFICATION_DISPLAY:
            case GET_NOTIFICATION_DISPLAY:
                return new DCPR_NotificationDisplayPacket(dcpr, rspCode);
            default:
                L.e("create unexpected DCPR op code", opCode);
        }
        return null;
    }

}
