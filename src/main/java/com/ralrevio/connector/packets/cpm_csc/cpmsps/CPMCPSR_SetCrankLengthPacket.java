/*
 * Represents the reply to a set crank length request, which carries only the response code, and
 * builds the outgoing request bytes.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

/**
 * Response to SetCrankLength request.
 */
public class CPMCPSR_SetCrankLengthPacket extends CPMCPSR_Packet {

    public CPMCPSR_SetCrankLengthPacket(CPMCPSR_RspCode rspCode) {
        super(Type.CPMCPSR_SetCrankLengthPacket, rspCode);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPSR_SetCrankLengthPacket [");
        sb.append("getRspCode()=").append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Converts millimetres to tenths, truncating, and passes the result through WFUtility.USHORT
     * before writing it low byte first; 172.5 mm becomes 1725, sent as opcode, 0xBD, 0x06.
     */
    public static byte[] encodeRequest(double crankLengthMm) {
        int crankLengthTicks = WFUtility.USHORT((int)(crankLengthMm * 10));
        
        final byte[] buffer = new byte[3];
        int index = 0;
        buffer[index++] = CPMCPS_Packet.CPMCPS_OpCode.SET_CRANK_LENGTH.getCode();
        buffer[index++] = (byte) (crankLengthTicks);
        buffer[index++] = (byte) (crankLengthTicks >> 8);
        return buffer;
    }
}
