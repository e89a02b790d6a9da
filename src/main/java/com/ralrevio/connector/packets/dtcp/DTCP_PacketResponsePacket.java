/*
 * Represents a per-packet acknowledgement from the device, holding the sequence number taken from
 * the first byte after the PACKET_RESPONSE opcode.
 */
package com.ralrevio.connector.packets.dtcp;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Convert;

/**
 * This class implements {@link DTCP_OpCode#PACKET_RESPONSE}
 */
public class DTCP_PacketResponsePacket extends DTCP_Packet {
    private final int sequence;

    public DTCP_PacketResponsePacket(byte[] value) {
        super(Packet.Type.DTCP_PacketResponsePacket);
        // value is the payload after the opcode and must hold at least one byte. The conversion is
        // delegated to Convert.decode1Byte.
        this.sequence = Convert.decode1Byte(value[0]);
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "DTCP_PacketResponsePacket [sequence=" + sequence + "]";
    }
}
