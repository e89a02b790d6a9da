/*
 * Represents the reply to an FTP mode request and builds that request. The constructor reads two
 * 16-bit fields, FTP power and then percent, but only when the decoder has bytes left; otherwise
 * both are -1. encodeRequest uses an Encoder to write the opcode byte, then watts and scale as
 * 16-bit values.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

public class CPMCPWR_SetModeFtpPacket extends CPMCPWR_Packet {

    private final int ftpPower;
    private final int ftpPercent;

    public CPMCPWR_SetModeFtpPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
        super(Type.CPMCPWR_SetModeFtpPacket, rspCode);

        if (decoder.remaining() > 0) {
            this.ftpPower = decoder.uint16();
            this.ftpPercent = decoder.uint16();
        } else {
            // -1 marks both fields as absent. Unlike the other reply packets here, this class has
            // no has-method for the check.
            this.ftpPower = -1;
            this.ftpPercent = -1;
        }
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeFtpPacket [ftpPower=" + ftpPower + ", ftpPercent=" + ftpPercent
                + ", getRspCode()=" + getRspCode() + "]";
    }

    public int getFtpPower() {
        return ftpPower;
    }

    public int getFtpPercent() {
        return ftpPercent;
    }

    public static byte[] encodeRequest(int watts, int scale) {
        Encoder encoder = new Encoder();
        encoder.uint8(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_FTP_MODE.getCode());
        encoder.uint16(watts);
        encoder.uint16(scale);
        return encoder.toByteArray();
    }
}
