/*
 * Builds the user-info update as a series of packets and decodes the one-byte finish code in the
 * reply. encodeRequest packs the fields that are present (weight, age, gender, name) into one
 * payload and sets a flag bit for each. It computes one CRC16 over that payload, then splits it so
 * that each packet holds at most 20 bytes. The BEGIN bit goes only on the first packet, and the
 * CRC and FINISH bits only on the last. The returned array holds the packets in payload order.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class GCUDCPR_UserDataInputPacket extends GCUDCPR_Packet {

    /**
     * No packet built by encodeRequest is longer than this: the opcode and flag bytes plus 18 data
     * bytes, or plus 2 CRC bytes and 16 data bytes.
     */
    private static final int GCUDPR_MAX_PACKET_LENGTH = 20;
    private static final int GCUDPR_MAX_PAYLOAD_LENGTH = 19;
    private static final int GCUDCPR_BEGIN_FLAG_BIT              = 0x01 ;
    private static final int GCUDCPR_FINISH_FLAG_BIT             = 0x02 ;
    private static final int GCUDCPR_CRC_FLAG_BIT                = 0x04 ;
    private static final int GCUDCPR_WEIGHT_FLAG_BIT             = 0x10 ;
    private static final int GCUDCPR_AGE_FLAG_BIT               = 0x20 ;    
    private static final int GCUDCPR_GENDER_FLAG_BIT          = 0x40 ;
    private static final int GCUDCPR_NAME_FLAG_BIT             = 0x80 ;
    
    private static final Logger L = new Logger("GCUDCPR_UserDataInputPacket");
    
	public GCUDCPR_UserDataInputPacket(GCUDCP_RspCode rspCode, Decoder decoder) throws PacketDecodingError {
		super(Type.GCUDCPR_UserDataInputPacket, rspCode);
		// GCUDCPR_Packet.create has already read the opcode and response-code bytes, so only the
		// finish-code byte remains.
		int userDataControlPointCode = decoder.uint8(); 
		UDCP_FinishCode code = UDCP_FinishCode.fromCode(userDataControlPointCode);
		if (code == null)
			throw new PacketDecodingError("GCUDCPR_UserDataInputPacket invalid UDCP_FinishCode " + userDataControlPointCode);
		this.finishCode= code;
	}
	
    public static Array<byte[]> encodeRequest(Weight weight, Integer age, GymConnUserData.FEGender gender, String name) {
    	Array<byte[]> packetArray = new Array<byte[]>();
        Encoder weightEncoder = new Encoder();
        // BEGIN marks the first packet; the reset at the end of the loop clears it after one pass.
        int flag = GCUDCPR_BEGIN_FLAG_BIT ;
        if(weight!=null) {
            // Weight goes out in tenths of a kilogram as 2 bytes, so 72.5 kg becomes 725; the cast
            // truncates anything finer than 0.1 kg.
            weightEncoder.uint16((int)(weight.asKilograms()*10)); 
            flag |=  GCUDCPR_WEIGHT_FLAG_BIT;
        }
        if(age!=null) {
        	weightEncoder.uint8(age.byteValue()); 
        	flag |= GCUDCPR_AGE_FLAG_BIT ;
        }	
        if(gender!=null) {
        	weightEncoder.uint8((byte)gender.getCode()); 
        	flag |= GCUDCPR_GENDER_FLAG_BIT;
        }
        // The name is the last field and has no length prefix, so its length follows from the
        // total payload; a long name only adds packets.
        if (name != null) {
            byte[] nameBytes = null;
            try {
                nameBytes = name.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the name is left out and its flag stays clear, and the other
                // fields are still sent.
                L.e("encodeRequest UnsupportedEncodingException", e.getMessage());
                e.printStackTrace();
            }
            if (nameBytes != null) {
	            weightEncoder.bytes(nameBytes);
                flag |=  GCUDCPR_NAME_FLAG_BIT;
            }
        }
        byte[] payload = weightEncoder.toByteArray();
        int current_write_offset = 0 ;
        // One CRC covers the whole payload across all packets and is written once, in the packet
        // that carries the FINISH bit.
        int crc = BTLEDataStream.computeCRC16(payload);
        // Split the payload into packets; the CRC and finish flag go into the packet with room for the CRC
        while(current_write_offset < payload.length) {
            Encoder encoder = new Encoder();  		
	        int remaining = Math.min(payload.length - current_write_offset, GCUDPR_MAX_PAYLOAD_LENGTH - 1) ;
	        // A packet needs 2 spare bytes for the CRC; the 1-byte flag field is counted inside
	        // the 19. For example, a 30-byte payload gives packets of 18 and 12, and only the
	        // second carries the CRC and finish flag. A last 17 or 18 bytes go out as 16 and the
	        // rest follows with the CRC. An empty payload sends no packets at all.
	        if ((GCUDPR_MAX_PAYLOAD_LENGTH - 1 - remaining) >= 2) {
	    	        flag |=  GCUDCPR_CRC_FLAG_BIT;
	    	        flag |= GCUDCPR_FINISH_FLAG_BIT;
	        } else if (remaining == payload.length - current_write_offset) {
	            remaining = GCUDPR_MAX_PAYLOAD_LENGTH - 3;
	        }
	        encoder.uint8( GCUDCP_OpCode.UPDATE_USER_INFO.getCode());
	        // Packet layout: opcode, flag byte, a 2-byte CRC only when its bit is set, then this
	        // packet's slice of the payload.
	        encoder.uint8(flag & 0xFF);
	        if((flag & GCUDCPR_CRC_FLAG_BIT) >0)
	        		encoder.uint16(crc);
	        encoder.bytes(Arrays.copyOfRange(payload, current_write_offset, current_write_offset+remaining));
	        packetArray.add(encoder.toByteArray());
	        current_write_offset += remaining;
            // Later packets keep only the NAME bit, so BEGIN and the weight, age and gender bits
            // appear only in the first packet. A 10-byte payload gives one packet with BEGIN, CRC
            // and FINISH all set.
            flag = (flag & GCUDCPR_NAME_FLAG_BIT);
        }
	        return packetArray;
    }
    
	public UDCP_FinishCode getFinishCode() {
		return finishCode;
	}
	private final UDCP_FinishCode finishCode;

    @Override
    public String toString() {
        // Prints only the response code, not the finish code.
        return "GCUDCPR_UserDataInputPacket [getRspCode()=" + getRspCode() + "]";
    }
    
    /**
     * fromCode returns null for any byte outside 0x00 to 0x03, which the constructor rejects.
     * success() is true only for SUCCESS and is separate from the response code's own success().
     */
    public enum UDCP_FinishCode {
        NONE              (0x00),
        SUCCESS           (0x01),
        BAD_CHECKSUM      (0x02),
        REJECTED          (0x03);

        private static final SparseArray<UDCP_FinishCode> CODE_LOOKUP = new SparseArray<UDCP_FinishCode>();
        
        static {
            for (UDCP_FinishCode Code : UDCP_FinishCode.values()) {
                CODE_LOOKUP.put(Code.getCode(), Code);
            }
        }

        private final int code;

        private UDCP_FinishCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static UDCP_FinishCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        public boolean success() {
            return this == SUCCESS;
        }
    }
}
