/*
 * Carries the sequence byte reported back for a data packet, taken from the first payload byte. An
 * empty payload makes the constructor throw ArrayIndexOutOfBoundsException.
 */
package com.ralrevio.connector.packets.firmware;

public class FCP_PacketResponsePacket extends FCP_Packet {
    
    protected final static byte WF_WFCP_RESPONSE_SEQUENCE_OFFSET = 0;
    
    private final byte sequence;

    public FCP_PacketResponsePacket(byte[] payload) {
        super(Type.FCP_PacketResponsePacket);
        
        sequence = payload[WF_WFCP_RESPONSE_SEQUENCE_OFFSET];
    }
    
    public byte getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "FCP_PacketResponsePacket [sequence=" + sequence + "]";
    }
}
