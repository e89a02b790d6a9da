/*
 * Abstract base that only forwards a packet type to Packet.
 */
package com.ralrevio.connector.packets.bolt;

import com.ralrevio.connector.packets.Packet;

public abstract class BPacket extends Packet {
	
	public BPacket(Packet.Type packetType) {
		super(packetType);
	}
}
