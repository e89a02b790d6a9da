package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

public class CPMCPWR_InitSpindownBrakeOnPacket extends CPMCPWR_Packet {
	
	private static final Logger L = new Logger("CPMCPWR_InitSpindownBrakeOnPacket");
	
	protected CPMCPWR_InitSpindownBrakeOnPacket(CPMCPWR_RspCode rspCode) {
		super(Type.CPMCPWR_InitSpindownBrakeOnPacket, rspCode);
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownBrakeOnPacket [" + getRspCode() + "]";
	}

	// ##################################################
	// # Encoders
	// ################################################## 

	/**
	 * Request the trainer to perform a special-cased spindown where the virtual flywheel slows "normally",
	 * then slows to an anticipated rate, then brakes down to rest.  Essentially, spindown-with-braking.
	 * brake strength is a value from 0 to 1 (1=full brakes, 0=no brakes => normal spindown)
	 */
	public static byte[] encodeRequest(double brakePercent) {
		
		// Logged at error level even on normal use.
		L.e("encodeRequest: scale= " + brakePercent);
		
		// Negative input is clamped to zero, and input above 1.0 is clamped on the next line, so
		// the wire value stays within 0..16383.
		if (brakePercent < 0) brakePercent = 0;
		// Inverted on a 14-bit scale: 0 gives 16383, 1 gives 0, 0.25 gives (int)(0.75 * 16383) =
		// 12287.
		int brakeValue = (int)((1.0 - (brakePercent>1.0 ? 1.0 : brakePercent)) * ((1<<14) - 1));
		
		Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_INIT_BRAKE_ON_SPINDOWN.getCode()); // OPCODE
		encoder.uint16(brakeValue);
		
		return encoder.toByteArray();	     
	}
}
