/*
 * Represents the reply to a slope setting request, which carries only a response code.
 * encodeRequest builds the request as opcode, weight as 16 bits, then grade scaled by 1000, each
 * low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSlopePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetSlopePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetSlopePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float grade, int weight) {
        float slope = grade;
        int weightKg = weight;
        // Example: grade 0.05 becomes 50. In the bytes the weight goes before the slope, the
        // reverse of the parameter order.
        int slopeScaled = WFUtility.USHORT((int) (slope * 1000));
        return new byte[]{(byte) CPMCPW_Packet.CPMCPW_OpCode.SET_SLOPE.getCode(), (byte) (0xFF & weightKg),
                (byte) (0xFF & (weightKg >> 8)), (byte) (0xFF & slopeScaled),
                (byte) (0xFF & (slopeScaled >> 8))};
    }

}
