/*
 * Base for replies to control point commands: every reply payload starts with the op code being
 * answered, then a response code. The constructor turns byte 1 into a response code, and create
 * picks the subclass from byte 0, so payloads need at least two bytes. Subclasses read their own
 * fields from byte 2 onward, mostly only when successfull() is true. Op codes without a reply
 * class here are logged and produce null.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

public abstract class FCPR_Packet extends FCP_Packet {

    protected enum FCP_RspCodes {
        RESERVED                    (0x00),
        SUCCESS                     (0x01),
        UNSPECIFIED_ERROR           (0x02),
        INIT_DATA_TRANSFER_FAILED   (0x03),
        WRONG_STATE                 (0x04),
        OPCODE_NOT_SUPPORTED        (0x05),
        NOT_READY                   (0x06),
        ENABLE_DEBUG_FAILED         (0x07),
        AUTHENTICATION_FAILED       (0x08),
        DEVICE_INFO_MISMATCH        (0x09);
        
        /**
         * Cached once because values() returns a new array on each call.
         */
        private static final FCP_RspCodes VALUES[] = FCPR_Packet.FCP_RspCodes.values();
        
        private final byte code;
        
        private FCP_RspCodes(int code) {
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }
        
        /**
         * Does a linear search over the cached values. A byte with no match, such as 0x0A, becomes
         * UNSPECIFIED_ERROR rather than null, so getRspCode never returns null.
         */
        public static FCP_RspCodes fromCode(byte code) {
            for (FCP_RspCodes rs : VALUES) {
                if (rs.getCode() == code) {
                    return rs;
                }
            }
            
            return UNSPECIFIED_ERROR;
        }

    }

    private static final String TAG = "FCPR_Packet";

    protected final static byte WF_WFCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    
    protected final static byte WF_WFCP_RESPONSE_CODE_OFFSET = 1;
    
    /**
     * Offsets 2 and 3 are used only by the init-data-transfer reply; the other subclasses index
     * their payloads with literal positions.
     */
    protected final static byte WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET = 2;
    
    protected final static byte WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET = 3;

    private final static Logger L = new Logger(TAG);
    
    private final FCP_RspCodes rspCode;
    
    protected FCPR_Packet(Type type, byte[] payload) {
        super(type);
        
        rspCode = FCP_RspCodes.fromCode(payload[WF_WFCP_RESPONSE_CODE_OFFSET]);
    }
    
    public FCP_RspCodes getRspCode() {
        return rspCode;
    }

    /**
     * Only SUCCESS (0x01) counts; RESERVED, all error codes and unknown bytes are failures.
     */
    public boolean successfull() {
        return rspCode == FCP_RspCodes.SUCCESS;
    }

    public static FCPR_Packet create(byte[] payload) {
        FCP_OpCode op_code = FCP_Packet.FCP_OpCode.fromCode(payload[WF_WFCP_RESPONSE_TO_OPCODE_OFFSET]);
        if (op_code == null) {
            L.e("create unexpected FCPR op code", op_code);
            return null;
        }
        switch (op_code) {
        case GET_BOOTLOAD_VERSION:
            return new FCPR_BootloadVersionPacket(payload);
        case INIT_DATA_TRANSFER:
            return new FCPR_InitDataTansferPacket(payload);
        case END_TRANSFER:
            return new FCPR_EndTransferPacket(payload);
        case ENABLE_DEBUG:
            return new FCPR_EnableDebugPacket(payload);
        case DISABLE_DEBUG:
            return new FCPR_DisableDebugPacket(payload);
        case ENABLE_JTAG:
            return new FCPR_EnableJTAGPacket(payload);
        case DISABLE_JTAG:
            return new FCPR_DisableJTAGPacket(payload);
        case READ_DEVICE_INFO:
            return new FCPR_ReadDeviceInfoPacket(payload);
        case SELF_TEST_COMMAND:
            return new FCPR_SelfTestCommandPacket(payload);
        case GOTO_DFU_MODE:
        	return new FCPR_GoToDfuModePacket(payload);
        default:
            L.e("create unexpected FCPR op code", op_code);
        }
        
        return null;
    }


    
}
