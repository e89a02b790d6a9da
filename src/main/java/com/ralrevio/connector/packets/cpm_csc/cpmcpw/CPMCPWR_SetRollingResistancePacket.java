/*
 * Represents the reply to a crr setting request, which carries only a response code. encodeRequest
 * builds a three-byte request: the opcode plus the scaled coefficient.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetRollingResistancePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetRollingResistancePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetRollingResistancePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float crr) {
        // Scaled by 10000. Example: crr 0.004 becomes 40, sent as 0x28, 0x00.
        int crrInt = WFUtility.USHORT((int) (crr * 10000));
        return new byte[]{(byte) CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF.getCode(),
                (byte) (0xff & crrInt), (byte) (0xff & (crrInt >> 8))};
    }
}
