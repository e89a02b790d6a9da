/*
 * Encodes and decodes map tile-pack action messages, each made of an action code and a 32-bit
 * tile-pack id. One decoder serves both directions: it tells a response from a request by whether
 * bytes remain after the id, and returns the Rsp or Req subclass to match. A response carries a
 * trailing value whose wire type depends on the action, a boolean for most actions and a uint16
 * for MAPPACK_VERSION, so encodeRsp and decodeReqRsp must keep that mapping in step.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public class BMapActionCfgPacket extends BCfgPacket {

    private static final Logger L = new Logger("BMapActionCfgPacket");

    private final BoltCfg.BMapAction mAction;

    private long mTileId;

    protected BMapActionCfgPacket(BoltCfg.BMapAction action, long tileId) {
        super(Packet.Type.BMapActionCfgPacket);
        mAction = action;
        mTileId = tileId;
    }

    public BoltCfg.BMapAction getAction() {
        return mAction;
    }

    public long getTilePackId() {
        return mTileId;
    }

    /**
     * Expects the decoder to be past the opcode and at the action code. An unknown action code, or
     * any exception while reading, is logged and returns null instead of propagating.
     */
    public static BMapActionCfgPacket decodeReqRsp(Decoder decoder) {
        try {
            int actionCode = decoder.uint8();
            BoltCfg.BMapAction action = BoltCfg.BMapAction.fromCode(actionCode);

            if (action == null) {
                L.e("decodeReqRsp failed to decode BMapAction", actionCode);
                return null;
            }

            final long tileId = decoder.uint32();

            // Any trailing byte marks a response. An action outside the switch still becomes an
            // Rsp, but with a null value, and its extra bytes stay unread.
            if (decoder.remaining() > 0) {
                final Object val;

                switch (action) {
                    case GET_ALL_STATUSES:
                    case FINISHED_GET_ALL_STATUSES:
                    case DOWNLOAD:
                    case DELETE:
                    case STATUS:
                        val = decoder.bool();
                        break;
                    case MAPPACK_VERSION:
                        val = decoder.uint16();
                        break;
                    default:
                        val = null;
                }
                return new Rsp(action, tileId, val);
            } else {
                return new Req(action, tileId);
            }
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReq(BoltCfg.BMapAction mapAction, long tileId) {
        Encoder encoder = new Encoder();

        encoder.uint8(BCfgPacket.OpCode.MAP_CFG.getCode());

        encoder.uint8(mapAction.getCode());

        encoder.uint32(tileId);

        return encoder.toByteArray();
    }

    /**
     * Actions outside the six in the switch write nothing after the tile-pack id, so decodeReqRsp
     * would read such a response back as a Req. obj must be the Boolean or Integer that matches
     * the action: a wrong type throws ClassCastException and null throws NullPointerException on
     * unboxing, and neither is caught here.
     */
    public static byte[] encodeRsp(BoltCfg.BMapAction action, long tilePackId, Object obj) {
        Encoder encoder = new Encoder();

        encoder.uint8(BCfgPacket.OpCode.MAP_CFG.getCode());

        encoder.uint8(action.getCode());

        encoder.uint32(tilePackId);

        switch (action) {
            case GET_ALL_STATUSES:
            case FINISHED_GET_ALL_STATUSES:
            case DOWNLOAD:
            case DELETE:
            case STATUS:
                encoder.bool((Boolean) obj);
                break;
            case MAPPACK_VERSION:
                encoder.uint16((Integer) obj);
        }

        return encoder.toByteArray();
    }


    public static class Req extends BMapActionCfgPacket {

        private Req(BoltCfg.BMapAction action, long tileId) {
            super(action, tileId);
        }

        @Override
        public String toString() {
            return "BMapActionCfgPacket.Req [action=" + getAction() + "]";
        }

    }

    public static class Rsp extends BMapActionCfgPacket {

        /**
         * Besides the Boolean and Integer cases, this holds null when decodeReqRsp met an action
         * that has no value mapping.
         */
        private final Object mResult;

        // can be Boolean or Integer
        private Rsp(BoltCfg.BMapAction action, long tileId, Object result) {
            super(action, tileId);
            mResult = result;
        }

        /**
         * This is based on the action
         */
        public Object result() {
            return mResult;
        }

        @Override
        public String toString() {
            return "BMapActionCfgPacket.Rsp [action=" + getAction() + ", mResult=" + mResult + "]";
        }

    }
}
