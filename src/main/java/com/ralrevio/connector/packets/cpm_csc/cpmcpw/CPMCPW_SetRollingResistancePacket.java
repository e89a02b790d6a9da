package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

/**
 * Marker packet for opcode TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF. The payload bytes are not kept.
 */
public class CPMCPW_SetRollingResistancePacket extends CPMCPW_Packet {

    public CPMCPW_SetRollingResistancePacket(byte[] data) {
        super(Type.CPMCPW_SetRollingResistancePacket);
    }

    @Override
    public String toString() {
        return "CPMCPW_SetRollingResistancePacket []";
    }
}
