/*
 * Entry point for decoding a user-data control point frame: it reads the first byte as a type code
 * and passes the rest to the event or response decoder. The opcode enum here serves both
 * directions. Request encoders write it as their first byte, and response decoding reads it right
 * after the type byte.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class GCUDCP_Packet extends Packet {
	
	protected GCUDCP_Packet(Type type) {
		super(type);
	}
	
    public static GCUDCP_Packet create(Decoder decoder) throws PacketDecodingError {

        int typeCodeCode = decoder.uint8();
        // Only 0xFD and 0xFE are known; any other first byte throws before anything else is read.
        UDCP_TypeCode typeCode = UDCP_TypeCode.fromCode(typeCodeCode);
        if (typeCode == null) {
            throw new PacketDecodingError("GCUDCP_Packet invalid UDCP_TypeCode " + typeCodeCode);
        }

        switch (typeCode) {
        case EVENT_PACKET:
            return GCUDCPE_Packet.create(decoder);
        case RESPONSE_PACKET:
            return GCUDCPR_Packet.create(decoder);
        }

        // The switch has no default, so the compiler needs a return here; with both type codes
        // handled above, this line is not reached.
        return null;
    }
	
    public enum UDCP_TypeCode {
    	EVENT_PACKET    (0xFD),
        RESPONSE_PACKET (0xFE);

        /**
         * Built once in the static block from values(). Codes must stay distinct, or a later
         * constant would replace an earlier one in the lookup; the same holds for the other
         * CODE_LOOKUP tables.
         */
        private static final SparseArray<UDCP_TypeCode> CODE_LOOKUP = new SparseArray<UDCP_TypeCode>();
        
        static {
            for (UDCP_TypeCode typeCode : UDCP_TypeCode.values()) {
                CODE_LOOKUP.put(typeCode.getCode(), typeCode);
            }
        }

        private final int code;

        private UDCP_TypeCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static UDCP_TypeCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
	/**
	 * fromCode returns null for a byte not listed here, such as 0x02, and GCUDCPR_Packet.create
	 * turns that into a PacketDecodingError. NONE decodes, but create rejects it.
	 */
	public enum GCUDCP_OpCode {
		NONE                  	                    		(0x00),
		UPDATE_USER_INFO                                    (0x01),
		REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS           (0x0B),
		BEGIN_UPLOAD                                        (0x1F),
		SEND_UPLOAD_CHUNK                                   (0x20),
		FINISH_UPLOAD                                       (0x21),
		CANCEL_UPLOAD                                       (0x23),
		REQUEST_UPLOAD_PROCESSING_STATUS                    (0x24),
		BEGIN_UPLOAD_ISSUES_FETCH                           (0x33),
		CANCEL_UPLOAD_ISSUES_FETCH                          (0x34);
		

	    private static final SparseArray<GCUDCP_OpCode> CODE_LOOKUP = new SparseArray<GCUDCP_OpCode>();
	    
	    static {
	    	for (GCUDCP_OpCode OpCode : GCUDCP_OpCode.values()) {
	    		CODE_LOOKUP.put(OpCode.getCode(), OpCode);
	        }
	    }

	    private final int code;

	    private GCUDCP_OpCode(int code) {
	        this.code = code;
	    }

	    public int getCode() {
	        return code;
	    }

	    public static GCUDCP_OpCode fromCode(int code) {
	        return CODE_LOOKUP.get(code);
	    }
	}
}
