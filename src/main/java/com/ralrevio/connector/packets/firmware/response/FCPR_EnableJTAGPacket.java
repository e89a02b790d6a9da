/*
 * Reply to an enable-JTAG command; it carries nothing beyond the response code parsed in
 * FCPR_Packet.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_EnableJTAGPacket extends FCPR_Packet {

    public FCPR_EnableJTAGPacket(byte[] payload) {
        super(Type.FCPR_EnableJTAGPacket, payload);
    }
    
    @Override
    public String toString() {
        return "FCPR_EnableJTAGPacket [successfull()=" + successfull() + "]";
    }
}
