/*
 * Decodes a GymConnect state name as one UTF-8 string from the Decoder, kept exactly as decoded,
 * and exposes it through getFEStateName.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class GCStateNamePacket extends Packet {
	
	private final String stateName;
	
	public GCStateNamePacket(Decoder decoder) {
		super(Packet.Type.GCStateNamePacket);
		
		stateName = decoder.utf8();
	}
	
	public String getFEStateName() {
		return stateName;
	}
	
	@Override
	public String toString() {
		return "GCStateNamePacket [stateName=" + stateName + "]";
	}
	
}
