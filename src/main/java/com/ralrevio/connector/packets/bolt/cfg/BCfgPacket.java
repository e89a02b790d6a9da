/*
 * Decodes incoming configuration messages: create reads the leading opcode byte and hands the rest
 * of the decoder to the decode method of the matching packet class. OpCode maps each one-byte
 * opcode to its constant through a lookup table built once when the enum is loaded.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class BCfgPacket extends Packet {

    private static final Logger L = new Logger("BCfgPacket");

    protected BCfgPacket(Type type) {
        super(type);
    }

    /**
     * The decoder must be positioned at the first byte of the message. Returns null for an unknown
     * opcode, for UNKNOWN_OP_CODE, or when the chosen decoder returns null.
     */
    public static BCfgPacket create(Decoder decoder) {
        final int code = decoder.uint8();
        final OpCode opCode = BCfgPacket.OpCode.fromCode(code);
        if (opCode == null) {
            L.e("Unrecognized opcode", code);
            return null;
        }

        final BCfgPacket packet;
        switch (opCode) {
            case COMP_CFG:
                packet = BCompCfgPacket.decodeReqRsp(decoder);
                break;
            case BOLT_CFG:
                packet = BBoltCfgPacket.decodeReqRsp(decoder);
                break;
            case SENSOR_CFG:
                packet = BSensorCfgPacket.decodeReqRsp(decoder);
                break;
            case SEND_DISPLAY_CFG_RSP:
                packet = BDisplayCfgCodec.decodeSendPacketRsp(decoder);
                break;
            case GET_PARTITION_INFO_CFG:
                packet = BPartitionInfoCfgPacket.decodeRsp(decoder);
                break;
            case MAP_CFG:
                packet = BMapActionCfgPacket.decodeReqRsp(decoder);
                break;
            case MAP_PACK_STATUS_CFG:
                packet = BMapStatusCfgPacket.decodeRsp(decoder);
                break;
            // Both send-request opcodes share one decoder; the flag tells decodeSendPacketReq
            // whether this piece is the last one.
            case SEND_DISPLAY_CFG_REQ:
                packet = BDisplayCfgCodec.decodeSendPacketReq(decoder, false);
                break;
            case SEND_DISPLAY_CFG_REQ_LAST:
                packet = BDisplayCfgCodec.decodeSendPacketReq(decoder, true);
                break;
            case GET_DISPLAY_CFG:
                // GET_DISPLAY_CFG is not decoded here; AssertionError is an Error, not an
                // Exception, so it passes up to whoever called create.
                throw new AssertionError("Unexpected op code " + opCode.name());
            case RESET_DISPLAY_CFG:
                packet = BDisplayCfgResetPacket.decodeRsp(decoder);
                break;
            case SEND_UPGRADE_ACTION:
                packet = BUpgradeActionPacket.decodeRsp(decoder);
                break;
            case UNKNOWN_OP_CODE:
                L.e("create UNKNOWN_OP_CODE received");
                packet = null;
                break;
            // Every constant has a case above, so this branch runs only if a constant is added
            // without one.
            default:
                throw new AssertionError(opCode.name());
        }
        return packet;
    }

    /**
     * Constants are not declared in code order; only the numeric code matters when decoding.
     */
    public enum OpCode {
        COMP_CFG(0x0),
        BOLT_CFG(0x1),
        SENSOR_CFG(0x2),

        GET_PARTITION_INFO_CFG(0xA),
        MAP_CFG(0xB),
        MAP_PACK_STATUS_CFG(0xC),

        SEND_DISPLAY_CFG_REQ(0x3),
        SEND_DISPLAY_CFG_REQ_LAST(0x4),
        SEND_DISPLAY_CFG_RSP(0x5),
        SEND_UPGRADE_ACTION(0x9),

        GET_DISPLAY_CFG(0x6),
        RESET_DISPLAY_CFG(0x7),
        UNKNOWN_OP_CODE(0x8),
        ;

        private final byte code;

        OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Declared before the static block so it is already assigned when the loop fills it. Keys
         * are the byte codes widened to int; every code here is below 0x80, so each key equals the
         * unsigned value decoder.uint8 returns, e.g. MAP_CFG's 0xB is key 11.
         */
        private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (OpCode entry : values()) {
                // A repeated code fails class initialization rather than letting a later constant
                // replace an earlier one.
                if (CODE_LOOKUP.indexOfKey(entry.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(entry.code, entry);
            }
        }

        public static OpCode fromCode(int code) {
            // SparseArray.get returns null for an unmapped key, which create turns into an error
            // log and a null packet.
            return CODE_LOOKUP.get(code);
        }
    }

}
