/*
 * Reply to a disable-JTAG command; it carries nothing beyond the response code parsed in
 * FCPR_Packet.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_DisableJTAGPacket extends FCPR_Packet {

    public FCPR_DisableJTAGPacket(byte[] payload) {
        super(Type.FCPR_DisableJTAGPacket, payload);
    }

    @Override
    public String toString() {
        return "FCPR_DisableJTAGPacket [successfull()=" + successfull() + "]";
    }
}
