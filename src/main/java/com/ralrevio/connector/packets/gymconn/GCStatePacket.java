/*
 * Reads exactly one byte from the Decoder and maps it to an FEStateCode through
 * FEState.FEStateCode.fromCode, storing the result for getFEState and toString.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.capabilities.fitequip.FEState.FEStateCode;
import com.ralrevio.connector.packets.Packet;

public class GCStatePacket extends Packet {
	
	private final FEStateCode stateCode;
	
	public GCStatePacket(Decoder decoder) {
		super(Packet.Type.GCStatePacket);
		
		stateCode = FEState.FEStateCode.fromCode(decoder.uint8());
	}
	
	public FEStateCode getFEState() {
		return stateCode;
	}

	@Override
	public String toString() {
		return "GCStatePacket [stateCode=" + stateCode.toString() + "]";
	}
	
}
