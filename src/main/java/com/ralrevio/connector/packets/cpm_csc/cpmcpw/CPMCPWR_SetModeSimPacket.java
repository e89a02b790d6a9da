/*
 * Represents the reply to a simulation mode request, which carries only a response code.
 * encodeRequest builds the request from grade, crr and c as three 16-bit fields after the opcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetModeSimPacket extends CPMCPWR_Packet {

    public CPMCPWR_SetModeSimPacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetModeSimPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeSimPacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float grade, float crr, float c) {
        // Each value is scaled to an integer (grade ×100, crr ×10000, c ×1000), passed through
        // WFUtility.USHORT and written low byte first. Example: grade 2.5 becomes 250, sent as
        // 0xFA, 0x00.
        int scaledGrade = WFUtility.USHORT((int) (grade * 100));
        int scaledCrr = WFUtility.USHORT((int) (crr * 10000));
        int scaledC = WFUtility.USHORT((int) (c * 1000));
        return new byte[]{
                (byte) CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_SIM_MODE.getCode(),
                (byte) scaledGrade,
                (byte) (scaledGrade >> 8),
                (byte) scaledCrr,
                (byte) (scaledCrr >> 8),
                (byte) scaledC,
                (byte) (scaledC >> 8)};
    }
}
