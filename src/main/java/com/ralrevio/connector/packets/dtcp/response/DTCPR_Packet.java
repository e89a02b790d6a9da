/*
 * Base for DT control-point RESPONSE frames. create takes the bytes after the RESPONSE opcode,
 * reads the answered opcode at byte 0 and the response code at byte 1, and builds one of three
 * subclasses, passing the decoded code in. Unlisted opcodes are logged and yield null. The array
 * must hold at least two bytes, or indexing throws before the switch is reached.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

public abstract class DTCPR_Packet extends DTCP_Packet {

    private static final int RESPONSE_TO_OPCODE_OFFSET = 0;
    private static final int RESPONSE_ERROR_OFFSET = 1;

    private static final String TAG = DTCPR_Packet.class.getSimpleName();
    private static final Logger L = new Logger(TAG);

    /**
     * Only classes in this package can name the enum, though getRspCode is public.
     */
    enum DTCPR_RspCode {
        // @formatter:off
        RESERVED(0x00),
        SUCCESS(0x01),
        UNSPECIFIED_ERROR(0x02),
        INIT_DATA_TRANSFER_FAILED(0x03),
        WRONG_STATE(0x04),
        OPCODE_NOT_SUPPORTED(0x05),
        NOT_READY(0x06),
        ENABLE_DEBUG_FAILED(0x07);
        // @formatter:on

        private final byte code;

        DTCPR_RspCode(final int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Declared after the constants, which is allowed because the static block runs after all
         * constants exist. Keys are the byte codes widened to int.
         */
        private final static SparseArray<DTCPR_RspCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (DTCPR_RspCode op : DTCPR_RspCode.values()) {
                CODE_LOOKUP.put(op.getCode(), op);
            }
        }

        /**
         * Unknown bytes map to UNSPECIFIED_ERROR, so a decoded response code is never null.
         */
        public static DTCPR_RspCode fromCode(byte code) {
            DTCPR_RspCode rspCode = CODE_LOOKUP.get(code);
            if (rspCode != null) {
                return rspCode;
            } else {
                return UNSPECIFIED_ERROR;
            }
        }
    }

    private final DTCPR_RspCode rspCode;

    /**
     * The response code comes already decoded, so subclasses never parse it themselves.
     */
    protected DTCPR_Packet(Type type, DTCPR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    public DTCPR_RspCode getRspCode() {
        return rspCode;
    }

    public boolean successful() {
        return rspCode == DTCPR_RspCode.SUCCESS;
    }

    /**
     * @param bytes The full packet including opcode, err code and params
     */
    public static DTCPR_Packet create(byte[] bytes) {
        // bytes[0] is the opcode being answered, not RESPONSE. That byte was already stripped by
        // DTCP_Packet.create.
        final DTCP_OpCode opCode = DTCP_OpCode.fromCode(bytes[RESPONSE_TO_OPCODE_OFFSET]);
        // Decoded before the switch, so every subclass gets the same mapped code. For example,
        // 0x04 becomes WRONG_STATE.
        final DTCPR_RspCode rspCode = DTCPR_RspCode.fromCode(bytes[RESPONSE_ERROR_OFFSET]);
        if (opCode != null) {
            switch (opCode) {
                case CONFIG_HASH:
                    return new DTCPR_ConfigHashPacket(bytes, rspCode);
                case INIT_DATA_TRANSFER:
                    return new DTCPR_InitDataTransferPacket(bytes, rspCode);
                case END_TRANSFER:
                    return new DTCPR_EndTransferPacket(bytes, rspCode);
            }
        }

        // Covers both an unknown opcode byte and known opcodes such as DATA_PACKET that have no
        // response subclass here.
        L.e("create unexpected DTCP op code", opCode);

        return null;
    }

}
