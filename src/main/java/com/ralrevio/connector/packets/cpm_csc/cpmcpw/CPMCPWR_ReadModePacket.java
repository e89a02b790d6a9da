/*
 * Decodes the reply to a read-mode command, whose one-byte payload names the trainer's current
 * mode, and builds the request, which is the bare opcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.Kickr;

public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {
	
	private final Kickr.BikeTrainerMode bikeTrainerMode;

	public CPMCPWR_ReadModePacket(CPMCPWR_RspCode rspCode, Decoder dec) {
		super(Type.CPMCPWR_ReadModePacket, rspCode);
		
		// The single unsigned byte is mapped through Kickr.BikeTrainerMode.fromCode; it is read
		// whatever the response code, so check getRspCode before relying on the mode.
		bikeTrainerMode = Kickr.BikeTrainerMode.fromCode(dec.uint8());
	}
	
	// ##################################################
	// # Accessors
	// ################################################## 

	public Kickr.BikeTrainerMode getBikeTrainerMode() {
		return bikeTrainerMode;
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_ReadModePacket [bikeTrainerMode=" + bikeTrainerMode
				+ ", getResponseCode()=" + getRspCode() + "]";
	}
	
	// ##################################################
	// # Encoders
	// ################################################## 

	public static byte encodeRequest() {		
		return CPMCPW_OpCode.TRAINER_READ_MODE.getCode();
	}
}
