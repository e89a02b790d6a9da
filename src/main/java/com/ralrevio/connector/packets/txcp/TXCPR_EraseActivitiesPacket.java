/*
 * Response packet for the erase-activities command, carrying only the response code; encodeRequest
 * produces the one-byte request, which takes no arguments.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_EraseActivitiesPacket extends TXCPR_Packet {

	public TXCPR_EraseActivitiesPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_EraseActivitiesPacket, rspCode);

	}

	public static byte encodeRequest() {
		return TXCP_OpCode.EraseActivities.getCode();
	}

	@Override
	public String toString() {
		return "TXCPR_EraseActivitiesPacket [getRspCode()=" + getRspCode() + "]";
	}

}
