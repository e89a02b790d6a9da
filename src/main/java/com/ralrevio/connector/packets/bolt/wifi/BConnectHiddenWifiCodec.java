/*
 * Encodes and decodes the hidden-network connect exchange: the SSID and password travel as a
 * multi-part blob, and the answer comes back as a standard blob response. The sender calls
 * encodeReqParts to split the two null-terminated strings into packets. Once the parts have been
 * joined into an IBlob, decodeReq reads them back. The receiver replies with encodeRsp, whose
 * custom bytes hold a single connect-result code, and the sender turns that standard response into
 * an Rsp with decodeRsp.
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
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

/**
 * Connect to a hidden network.
 * <pre>
 * Req: blob
 *  blob: string ssid, string password
 * - use std blob
 * Rsp: std blob response
 *  custom bytes: uint8 BConnectResult code
 * </pre>
 */
public abstract class BConnectHiddenWifiCodec {

    private static final Logger logger = new Logger("BConnectHiddenWifiCodec");

    /**
     * Pairs the standard blob response with the connect result; connectResult stays null whenever
     * the blob result code did not report success.
     */
    public static class Rsp extends BWifiPacket {

        private final StdBlobRsp stdBlobRsp;
        private final BoltWifi.BConnectResult connectResult;

        public Rsp(StdBlobRsp stdBlobRsp, BoltWifi.BConnectResult connectResult) {
            super(Packet.Type.BConnectHiddenWifiRsp);

            this.stdBlobRsp = stdBlobRsp;
            this.connectResult = connectResult;
        }

        public BoltWifi.BConnectResult getConnectResult() {
            return connectResult;
        }

        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        public String toString() {
            return "BConnectHiddenWifiCodec.Rsp [stdBlobRsp=" + stdBlobRsp + " connectResult=" + connectResult + "]";
        }
    }

    /**
     * toString prints only the SSID, never the password.
     */
    public static class Req {

        private final String ssid;
        private final String password;

        public Req(String networkName, String password) {
            this.ssid = networkName;
            this.password = password;
        }

        public String getPassword() {
            return password;
        }

        public String getSsid() {
            return ssid;
        }

        @Override
        public String toString() {
            return "BConnectHiddenWifiCodec.Req [" + ssid + "]";
        }
    }

    /**
     * Reads the SSID and then the password, in the order encodeReqParts writes them; any read
     * failure is logged and yields null.
     */
    public static Req decodeReq(IBlob blob) {
        try {
            Decoder blobDecoder = new Decoder(blob.getData());
            String ssid = blobDecoder.stringWithNull();
            String password = blobDecoder.stringWithNull();
            return new Req(ssid, password);
        } catch (Exception e) {
            logger.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null both when the standard response cannot be decoded and when a successful
     * response carries an unknown result code. A non-success response still yields an Rsp, with a
     * null connectResult, so callers must check the blob result code before using
     * getConnectResult.
     */
    public static Rsp decodeRsp(Decoder blobDecoder) {
        final StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(blobDecoder);
        if (stdBlobRsp != null) {
            BoltWifi.BConnectResult connectResult = null;

            // encodeRsp always builds a SUCCESS result with the code in its custom bytes, so only
            // that case is expected to carry a connect result.
            if (stdBlobRsp.getStdBlobResultCode().success()) {
                Decoder customBytesDecoder = new Decoder(stdBlobRsp.getCustomBytes());
                final int connectResultCode = customBytesDecoder.uint8();

                connectResult = BoltWifi.BConnectResult.fromCode(connectResultCode);
                if (connectResult == null) {
                    logger.e("decodeRsp invalid connectResultCode", connectResultCode);
                    return null;
                }
            }

            return new Rsp(stdBlobRsp, connectResult);
        }
        logger.e("decodeRsp decodeStdBlobRsp FAILED");
        return null;
    }
    
    /**
     * Serialises ssid then password as null-terminated strings and hands the bytes to
     * BlobUtils.encodeBlobToPackets together with mtu. CONNECT_HIDDEN is passed as the opcode and
     * CONNECT_HIDDEN_LAST as the last-part opcode.
     */
    public static Array<byte[]> encodeReqParts(int partId, String ssid, String password, int mtu) {
        final Encoder blobEncoder = new Encoder();
        blobEncoder.stringWithNull(ssid);
        blobEncoder.stringWithNull(password);

        int opcode = BWifiPacket.OpCode.CONNECT_HIDDEN.getCode();
        int lastOpcode = BWifiPacket.OpCode.CONNECT_HIDDEN_LAST.getCode();
        return BlobUtils.encodeBlobToPackets(blobEncoder.toByteArray(), partId, 0, opcode, lastOpcode, mtu);
    }

    /**
     * The blob-level code is always SUCCESS; the outcome of the connect attempt is the single
     * uint8 in the custom bytes, which decodeRsp reads back.
     */
    public static StdBlobResult encodeRsp(BoltWifi.BConnectResult connectResult) {
        final Encoder customBytesEncoder = new Encoder();
        customBytesEncoder.uint8(connectResult.getCode());
        return new StdBlobResult(StdBlobResultCode.SUCCESS, customBytesEncoder.toByteArray()); 
    }
}
