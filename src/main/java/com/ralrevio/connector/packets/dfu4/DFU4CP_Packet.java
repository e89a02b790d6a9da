/*
 * Decodes DFU control-point notifications for a second protocol variant. It has its own op code
 * table, in which 0x30, 0x31 and 0x32 mean DFU info, product info and exit. The create method
 * reads one unsigned byte as the op code and copies the rest as the payload. It then builds a
 * receipt, DFU-info or product-info packet, or passes response payloads to DFU4CPR_Packet.create.
 * Unknown bytes map to NULL and, like op codes with no decoder here, produce null. DFU4CP_ReqCode
 * maps a separate set of single-byte codes the same way, falling back to NULL.
 */
package com.ralrevio.connector.packets.dfu4;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;

public abstract class DFU4CP_Packet extends Packet {
    
    /**
     * All values are below 0x80, so each narrowed byte equals its unsigned wire value.
     */
    public enum DFU4CP_OpCode {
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
        REQUEST_DFU_INFO                (0x30),
        REQUEST_PRODUCT_INFO            (0x31),
        EXIT_DFU                        (0x32),
        NULL                            (0x00);
        
        private final byte code;
        
        DFU4CP_OpCode(int code) {
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }
        
        private static final DFU4CP_OpCode[] VALUES = values();
        
        /**
         * The stored byte is widened to int for the compare. An unmatched code returns NULL, the
         * same constant that 0x00 maps to.
         */
        public static DFU4CP_OpCode fromCode(int code) {
            for (DFU4CP_OpCode e : VALUES)
                if (e.getCode() == code)
                    return e;
            
            return NULL;
        }
    }
    
    /**
     * Request codes 0x01 to 0x04; each fromCode lookup scans the cached array and returns NULL
     * when nothing matches.
     */
    public enum DFU4CP_ReqCode {
    	NULL				(0x00),
    	REQ_OP_CODE_SD		(0x01),
    	REQ_OP_CODE_BL		(0x02),
    	REQ_OP_CODE_SD_AND_BL(0x03),
    	REQ_OP_CODE_APP		(0x04);
	
		
		private final byte code;
		
		DFU4CP_ReqCode(int code) {
	        this.code = (byte) code;
	    }
	
		public byte getCode() {
	        return code;
	    }

		private static final DFU4CP_ReqCode[] VALUES = values();
		
		public static DFU4CP_ReqCode fromCode(int code) {
		    for (DFU4CP_ReqCode e : VALUES)
		        if (e.getCode() == code)
		            return e;
		    
		    return NULL;
		}    			
    }

    
    public DFU4CP_Packet(Type type) {
        super(type);
    }
    
    protected static final int DFU4CP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0;
    
    public static DFU4CP_Packet create(Decoder decoder) {
        // The op code is read before the remaining bytes are copied, so the payload excludes it.
        final DFU4CP_OpCode opCode = DFU4CP_OpCode.fromCode(decoder.uint8());
        final byte[] payload = decoder.copyRemaining();
        
        switch (opCode) {
        
        // Payloads for responses are decoded further by the response class, which keeps its own
        // layout.
        case RESPONSE_CODE:
            return DFU4CPR_Packet.create(payload);
        case RECEIPT_NOTIFICATION:
            return new DFU4CP_ReceiptNotificationPacket(payload);
        case REQUEST_DFU_INFO:
            return new DFU4CP_RequestDfuInfoPacket(payload);
        case REQUEST_PRODUCT_INFO:    
            return new DFU4CP_RequestProductInfoPacket(payload);
        	
        // No decoder exists for these op codes here, so they return null.
        case ACTIVATE_AND_RESET:
        case EXIT_DFU:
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
