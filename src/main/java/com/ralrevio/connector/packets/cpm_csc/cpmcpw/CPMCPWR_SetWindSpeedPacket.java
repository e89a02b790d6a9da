package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.WFUtility;

/**
 * Command to set wind speed. Only the response code is kept when decoding.
 */
public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {
    private final static Logger L = new Logger("CPMCPWR_SetWindSpeedPacket");

    public CPMCPWR_SetWindSpeedPacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetWindSpeedPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWindSpeedPacket [" + getRspCode() + "]";
    }

    /**
     * Clamps the wind speed to +/- 32.768 and shifts it into an unsigned range before scaling.
     *
     * @param mps +/- 32.768
     */
    public static byte[] encodeRequest(float mps) {
        float fixedMps = mps;

        // Clamping keeps the shifted value within 0 to 65.536 before scaling. Out-of-range input
        // is logged and replaced with the limit, not rejected.
        if (fixedMps > 32.768) {
            L.e("encodeRequest", mps, "mps too big, using", 32.768f);
            fixedMps = 32.768f;

        } else if (fixedMps < -32.768) {
            L.e("encodeRequest", mps, "mps too small, using", -32.768f);
            fixedMps = -32.768f;
        }

        // go from the range +/- 32.768 to 0 -> 65.536
        fixedMps += 32.768f;

        // make sure we don't have a negative number
        fixedMps = Math.max(fixedMps, 0f);

        // scale
        int scaledMps = WFUtility.USHORT((int) (fixedMps * 1000.0));
        // Worked example: -5 m/s becomes 27.768, then 27768 (0x6C78), which is sent as 0x78, 0x6C.
        return new byte[]{(byte) CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_WIND_SPEED.getCode(), (byte) (0xff & scaledMps),
                (byte) (0xff & (scaledMps >> 8))};
    }
}
