/*
 * Reply to a self-test command; it keeps only the response code from FCPR_Packet and reports
 * whether that code was success.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_SelfTestCommandPacket extends FCPR_Packet {

    public FCPR_SelfTestCommandPacket(byte[] payload) {
        super(Type.FCPR_SelfTestCommandPacket, payload);
    }
    
    @Override
    public String toString() {
        return "FCPR_SelfTestCommandPacket [successfull()=" + successfull() + "]";
    }
}
