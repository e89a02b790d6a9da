/*
 * Encodes and decodes the connect-to-known-network exchange. The request is a password sent as a
 * custom blob tagged with the network id, and the response is a fixed four-byte packet. The sender
 * splits the null-terminated password with encodeReqParts, and each incoming part goes through
 * decodeReqPart. Once the parts form an IBlob, decodeReq yields the id and password. The reply is
 * written by encodeRsp and read by decodeRsp, which expects the opcode byte to have been consumed
 * already.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

/**
 * Connect to a known network.
 * <pre>
 * Req: uint8 OPCODE, blob[]
 *  blob: password
 * - use custom blob
 * - password is null terminated
 * Rsp: uint8 OPCODE, uint8 wifiNetworkID, uint8 sequence, uint8 connectResultCode
 * </pre>
 */
public abstract class BConnectWifiCodec {

    private static final Logger logger = new Logger("BConnectWifiPacket");

    /**
     * Rejects a part that has no blob id, because decodeReq later uses that id as the network id.
     * A decode failure and a missing id both give null.
     */
    public static IBlobPacket decodeReqPart(Decoder decoder) {
        IBlobPacket reqPart = BlobUtils.decodeNullTerminatedPacket(decoder, true);
        if (reqPart == null) {
            logger.e("decodeReqPart decodeNullTerminatedPacket FAILED");
            return null;
        }

        if (reqPart.getBlobId() == null) {
            logger.e("decodeReqPart missing ID");
            return null;
        }

        return reqPart;
    }

    /**
     * The blob id doubles as the wifi network id; it matches the partId given to encodeReqParts.
     */
    public static Req decodeReq(IBlob blob) {
        final Integer partId = blob.getBlobId();

        if (partId == null) {
            logger.e("decodeReq missing ID");
            return null;
        }

        // Decodes with the platform default charset, the same one password.getBytes() uses in
        // encodeReqParts.
        final String password = new String(blob.getData());

        return new Req(partId, password);
    }

    /**
     * Reads id, sequence and result in the order encodeRsp writes them after the opcode. An
     * unknown result code or a short buffer gives null.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            int id = decoder.uint8();
            int sequence = decoder.uint8();

            int connectResultCode = decoder.uint8();
            BoltWifi.BConnectResult connectResult = BoltWifi.BConnectResult.fromCode(connectResultCode);
            if (connectResult == null) {
                logger.e("decodeRsp invalid connectResultCode", connectResultCode);
                return null;
            }

            return new Rsp(id, sequence, connectResult);
        } catch (Exception e) {
            logger.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    public static Array<byte[]> encodeReqParts(int partId, String password) {
        final Encoder blobEncoder = new Encoder();
        // Uses the platform default charset, which decodeReq also uses to rebuild the string.
        blobEncoder.bytes(password.getBytes());
        blobEncoder.uint8(0); // Null terminated
        int opcode = BWifiPacket.OpCode.CONNECT.getCode();
        // The same CONNECT opcode is passed for both the opcode and the last-part opcode, and no
        // mtu is given here.
        return BlobUtils.encodeBlobToPackets(blobEncoder.toByteArray(), partId, 0, opcode, opcode);
    }

    public static byte[] encodeRsp(int wifiNetworkId, int sequence, BoltWifi.BConnectResult connectResult) {
        final Encoder encoder = new Encoder();
        encoder.uint8(BWifiPacket.OpCode.CONNECT.getCode());
        // The cast keeps only the low eight bits, so an id of 257 is written as 1; ids are
        // expected to be in 0..255.
        encoder.uint8((byte) wifiNetworkId);
        encoder.uint8(sequence);
        encoder.uint8(connectResult.getCode());
        return encoder.toByteArray();
    }

    public static class Req {

        private final int wifiId;
        private final String password;

        public Req(int wifiId, String password) {
            this.wifiId = wifiId;
            this.password = password;
        }

        public String getPassword() {
            return password;
        }

        public int getWifiNetworkId() {
            return wifiId;
        }

        @Override
        public String toString() {
            return "BConnectWifiPacket.Req [wifiId=" + wifiId + "]";
        }
    }

    /**
     * Built only through decodeRsp, because the constructor is private.
     */
    public static class Rsp extends BWifiPacket {

        private final int sequence;
        private final int wifiId;
        private final BoltWifi.BConnectResult result;

        private Rsp(int wifiId, int sequence, BoltWifi.BConnectResult result) {
            super(Packet.Type.BConnectWifiPacket);
            this.wifiId = wifiId;
            this.sequence = sequence;
            this.result = result;
        }

        public BoltWifi.BConnectResult getResult() {
            return result;
        }

        public int getWifiNetworkId() {
            return wifiId;
        }

        @Override
        public String toString() {
            return "BConnectWifiPacket.Rsp [wifiId=" + wifiId + ", result=" + result + "]";
        }

        public int getSequence() {
            return sequence;
        }
    }
}
