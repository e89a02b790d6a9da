/*
 * Reply to a go-to-DFU-mode command, exposing only whether FCPR_Packet decoded a success code.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_GoToDfuModePacket extends FCPR_Packet {
	
	public FCPR_GoToDfuModePacket(byte[] payload) {
		super(Type.FCPR_GoToDfuModePacket, payload);
	}

	@Override
	public String toString() {
		return "FCPR_GoToDfuModePacket [successfull()=" + successfull() + "]";
	}
}
