package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

public class CPMCPWR_SetBrakeStrengthFactorPacket extends CPMCPWR_Packet {
	
	/**
	 * The decoder is accepted but no payload is read from it.
	 */
	public CPMCPWR_SetBrakeStrengthFactorPacket(CPMCPWR_RspCode rspCode, Decoder dec) {
		super(Type.CPMCPWR_SetBrakeStrengthFactorPacket, rspCode);
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_SetModeStdPacket [getRspCode()=" + getRspCode() + "]";
	}

	// ##################################################
	// # Encoders
	// ################################################## 

	// 16-bit unsigned factor where 1000 is maximum resistance and 0 is no resistance. A value of 800 would impose 80% of maximum resistance.
	public static byte[] encodeReq(double brake_strength_factor) {
		
		// The input is scaled by 1000 below before 16-bit encoding, so only small values fit the
		// field.
		double factor = brake_strength_factor; 
		
		Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.getCode()); // OPCODE
		encoder.uint16((int)(factor * 1000.0));
		
		return encoder.toByteArray();	     
	}
}
