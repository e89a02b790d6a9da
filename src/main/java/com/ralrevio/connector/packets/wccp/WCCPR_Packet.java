/*
 * Serves as the base for all WCCP response packets, holding the response code and connection id.
 * Its create method parses a response payload and picks the subclass from the opcode being
 * answered.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;

public class WCCPR_Packet extends WCCP_Packet {


    /**
     * Maps response codes to constants; a code with no constant decodes as UNSPECIFIED_ERROR
     * rather than failing, so fromCode always returns a non-null value.
     */
    public static enum WCCPR_RspCode {


        NOT_SUPPORTED(0x3),
        RESERVED(0x0),
        SUCCESS(0x1),
        UNKNOWN_OPCODE(0x2),
        UNSPECIFIED_ERROR(0x4);

        private final byte code;

        private WCCPR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        /**
         * Filled once when the enum loads, keyed by each constant's code.
         */
        private static final SparseArray<WCCPR_RspCode> CODE_LOOKUP = new SparseArray<>();
        static {
            for (WCCPR_RspCode i : WCCPR_RspCode.values()) {
                CODE_LOOKUP.put(i.getCode(), i);
            }
        }

        public static WCCPR_RspCode fromCode(int code) {
            WCCPR_RspCode result = CODE_LOOKUP.get(code);
            if (result != null) {
                return result;
            }
            return UNSPECIFIED_ERROR;
        }

    }
    

    private final WCCPR_RspCode rspCode;

    /**
     * Holds -1 when built by create from a response whose code was not SUCCESS.
     */
    private final int connectionId;

    public WCCPR_Packet(Type type, WCCPR_RspCode rspCode, int connectionId) {
        super(type);
        this.rspCode = rspCode;
        this.connectionId = connectionId;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public WCCPR_RspCode getRspCode() {
        return rspCode;
    }


    /**
     * Expects payload[0] to be the answered opcode and payload[1] the response code, with
     * payload[2] read only on success, so a failed response needs just two bytes. Example: bytes
     * 0x02 0x01 0x07 give a WCCPR_ConnectionInitPacket with SUCCESS and connection id 7. Returns
     * null for any opcode outside the five connection requests, including unknown codes that
     * decode to NULL.
     */
    public static WCCPR_Packet create(byte[] payload) {
        final WCCP_OpCode opCode = WCCP_OpCode.fromCode(Decode.uint8(payload[0]));
        final WCCPR_RspCode rspCode = WCCPR_RspCode.fromCode(Decode.uint8(payload[1]));

        // The connection id is only present in successful responses
        int connectionId = -1;
        if (rspCode.success()) {
            connectionId = Decode.uint8(payload[2]);
        }

        switch (opCode) {
        case CONNECTION_INIT:
            return new WCCPR_ConnectionInitPacket(rspCode, connectionId);
        case CONNECTION_APP_UUID:
            return new WCCPR_ConnectionAppUuidPacket(rspCode, connectionId);
        case CONNECTION_APP_NAME:
            return new WCCPR_ConnectionAppNamePacket(rspCode, connectionId);
        case CONNECTION_DEVICE_NAME:
            return new WCCPR_ConnectionDeviceNamePacket(rspCode, connectionId);
        case CONNECTION_CONFIRM:
            return new WCCPR_ConnectionConfirmPacket(rspCode, connectionId);
        default:
            return null;
        }
    }

}
