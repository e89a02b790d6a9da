/*
 * Carries one allowed/not-allowed flag for the ALLOW opcode, and the same layout serves as request
 * and response. encodeReqRsp writes the opcode byte and then the boolean. decodeReqRsp reads only
 * the boolean, so the decoder it gets must already be past the opcode byte.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BAllowWifiPacket extends BWifiPacket {

    private static final Logger logger = new Logger("BAllowWifiPacket");

    private final boolean allowed;

    private BAllowWifiPacket(boolean allowed) {
        super(Packet.Type.BAllowWifiPacket);
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }
    
    @Override
    public String toString() {
        return "BAllowWifiPacket [allowed=" + allowed + "]";
    }

    /**
     * If reading the boolean throws, the error is logged and null is returned instead, so callers
     * must check for null.
     */
    public static BAllowWifiPacket decodeReqRsp(Decoder decoder) {
        try {
            boolean allowed = decoder.bool();
            return new BAllowWifiPacket(allowed);
        } catch (Exception e) {
            logger.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }
    
    public static byte[] encodeReqRsp(boolean allowed) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.ALLOW.getCode());
        encoder.bool(allowed);
        return encoder.toByteArray();
    }

}
