/*
 * Marks that self-test info arrived; the payload is accepted but none of it is read or kept.
 */
package com.ralrevio.connector.packets.firmware;

public class FCP_SelfTestInfoPacket extends FCP_Packet {
    
    public FCP_SelfTestInfoPacket(byte[] payload) {
        super(Type.FCP_SelfTestInfoPacket);
    }

    @Override
    public String toString() {
        return "FCP_SelfTestInfoPacket []";
    }
}
