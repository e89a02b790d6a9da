/*
 * Response packet for the abort-operation command, carrying only the response code; the request is
 * a single opcode byte with no arguments.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_AbortOperationPacket extends TXCPR_Packet {

	protected TXCPR_AbortOperationPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_AbortOperationPacket, rspCode);
	}

	public static byte encodeRequest() {
		return TXCP_OpCode.AbortOperation.getCode();
	}

	@Override
	public String toString() {
		return "TXCPR_AbortOperationPacket [getRspCode()=" + getRspCode() + "]";
	}
	
}
