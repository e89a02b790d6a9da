/*
 * Turns DFU control-point notifications into packet objects. The create method reads one unsigned
 * byte as the op code and maps it through DFUCP_OpCode.fromCode, then copies the remaining bytes
 * as the payload and picks a subclass to build. Payloads that begin with the response-code op code
 * go to DFUCPR_Packet.create, which reads the payload again. Any op code with no decoder here,
 * including unknown bytes that map to NULL, yields null, so callers must check the result.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;

public abstract class DFUCP_Packet extends Packet {
    
    /**
     * Each constant stores its wire value narrowed to a byte. All values are below 0x80, so each
     * stored byte equals its unsigned value.
     */
    public enum DFUCP_OpCode {
        START_DFU                       (0x01),
        INIT_DFU_PARAMS                 (0x02),
        RECEIVE_FIRMWARE_IMAGE          (0x03),
        VALIDATE_FIRMWARE               (0x04),
        ACTIVATE_AND_RESET              (0x05),
        RESET_SYSTEM                    (0x06),
        REPORT_RECEIVED_SIZE            (0x07),
        RECEIPT_NOTIFICATION_REQUEST    (0x08),
        RESPONSE_CODE                   (0x10),
        RECEIPT_NOTIFICATION            (0x11),
        REQUEST_PRODUCT_ID              (0x30),
        HARD_RESET                      (0x32),
        EXIT_DFU                        (0x31),
        NULL                            (0x00);
        
        private final byte code;
        
        DFUCP_OpCode(int code) {
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }
        
        /**
         * Cached once because values() builds a new array on every call.
         */
        private static final DFUCP_OpCode[] VALUES = values();
        
        /**
         * The byte from getCode() is widened to int before the compare. An unsigned input such as
         * 0x11 matches RECEIPT_NOTIFICATION. Any byte with no constant, and 0x00 itself, returns
         * NULL.
         */
        public static DFUCP_OpCode fromCode(int code) {
            for (DFUCP_OpCode e : VALUES)
                if (e.getCode() == code)
                    return e;
            
            return NULL;
        }
    }
    
    public DFUCP_Packet(Type type) {
        super(type);
    }
    
    protected static final int DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0;
    
    public static DFUCP_Packet create(Decoder decoder) {
        // The op code is consumed before copyRemaining, so the payload excludes it. For example,
        // bytes 11 00 10 00 00 give RECEIPT_NOTIFICATION with the 4-byte payload 00 10 00 00.
        final DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(decoder.uint8());
        final byte[] payload = decoder.copyRemaining();
        
        switch (opCode) {
        case REQUEST_PRODUCT_ID:
            return new DFUCP_RequestProductIdPacket(payload);
        case RESPONSE_CODE:
            return DFUCPR_Packet.create(payload);
        case RECEIPT_NOTIFICATION:
            return new DFUCP_ReceiptNotificationPacket(payload);
            
        // These op codes have no decoder here and fall through to null, the same as unknown codes.
        case ACTIVATE_AND_RESET:
        case EXIT_DFU:
        case HARD_RESET:
        case INIT_DFU_PARAMS:
        case NULL:
        case RECEIPT_NOTIFICATION_REQUEST:
        case RECEIVE_FIRMWARE_IMAGE:
        case REPORT_RECEIVED_SIZE:
        case RESET_SYSTEM:
        case START_DFU:
        case VALIDATE_FIRMWARE:
        default:
            return null;
        }
    }
    
}
