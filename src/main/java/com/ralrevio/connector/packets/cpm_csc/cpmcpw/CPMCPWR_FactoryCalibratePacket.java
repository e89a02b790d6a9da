/*
 * Decodes the reply to a factory-calibrate command, whose payload is one unsigned 16-bit strain
 * tick count, and encodes the request that sends a new tick value together with calibration flags.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet {
	
	private final int mStrainTicks;

	public CPMCPWR_FactoryCalibratePacket(CPMCPWR_RspCode rspCode, Decoder dec) {
		super(Type.CPMCPWR_FactoryCalibratePacket, rspCode);
		
		// Reads the next two bytes as an unsigned value in the range 0 to 65535, without checking
		// the response code first.
		mStrainTicks = dec.uint16();
	}
	
	// ##################################################
	// # Accessors
	// ################################################## 

	public int getStrainTicks() {
		return mStrainTicks;
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_FactoryCalibratePacket [mStrainTicks=" + mStrainTicks
				+ ", getResponseCode()=" + getRspCode() + "]";
	}
	
	// ##################################################
	// # Encoders
	// ################################################## 

	public static byte[] encodeRequest(int value, byte flags) {		
			
		// Four bytes: the opcode, the value's low byte and then its high byte, then the flags byte
		// passed through unchanged.
		return new byte[] {
				CPMCPW_OpCode.FACTORY_CALIBRATE.getCode(), // OPCODE
				(byte)(value), // NEW_TRAINER_TICKS_LOBYTE
				(byte)(value >> 8), // NEW_TRAINER_TICKS_HIBYTE
				flags, // CAL_FLAGS
		};
	}
}
