/*
 * Represents the reply to a resistance mode request and builds that request. Resistance is a
 * fraction on an inverted scale: 1 maps to raw 0 and 0 maps to raw 0x3FFF. With no payload the
 * value is -1, which hasResistance reports as absent.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetModeResPacket extends CPMCPWR_Packet {

    private final float resistance;

    public CPMCPWR_SetModeResPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
        super(Type.CPMCPWR_SetModeResPacket, rspCode);

        if (decoder.remaining() > 0) {
            int resistance1 = decoder.uint16();
            // Example: raw 0x3FFF gives 0 and raw 0 gives 1.
            this.resistance = 1 - resistance1 / (float) 0x3FFF;
        } else {
            this.resistance = -1f;
        }
    }

    public boolean hasResistance() {
        return resistance >= 0;
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeResPacket " + "[resistance=" + resistance + ", getRspCode()="
                + getRspCode() + "]";
    }

    public float getResistance() {
        return resistance;
    }

    public static byte[] encodeRequest(float resistance) {
        // This is the inverse of the decode. Example: resistance 0.25 gives (int)(0.75 * 16383) =
        // 12287, sent low byte first after the opcode.
        int value = WFUtility.USHORT((int) ((1 - resistance) * 0x3FFF));
        return new byte[]{(byte) CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode(), (byte) (0xFF & value),
                (byte) (0xFF & (value >> 8))};
    }

}
