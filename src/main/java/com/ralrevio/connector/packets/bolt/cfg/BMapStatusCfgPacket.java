/*
 * Decodes and encodes a tile-pack status report, which on the wire is a 32-bit pack id, a state
 * code, a flags byte and a percent-complete byte, in that order. decodeRsp turns these into a
 * BoltCfg.BTilePackStatus held by the packet, while encodeRsp writes the raw values without
 * building one.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public class BMapStatusCfgPacket extends BCfgPacket {

    private static final Logger L = new Logger("BMapStatusCfgPacket");

    private final BoltCfg.BTilePackStatus mStatus;

    /**
     * The argument order here (state, percent, flags) differs from the wire order (state, flags,
     * percent), so fields must not be passed in the order they are read.
     */
    protected BMapStatusCfgPacket(long tilePackId, BoltCfg.BTilePackStatus.State state, int pctComplete, byte flags) {
        super(Packet.Type.BMapStatusCfgPacket);
        mStatus = new BoltCfg.BTilePackStatus(tilePackId, state, pctComplete, flags);
    }

    public BoltCfg.BTilePackStatus getStatus() {
        return mStatus;
    }

    public static BMapStatusCfgPacket decodeRsp(Decoder decoder) {
        try {
            final long tilePackId = decoder.uint32();

            final int _stateCode = decoder.uint8();

            final byte flags = (byte) decoder.uint8();

            final int pctDone = decoder.uint8();

            // The state is validated only after all four fields have been read, so a bad state
            // code still consumes the whole record before null is returned.
            final BoltCfg.BTilePackStatus.State state = BoltCfg.BTilePackStatus.State.fromCode(_stateCode);

            if (state != null) {
                return new BMapStatusCfgPacket(tilePackId, state, pctDone, flags);
            } else {
                L.e("decodeRsp failed to decode stateCode", _stateCode);
                return null;
            }
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * state is written as a raw int with no check, so decodeRsp returns null for any value that
     * State.fromCode does not map.
     */
    public static byte[] encodeRsp(long tilePackId, int state, int pctComplete, byte flags) {
        Encoder encoder = new Encoder();

        encoder.uint8(BCfgPacket.OpCode.MAP_PACK_STATUS_CFG.getCode());

        encoder.uint32(tilePackId);

        encoder.uint8(state);

        encoder.uint8(flags);

        encoder.uint8(pctComplete);

        return encoder.toByteArray();
    }
}
