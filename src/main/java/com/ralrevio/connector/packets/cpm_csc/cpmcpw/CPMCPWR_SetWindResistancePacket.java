/*
 * Represents the reply to a request setting c, which carries only a response code. encodeRequest
 * builds that request with c scaled by 1000 into a 16-bit value sent low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWindResistancePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetWindResistancePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWindResistancePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float c) {
        // Example: 0.5 becomes 500, sent as 0xF4, 0x01.
        int scaled = WFUtility.USHORT((int) (c * 1000));
        return new byte[]{(byte) CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_C.getCode(), (byte) (0xFF & scaled),
                (byte) (0xFF & (scaled >> 8))};
    }

}
