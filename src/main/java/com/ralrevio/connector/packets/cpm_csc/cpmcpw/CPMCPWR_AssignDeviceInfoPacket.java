/*
 * Holds the trainer's reply to an assign-device-info command, which carries only the response
 * code, and builds the matching request bytes.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet {
	
	public CPMCPWR_AssignDeviceInfoPacket(CPMCPWR_RspCode rspCode) {
		super(Type.CPMCPWR_AssignDeviceInfoPacket, rspCode);
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_AssignDeviceInfoPacket [" + getRspCode() + "]";
	}
	
	// ##################################################
	// # Encoders
	// ################################################## 

	public static byte[] encodeRequest(int mAntId, int mDevNum, long mSnn) {
		// Nine bytes: the opcode, then the ANT id and device number as little-endian 16-bit
		// values, then the serial as little-endian 32 bits; each cast keeps only the low 8 bits,
		// so an ANT id of 0x1234 is sent as 0x34 then 0x12.
		return new byte[] {
				CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode(), // OPCODE
				(byte)(mAntId), // ANT_ID_LOBYTE
				(byte)(mAntId >> 8), // ANT_ID_HIBYTE
				(byte)(mDevNum), // DEVNUM_LOBYTE
				(byte)(mDevNum >> 8), // DEVNUM_HIBYTE
				(byte)(mSnn), // SNN_BYTE_0
				(byte)(mSnn >> 8), // SNN_BYTE_1
				(byte)(mSnn >> 16), // SNN_BYTE_2
				(byte)(mSnn >> 24), // SNN_BYTE_3
		};
	}
}
