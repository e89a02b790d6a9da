/*
 * Reply to an end-transfer command; only the response code from FCPR_Packet is kept, and toString
 * shows it.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_EndTransferPacket extends FCPR_Packet {

    public FCPR_EndTransferPacket(byte[] payload) {
        super(Type.FCPR_EndTransferPacket, payload);
    }
    
    @Override
    public String toString() {
        return "FCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
    }
}
