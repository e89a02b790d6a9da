/*
 * Encodes and decodes the forget-network exchange. The request carries just a one-byte network id,
 * and the response adds a one-byte result code. Req and Rsp share the id through the abstract
 * base. Each static encoder and decoder pair mirrors the other byte for byte, except that the
 * decoders start after the opcode the encoders write first.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

/**
 * Forget a wifi network that we have previously saved to our known networks.
 * <pre>
 * Req: uint8 OPCODE, uint8 wifiNetworkId
 * Rsp: uint8 OPCODE, uint8 wifiNetworkId, uint8 forgetResultCode
 * </pre>
 */
public abstract class BForgetWifiPacket extends BWifiPacket {

    private static final Logger logger = new Logger("BForgetWifiPacket");

    /**
     * Decoders read this as uint8, so decoded values lie in 0..255.
     */
    private final int wifiNetworkId;

    protected BForgetWifiPacket(int wifiNetworkId) {
        super(Packet.Type.BForgetWifiPacket);
        this.wifiNetworkId = wifiNetworkId;
    }

    public int getWifiNetworkId() {
        return wifiNetworkId;
    }

    public static class Rsp extends BForgetWifiPacket {

        private final BoltWifi.BForgetResult result;

        /**
         * Private, so responses are built only by decodeRsp in this class.
         */
        private Rsp(int wifiNetworkId, BoltWifi.BForgetResult result) {
            super(wifiNetworkId);
            this.result = result;
        }

        public BoltWifi.BForgetResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BForgetWifiPacket.Rsp [wifiNetworkId=" + getWifiNetworkId() + ", result=" + result + "]";
        }
    }

    public static class Req extends BForgetWifiPacket {

        public Req(int wifiNetworkId) {
            super(wifiNetworkId);
        }

        @Override
        public String toString() {
            return "BForgetWifiPacket.Req [wifiNetworkId=" + getWifiNetworkId() + "]";
        }
    }

    /**
     * Any read failure, such as an empty buffer, is logged and returns null.
     */
    public static Req decodeReq(Decoder decoder) {
        try {
            int wifiNetworkId = decoder.uint8();
            return new Req(wifiNetworkId);
        } catch (Exception e) {
            logger.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null both on a short buffer and on a result code that BForgetResult.fromCode does
     * not recognise.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            int wifiNetworkId = decoder.uint8();

            int resultCode = decoder.uint8();
            BoltWifi.BForgetResult result = BoltWifi.BForgetResult.fromCode(resultCode);
            if (result == null) {
                logger.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(wifiNetworkId, result);
        } catch (Exception e) {
            logger.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two bytes: the FORGET opcode, then the id.
     */
    public static byte[] encodeReq(int wifiNetworkId) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.FORGET.getCode());
        encoder.uint8(wifiNetworkId);
        return encoder.toByteArray();
    }

    /**
     * Three bytes: the FORGET opcode, the id and the result code; decodeRsp reads the last two.
     */
    public static byte[] encodeRsp(int wifiNetworkId, BoltWifi.BForgetResult result) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.FORGET.getCode());
        encoder.uint8(wifiNetworkId);
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
    }
}
