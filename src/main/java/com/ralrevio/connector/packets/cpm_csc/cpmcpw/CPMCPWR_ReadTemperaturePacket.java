/*
 * Decodes the reply to a read-temperature command, which carries one unsigned byte, and builds the
 * request as the bare opcode byte.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_ReadTemperaturePacket extends CPMCPWR_Packet {
	
	private final int temperature;

	public CPMCPWR_ReadTemperaturePacket(CPMCPWR_RspCode rspCode, Decoder dec) {
		super(Type.CPMCPWR_ReadTemperaturePacket, rspCode);
		
		// Read as unsigned, so the value ranges from 0 to 255 and is never negative; it is read
		// whatever the response code, so check getRspCode before using it.
		temperature = dec.uint8();			
	}

	// ##################################################
	// # Accessors
	// ################################################## 

	public int getTemperature() {
		return temperature;
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_ReadTemperaturePacket [temperature=" + temperature
				+ ", getResponseCode()=" + getRspCode() + "]";
	}
	
	// ##################################################
	// # Encoders
	// ################################################## 

	public static byte encodeRequest() {		
		return CPMCPW_OpCode.READ_TEMPERATURE.getCode();
	}
}
