/*
 * Represents the reply to a wheel circumference request, which carries only a response code.
 * encodeRequest builds the request with the circumference scaled by 10 into 16 bits.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWheelCircumferencePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetWheelCircumferencePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWheelCircumferencePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float circumference) {
        double circ = circumference;
        // Example: 2096.0 becomes 20960 (0x51E0), sent as 0xE0, 0x51.
        int c = WFUtility.USHORT((int) (circ * 10));
        return new byte[]{(byte) CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode(), (byte) (0xFF & c),
                (byte) (0xFF & (c >> 8))};
    }
}
