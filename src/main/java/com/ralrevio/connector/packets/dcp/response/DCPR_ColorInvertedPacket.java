/*
 * Reads the color-inverted flag from byte 2 of a successful response; a failed response stores 0.
 * Static encoders build set and get requests that start with the matching op code.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.util.Convert;

public class DCPR_ColorInvertedPacket extends DCPR_Packet {

    private final int inverted;

    public DCPR_ColorInvertedPacket(byte[] value, DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_ColorInvertedPacket, rspCode);
        
        if (successfull()) {
            inverted = Convert.decode1Byte(value[2]);
        } else {
            inverted = 0;
        }
    }

    public int getInverted() {
        return inverted;
    }

    public boolean isInverted() {
        // Only the exact value 1 counts as inverted; any other value, including another non-zero
        // one, reads as not inverted.
        return inverted == 0x01;
    }

    @Override
    public String toString() {
        return "DCPR_InvertedPacket [inverted=" + inverted + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeSetRequest(boolean invert) {
        // The boolean is sent as a single byte, 0x01 or 0x00.
        return new byte[] { DCP_Packet.DCP_OpCode.SET_COLOR_INVERTED.getCode(), (byte) (invert ? 0x01 :0x00)};
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_COLOR_INVERTED.getCode() };
    }
}
