/*
 * Represents the reply to a standard mode request and builds that request. The constructor reads
 * an optional 8-bit level and stores -1 when no payload remains, so hasLevel returns false;
 * encodeReq writes the opcode and the level's low byte.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_SetModeStdPacket extends CPMCPWR_Packet {

    private final int level;

    public CPMCPWR_SetModeStdPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
        super(Type.CPMCPWR_SetModeStdPacket, rspCode);

        if (decoder.remaining() > 0) {
            this.level = decoder.uint8();
        } else {
            this.level = -1;
        }
    }

    public int getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level >= 0;
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeStdPacket [level=" + level + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeReq(int level) {
        // Only the low 8 bits of level are sent, so 257 encodes as 1.
        return new byte[]{(byte) CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_STANDARD_MODE.getCode(), (byte) (0xff & level)};
    }
}
