/*
 * Decodes the reply to a read-capabilities command into an unsigned 16-bit capability word and
 * encodes the request with a 16-bit argument.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {
	
	private final int deviceCapabilities;

	public CPMCPWR_ReadDeviceCapabilitiesPacket(CPMCPWR_RspCode rspCode, Decoder dec) {
		super(Type.CPMCPWR_ReadDeviceCapabilitiesPacket, rspCode);
		
		// On failure nothing is read and the field is -1, a value no unsigned 16-bit word can
		// take, so it marks a failed reply.
		if (rspCode.success()) {		
			deviceCapabilities = dec.uint16();
		} else {
			deviceCapabilities = -1;
		}
	}

	public int getDeviceCapabilities() {
		return deviceCapabilities;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities="
				+ deviceCapabilities + "]";
	}
	
	// ##################################################
	// # Encoders
	// ################################################## 

	public static byte[] encodeRequest(int value) {		
		return new byte[] {
				CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode(), 
				(byte)(value), 
				(byte)(value >> 8), 
        };
	}

}
