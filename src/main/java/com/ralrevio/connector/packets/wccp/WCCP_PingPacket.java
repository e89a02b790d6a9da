/*
 * Represents a ping from the peer; its reply is three fixed bytes: the response opcode, the ping
 * opcode and the SUCCESS code.
 */
package com.ralrevio.connector.packets.wccp;

public class WCCP_PingPacket extends WCCP_Packet {
	
	
	private static final byte[] PING_RSP = new byte[] {
		WCCP_OpCode.RESPONSE.getCode(),
		WCCP_OpCode.PING.getCode(),
		WCCPR_Packet.WCCPR_RspCode.SUCCESS.getCode()
	};
	

	public WCCP_PingPacket() {
		super(Type.WCCP_PingPacket);
	}

	/**
	 * Returns the same shared array on every call, so callers must not modify it.
	 */
	public static byte[] encodePingRsp() {
		return PING_RSP;
	}
	
	@Override
	public String toString() {
		return "WCCP_PingPacket []";
	}

}
