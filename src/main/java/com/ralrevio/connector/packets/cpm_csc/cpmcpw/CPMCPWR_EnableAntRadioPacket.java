/*
 * Represents the reply to an enable-ANT-radio command, which has no payload beyond the response
 * code, and encodes the request.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet {
	
	public CPMCPWR_EnableAntRadioPacket(CPMCPWR_RspCode rspCode) {
		super(Type.CPMCPWR_EnableAntRadioPacket, rspCode);
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_EnableAntRadioPacket [getRspCode()=" + getRspCode() + "]";
	}
	
	// ##################################################
	// # Encoders
	// ################################################## 

	public static byte[] encodeRequest(boolean enable) {		
		// Two bytes: the opcode, then 0x01 to switch the radio on or 0x00 to switch it off.
		return new byte[] {
				CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode(),
            	(byte)(enable ? 0x01 : 0x00)
		};
	}
}
