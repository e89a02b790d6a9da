/*
 * Decodes the reply to a read-device-info command into a serial number and an ANT id, exposed
 * through the trainer device-info interface, and encodes the request as the opcode plus a 16-bit
 * little-endian argument.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {
	
	private final long serialNumber;
	private final int antId;

	public CPMCPWR_ReadDeviceInfoPacket(CPMCPWR_RspCode rspCode, Decoder dec) {
		super(Type.CPMCPWR_ReadDeviceInfoPacket, rspCode);
		
		// The serial is an unsigned 32-bit value, kept in a long because it can exceed
		// Integer.MAX_VALUE; the 16-bit ANT id follows it. Both are read whatever the response
		// code.
		serialNumber = dec.uint32();
		antId = dec.uint16();
	}

	// ##################################################
	// # Encoders
	// ################################################## 

	public static byte[] encodeRequest(int value) {		
		return new byte[] {
				CPMCPW_OpCode.READ_DEVICE_INFO.getCode(), 
				(byte)(value), 
				(byte)(value >> 8), 
        };
	}

	// -----------------------------------------------------
	// DeviceInfo Interface
	// ----------------------------------------------------- 

	@Override
	public long getSerialNumber() {
		return serialNumber;
	}

	@Override
	public int getAntId() {
		return antId;
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serialNumber
				+ ", antId=" + antId + "]";
	}
}
