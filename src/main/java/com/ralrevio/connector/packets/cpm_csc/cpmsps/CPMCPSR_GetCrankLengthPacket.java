package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to GetCrankLength request.
 */
public class CPMCPSR_GetCrankLengthPacket extends CPMCPSR_Packet {

    private final double crankLengthMm;

    /**
     * The decoder must be positioned just after the op code and response code bytes.
     */
    public CPMCPSR_GetCrankLengthPacket(CPMCPSR_RspCode rspCode, Decoder decoder) {
        super(Type.CPMCPSR_GetCrankLengthPacket, rspCode);

        if (success()) {
            // The wire value is in tenths of a millimetre: 1725 decodes to 172.5 mm.
            this.crankLengthMm = decoder.uint16() / 10.0;
        }
        else {
            // -1 marks a failed response; the decoder is not advanced in that case.
            this.crankLengthMm = -1;
        }
    }

    /**
     * Length the crank arm is from the center of the bottom bracket to the pedal spindle.
     * 
     * @return -1 if no crank length available.
     */
    public double getCrankLengthMm() {
        return crankLengthMm;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPSR_RequestCrankLengthPacket [");
        sb.append("crankLengthMilliMeters=").append(crankLengthMm);
        sb.append(", ").append("getRspCode()=").append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    public static byte[] encodeRequest() {
        final byte[] buffer = new byte[1];
        int index = 0;
        buffer[index++] = CPMCPS_Packet.CPMCPS_OpCode.REQUEST_CRANK_LENGTH.getCode();
        return buffer;
    }

}
