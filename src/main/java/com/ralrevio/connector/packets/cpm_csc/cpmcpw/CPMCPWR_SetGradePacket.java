/*
 * Represents the reply to a set-grade command, which carries only the response code, and encodes a
 * grade fraction as a 16-bit argument.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {
	
	public CPMCPWR_SetGradePacket(CPMCPWR_RspCode rspCode) {
		super(Type.CPMCPWR_SetGradePacket, rspCode);
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_SetGradePacket [" + getRspCode() + "]";
	}
	
	// ##################################################
	// # Encoders
	// ################################################## 

	// Set the grade, -1.0 (-100%) to +1.0 (+100%).
	// 2 bytes, range is 0x0000 (-100%) to 0xFFFF (+100%)
	public static byte[] encodeRequest(float grade) {
		// Maps grade linearly from -1..+1 onto 0..65536 using float math: grade 0 gives 32768
		// (0x8000), and 0.05 gives 34406 (0x8666), which is sent low byte 0x66 first.
		int hex = WFUtility.USHORT((int) ((65536 * (1 + grade)) / 2)); 
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_GRADE.getCode(), // OPCODE
				(byte)(hex), // GRADE_ARG_LOBYTE
				(byte)(hex >> 8), // GRADE_ARG_HIBYTE
		};
	}
}
