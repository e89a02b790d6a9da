/*
 * Decodes control-point response payloads, which come after the response-code op code has been
 * removed. Byte 0 names the op code being answered, byte 1 holds the result, and parameters start
 * at byte 2. The create method dispatches on byte 0 to a subclass. The shared constructor then
 * parses byte 1 into rspCode, which successfull and getRspCode read.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

public abstract class DFUCPR_Packet extends DFUCP_Packet {
    
    private static final String TAG = "DFUCPR_Packet";
    private static final Logger LOG = new Logger(TAG);
    
    public DFUCPR_Packet(Type type, byte[] payload) {
        super(type);
        // This reads index 1, so every response payload needs at least two bytes.
        rspCode = DFUCPR_RspCode.fromCode(payload[DFUCP_RESPONSE_CODE_OFFSET]);
    }
    
    protected static final int DFUCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final int DFUCP_RESPONSE_CODE_OFFSET = 1;
    protected static final int DFUCP_RESPONSE_PARAMS_OFFSET = 2;
    
    public enum DFUCPR_RspCode {
        SUCCESS             (0x01),
        INVALID_STATE       (0x02),
        NOT_SUPPORTED       (0x03),
        SIZE_EXCEEDS_LIMIT  (0x04),
        CRC_ERROR           (0x05),
        OPERATION_FAILED    (0x06),
        UNSPECIFIED_ERROR   (0xFF),
        NULL                (0x00);        
        
        private final byte code;
        
        DFUCPR_RspCode(int code) {
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }
        
        private static final DFUCPR_RspCode[] VALUES = values();
        
        /**
         * Both sides are bytes, so 0xFF, stored as -1, matches a payload byte of 0xFF. Unknown
         * codes become UNSPECIFIED_ERROR rather than NULL; NULL is returned only for 0x00.
         */
        public static DFUCPR_RspCode fromCode(byte code) {
            for (DFUCPR_RspCode e : VALUES)
                if (e.getCode() == code)
                    return e;
            return UNSPECIFIED_ERROR;
        }
    }
    
    private final DFUCPR_RspCode rspCode;
    
    /**
     * True only for SUCCESS; every other code, including the UNSPECIFIED_ERROR fallback, counts as
     * failure.
     */
    public boolean successfull() {
        return rspCode == DFUCPR_RspCode.SUCCESS;
    }
    
    public DFUCPR_RspCode getRspCode() {
        return rspCode;
    }
    
    public static DFUCPR_Packet create(byte[] payload) {
        // For example, wire bytes 10 07 01 … arrive here as 07 01 …. This gives
        // REPORT_RECEIVED_SIZE with response code SUCCESS.
        DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(payload[DFUCP_RESPONSE_TO_OPCODE_OFFSET]);
        
        switch (opCode) {
        case INIT_DFU_PARAMS:
            return new DFUCPR_InitDfuParamsPacket(payload);
        case RECEIVE_FIRMWARE_IMAGE:
            return new DFUCPR_RecieveFirmwareImagePacket(payload);
        case REPORT_RECEIVED_SIZE:
            return new DFUCPR_ReportReceivedSizePacket(payload);
        case START_DFU:
            return new DFUCPR_StartDfuPacket(payload);            
        case VALIDATE_FIRMWARE:
            return new DFUCPR_ValidateFirmwarePacket(payload);
            
        case ACTIVATE_AND_RESET:
        case RESET_SYSTEM:
        case HARD_RESET:
        case EXIT_DFU:
        case RECEIPT_NOTIFICATION:
        case RECEIPT_NOTIFICATION_REQUEST:
        case REQUEST_PRODUCT_ID:
        case RESPONSE_CODE:
        case NULL:
        default:
            // Op codes that never get responses here are logged and produce null.
            LOG.e("create unexpected FCPR op code", opCode);
            return null;
        }
    }
        
}
