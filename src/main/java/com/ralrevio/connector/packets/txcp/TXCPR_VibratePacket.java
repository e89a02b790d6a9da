/*
 * Builds a vibrate request from a list of durations and represents its reply, which carries only a
 * response code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_VibratePacket extends TXCPR_Packet {
    
    public TXCPR_VibratePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_VibratePacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_VibratePacket [getRspCode()=" + getRspCode() + "]";
    }
    
    /**
     * Builds a fixed 20-byte array with the op code at index 0. Even-indexed durations fill index
     * 1 upward and odd-indexed ones fill index 12 upward, each cut to its low 8 bits. For example,
     * {100, 200, 300} puts 100 at 1, 0xC8 at 12 and 44 at 2. A duration that would land past index
     * 19 raises a caught index error, so it and any later durations are dropped.
     */
    public static byte[] encodeRequest(int... offOnDurationMilliSeconds) {
        final byte[] data = new byte[20];
        int i = 0;
        data[i++] = TXCP_OpCode.Vibrate.getCode();
        try {
            for (i = 0; i < offOnDurationMilliSeconds.length; i++) {
                final byte b = (byte) offOnDurationMilliSeconds[i];
                if (i % 2 == 0) {
                    data[i / 2 + 1] = b;
                } else {
                    data[i / 2 + 12] = b;
                }
            }
        } catch (Exception ignore) {}
        return data;
    }

}
