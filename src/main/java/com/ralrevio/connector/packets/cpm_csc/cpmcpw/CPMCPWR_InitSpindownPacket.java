package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_InitSpindownPacket extends CPMCPWR_Packet {
	
	public CPMCPWR_InitSpindownPacket(CPMCPWR_RspCode rspCode) {
		super(Type.CPMCPWR_InitSpindownPacket, rspCode);
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownPacket [" + getRspCode() + "]";
	}

	// ##################################################
	// # Encoders
	// ################################################## 

	/**
	 * Cause the trainer to initiate its "manual" spindown curve.  Essentially, normal spindown with no braking.
	 */
	public static byte encodeRequest() {
		// The request is the single opcode byte with no arguments.
		return CPMCPW_OpCode.TRAINER_INIT_SPINDOWN.getCode();
	}
}
