/*
 * Immutable packet holding one crank speed in revolutions per minute, stamped with the caller's
 * timestamp and the CrankSpeedPacket type; toString appends "rpm" to the value.
 */
package com.ralrevio.connector.packets.cpm_csc;

import com.ralrevio.connector.packets.Packet;

public class CrankSpeedPacket  extends Packet {
	
	private final double crankSpeedRpm;

	public CrankSpeedPacket(long timestamp, double crankSpeedRpm) {
		super(Type.CrankSpeedPacket, timestamp);
		this.crankSpeedRpm = crankSpeedRpm;            
	}
	
	public double getCrankSpeedRpm() {
		return crankSpeedRpm;
	}

	@Override
	public String toString() {
		return "CrankSpeedPacket [" + crankSpeedRpm + "rpm]";
	}
}
