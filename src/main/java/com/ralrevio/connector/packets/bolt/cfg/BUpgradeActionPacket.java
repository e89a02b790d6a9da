/*
 * Builds and parses upgrade-action messages: a request carries one action code, and the response
 * repeats that code followed by a success flag. The abstract base holds the decoded
 * BoltCfg.BUpgradeAction, and its private constructor limits subclasses to the nested Req and Rsp,
 * so every decoded packet is one of those two. The caller picks decodeReq or decodeRsp by
 * direction, because neither method checks the bytes to tell them apart.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public abstract class BUpgradeActionPacket extends BCfgPacket {

    private static final Logger L = new Logger("BUpgradeActionPacket");

    private final BoltCfg.BUpgradeAction upgradeAction;

    private BUpgradeActionPacket(BoltCfg.BUpgradeAction upgradeAction) {
        super(Packet.Type.BUpgradeActionPacket);
        this.upgradeAction = upgradeAction;
    }

    public BoltCfg.BUpgradeAction getUpgradeAction() {
        return upgradeAction;
    }

    /**
     * Expects the decoder to be past the opcode and at the action code. An unknown code is logged
     * and gives null, while decoder exceptions are not caught and reach the caller.
     */
    public static Req decodeReq(Decoder decoder) {
        int code = decoder.uint8();

        final BoltCfg.BUpgradeAction _upgradeAction = BoltCfg.BUpgradeAction.fromCode(code);
        if (_upgradeAction == null) {
            L.e("decodeReq invalid upgradeActionCode", code);
            return null;
        }

        return new Req(_upgradeAction);
    }

    public static Rsp decodeRsp(Decoder decoder) {
        int code = decoder.uint8();

        final BoltCfg.BUpgradeAction action = BoltCfg.BUpgradeAction.fromCode(code);
        if (action == null) {
            L.e("decodeRsp invalid upgradeActionCode", code);
            return null;
        }

        // This is read only after the action code is validated, so an unknown action leaves the
        // success byte unread.
        final boolean success = decoder.bool();

        return new Rsp(action, success);
    }

    public static byte[] encodeReq(BoltCfg.BUpgradeAction action) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.SEND_UPGRADE_ACTION.getCode());
        encoder.uint8(action.getCode());
        return encoder.toByteArray();
    }

    /**
     * Writes the opcode, the action code and then the success flag. decodeRsp expects the opcode
     * to be consumed already and reads the last two fields in this same order.
     */
    public static byte[] encodeRsp(BoltCfg.BUpgradeAction action, boolean success) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.SEND_UPGRADE_ACTION.getCode());
        encoder.uint8(action.getCode());
        encoder.bool(success);
        return encoder.toByteArray();
    }

    public static class Req extends BUpgradeActionPacket {

        private Req(BoltCfg.BUpgradeAction upgradeAction) {
            super(upgradeAction);
        }

        @Override
        public String toString() {
            return "BUpgradeActionPacket.Req [upgradeAction=" + getUpgradeAction() + "]";
        }

    }

    public static class Rsp extends BUpgradeActionPacket {

        private final boolean success;

        private Rsp(BoltCfg.BUpgradeAction upgradeAction, boolean success) {
            super(upgradeAction);
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "BUpgradeActionPacket.Rsp [upgradeAction=" + getUpgradeAction() + ", success=" + success + "]";
        }

    }

}
