/*
 * Represents the auto page scroll response, which carries only its response code; the payload
 * bytes are not read. encodeRequest builds a 4-byte request: the op code, a zero byte, and the
 * delay with its low byte first.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

    public DCPR_AutoPageScrollPacket(byte[] value, DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_AutoPageScrollPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DCPR_AutoPageScrollPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int delay) {
        if (delay < 0 || delay > 0xFFFF)
            throw new IllegalArgumentException("arg must be between 0 and 0xFFFF");

        // A delay of 300 (0x012C) is encoded as the op code, 0x00, 0x2C, 0x01.
        return new byte[] { DCP_Packet.DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode(), (byte) 0x00, (byte) (delay & 0xFF), (byte) ((delay >> 8) & 0xFF) };
    }
}
