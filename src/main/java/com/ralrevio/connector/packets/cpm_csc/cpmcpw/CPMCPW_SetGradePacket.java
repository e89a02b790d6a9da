/*
 * Marks a received set-grade opcode. The constructor ignores the payload bytes and keeps no
 * fields.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPW_SetGradePacket extends CPMCPW_Packet {

    public CPMCPW_SetGradePacket(byte[] data) {
        super(Type.CPMCPW_SetGradePacket);
    }

    @Override
    public String toString() {
        return "CPMCPW_SetGradePacket []";
    }
}
