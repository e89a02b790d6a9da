/*
 * Represents the reply to an ERG mode request and builds that request. The constructor reads an
 * optional 16-bit watt target from the decoder and stores -1 when no bytes remain, which
 * hasErgWatts reports as absent; encodeRequest writes the opcode and then the watts, low byte
 * first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_SetModeErgPacket extends CPMCPWR_Packet {

    private final int ergWatts;

    public CPMCPWR_SetModeErgPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
        super(Type.CPMCPWR_SetModeErgPacket, rspCode);

        if (decoder.remaining() > 0) {
            this.ergWatts = decoder.uint16();
        } else {
            this.ergWatts = -1;
        }
    }

    public boolean hasErgWatts() {
        return this.ergWatts >= 0;
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeErgPacket " + "[ergWatts=" + ergWatts + ", getRspCode()="
                + getRspCode() + "]";
    }

    public int getErgWatts() {
        return ergWatts;
    }

    public static byte[] encodeRequest(int watts) {
        int w = watts;
        // Example: 300 watts (0x012C) encodes as opcode, 0x2C, 0x01. Bits above 16 are dropped.
        return new byte[]{(byte) CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode(), (byte) (0xFF & w),
                (byte) ((0xFF & (w >> 8)))};
    }

}
