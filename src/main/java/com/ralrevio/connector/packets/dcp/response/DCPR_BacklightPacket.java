/*
 * Reads a backlight percentage from byte 2 of a response, but only when the response succeeded;
 * otherwise it is 0, so isBacklightOn reports false. The static encoders build set and get
 * requests that start with the matching op code.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.util.Convert;

public class DCPR_BacklightPacket extends DCPR_Packet {

    private final int backlightPercent;

    public DCPR_BacklightPacket(byte[] value, DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_BacklightPacket, rspCode);

        if (successfull()) {
            backlightPercent = Convert.decode1Byte(value[2]);
        } else {
            backlightPercent = 0;
        }
    }

    public int getBacklightPercent() {
        return backlightPercent;
    }

    public boolean isBacklightOn() {
        // Any non-zero percentage counts as on.
        return backlightPercent > 0;
    }

    @Override
    public String toString() {
        return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" + getRspCode() + "]";
    }


    public static byte[] encodeSetRequest(int percent) {
        // percent is not range checked, only its low byte is sent
        return new byte[] { DCP_Packet.DCP_OpCode.SET_BACKLIGHT.getCode(), (byte) percent};
    }

    /**
     * The get request is just the op code byte.
     */
    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_BACKLIGHT.getCode() };
    }
}
