/*
 * Builds and parses the reset-display-configuration exchange: the request is only the opcode byte,
 * and the response adds a one-byte result code that decodeRsp turns into a
 * BoltCfg.BDisplayCfgResult held by an immutable packet.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public class BDisplayCfgResetPacket extends BCfgPacket {

    private static final Logger L = new Logger("BDisplayCfgResetPacket");

    private final BoltCfg.BDisplayCfgResult result;

    protected BDisplayCfgResetPacket(BoltCfg.BDisplayCfgResult result) {
        super(Packet.Type.BDisplayCfgResetPacket);
        this.result = result;
    }

    public BoltCfg.BDisplayCfgResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "BDisplayCfgResetPacket [" + result + "]";
    }

    /**
     * Reading starts at the result code, so the decoder must already be past the opcode that
     * encodeRsp writes first. An unknown code is logged and yields null, and decoder exceptions
     * are not caught here.
     */
    public static BDisplayCfgResetPacket decodeRsp(Decoder decoder) {
        int resultCode = decoder.uint8();
        BoltCfg.BDisplayCfgResult result = BoltCfg.BDisplayCfgResult.fromCode(resultCode);
        if (result == null) {
            L.e("decodeRsp invalid resultCode", resultCode);
            return null;
        }

        return new BDisplayCfgResetPacket(result);
    }

    /**
     * Returns a single byte rather than an array, because the request carries no field beyond the
     * opcode.
     */
    public static byte encodeReq() {
        return OpCode.RESET_DISPLAY_CFG.getCode();
    }

    public static byte[] encodeRsp(BoltCfg.BDisplayCfgResult result) {
        Encoder encoder = new Encoder();
        encoder.uint8(OpCode.RESET_DISPLAY_CFG.getCode());
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
    }
}
