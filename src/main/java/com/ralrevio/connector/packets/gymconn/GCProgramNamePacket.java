/*
 * Decodes a GymConnect program name as one UTF-8 string from the Decoder; unlike DeviceNamePacket,
 * no trimming is applied.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class GCProgramNamePacket extends Packet {
	
	private final String programName;
	
	public GCProgramNamePacket(Decoder decoder) {
		super(Packet.Type.GCProgramNamePacket);
		
		programName = decoder.utf8();
	}
	
	public String getFEProgramName() {
		return programName;
	}
	
	@Override
	public String toString() {
		return "GCProgramNamePacket [programName=" + programName + "]";
	}
	
}
