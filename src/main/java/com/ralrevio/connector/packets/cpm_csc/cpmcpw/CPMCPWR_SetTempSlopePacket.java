/*
 * Represents the reply to a temporary slope request, which carries only a response code.
 * encodeRequest uses the slope request's layout (opcode, 16-bit weight, grade ×1000) with a
 * different opcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetTempSlopePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetTempSlopePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetTempSlopePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float grade, int weight) {
        double slope = grade;
        int weightKg = weight;
        // No USHORT is applied here. Example: a grade of -0.5 gives -500 (0xFE0C), whose low bytes
        // 0x0C, 0xFE are sent.
        int slopeScaled = (int) (slope * 1000);
        return new byte[]{(byte) CPMCPW_Packet.CPMCPW_OpCode.SET_TEMP_SLOPE.getCode(), (byte) (0xFF & weightKg),
                (byte) (0xFF & (weightKg >> 8)), (byte) (0xFF & slopeScaled),
                (byte) (0xFF & (slopeScaled >> 8))};
    }

}
