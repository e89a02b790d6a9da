/*
 * Base for DFU control-point replies. The constructor decodes the response code from byte 1, and
 * create dispatches on the answered opcode in byte 0 to one of five subclasses. Each subclass
 * passes the whole received array through, so the array must hold at least two bytes, and any
 * parameters start at byte 2. An opcode with no matching case is logged and yields null, so
 * callers must check the result before using it.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

public abstract class DFU4CPR_Packet extends DFU4CP_Packet {

    protected static final int DFU4CP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final int DFU4CP_RESPONSE_CODE_OFFSET = 1;
    protected static final int DFU4CP_RESPONSE_PARAMS_OFFSET = 2;

    private static final String TAG = DFU4CPR_Packet.class.getSimpleName();
    private static final Logger L = new Logger(TAG);

    /**
     * Codes are compared as bytes. 0xFF is stored as byte -1, so a received 0xFF byte still equals
     * UNSPECIFIED_ERROR.
     */
    public enum DFU4CPR_RspCode {
        // @formatter:off
        CRC_ERROR(0x05),
        INVALID_STATE(0x02),
        NOT_SUPPORTED(0x03), 
        NULL(0x00),
        OPERATION_FAILED(0x06), 
        SIZE_EXCEEDS_LIMIT(0x04), 
        SUCCESS(0x01), 
        UNSPECIFIED_ERROR(0xFF);
        // @formatter:on

        private static final DFU4CPR_RspCode[] VALUES = DFU4CPR_RspCode.values();

        private final byte code;

        private DFU4CPR_RspCode(final int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * A linear scan over the eight constants. Any unlisted byte, such as 0x07, falls back to
         * UNSPECIFIED_ERROR, so the result is never null.
         */
        public static DFU4CPR_RspCode fromCode(byte value) {

            for (DFU4CPR_RspCode o : VALUES) {
                if (o.getCode() == value)
                    return o;
            }

            return DFU4CPR_RspCode.UNSPECIFIED_ERROR;
        }

    }

    private final DFU4CPR_RspCode rspCode;


    public DFU4CPR_Packet(final Type type, final byte[] parameters) {
        super(type);

        // Reads the full reply rather than stripped parameters. For a reply whose second byte is
        // 0x01, rspCode becomes SUCCESS. An array shorter than two bytes throws here.
        rspCode = DFU4CPR_RspCode.fromCode(parameters[DFU4CP_RESPONSE_CODE_OFFSET]);
    }

    public boolean successfull() {
        return (rspCode == DFU4CPR_RspCode.SUCCESS);
    }

    public DFU4CPR_RspCode getRspCode() {
        return rspCode;
    }

    /**
     * The same array is handed on unchanged, so each subclass can read the response code and its
     * own parameters at the shared offsets.
     */
    public static DFU4CPR_Packet create(byte[] bytes) {
        final DFU4CP_OpCode opCode = DFU4CP_OpCode.fromCode(bytes[DFU4CP_RESPONSE_TO_OPCODE_OFFSET]);
        switch (opCode) {
            case START_DFU:
                return new DFU4CPR_StartDfuPacket(bytes);
            case INIT_DFU_PARAMS:
                return new DFU4CPR_InitDfuParamsPacket(bytes);
            case RECEIVE_FIRMWARE_IMAGE:
                return new DFU4CPR_RecieveFirmwareImagePacket(bytes);
            case VALIDATE_FIRMWARE:
                return new DFU4CPR_ValidateFirmwarePacket(bytes);
            case REPORT_RECEIVED_SIZE:
                return new DFU4CPR_ReportReceivedSizePacket(bytes);
        }

        // Reached only when the switch has no case for the decoded opcode.
        L.e("create unexpected FCPR op code", opCode);

        return null;
    }

}
