/*
 * Builds and parses the messages that send a display configuration, passed in as a byte array, in
 * pieces, and the messages that acknowledge them. encodeSendCfgReqPackets splits that array into
 * blob packets via BlobUtils. Incoming pieces reach decodeSendPacketReq through BCfgPacket.create,
 * which sets the last-piece flag from the opcode. Acknowledgements carry request id, sequence and
 * result; encodeSendCfgRspPacket writes them and decodeSendPacketRsp reads them.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BDisplayCfgResult;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

/**
 * Encoder/Decoder for display configuration packets sent to the Bolt
 */
public class BDisplayCfgCodec {

    private static final Logger L = new Logger("BDisplayCfgCodec");

    /**
     * Plain holder for a get request's id. It is not a BCfgPacket, so create never returns one.
     */
    public static class GetCfgReq {

        final int requestId;

        public GetCfgReq(int requestId) {
            this.requestId = requestId;
        }

        public int getRequestId() {
            return requestId;
        }

    }

    /**
     * Only decodeSendPacketRsp and other code in this package can build one, since the constructor
     * is package-private.
     */
    public static class SendPacketRsp extends BCfgPacket {

        private final int requestId;

        private final int sequence;

        private final BDisplayCfgResult result;

        SendPacketRsp(int requestId, int sequence, BDisplayCfgResult result) {
            super(Type.BDisplayCfgPacket);
            this.requestId = requestId;
            this.sequence = sequence;
            this.result = result;
        }

        public int getRequestId() {
            return requestId;
        }

        public BDisplayCfgResult getResult() {
            return result;
        }

        @SuppressWarnings("boxing")
        @Override
        public String toString() {
            return "BDisplayCfgPacket.StdBlobRsp [requestId=" + requestId + ", result=" + result + ", sequence=" + sequence + "]";
        }

    }

    /**
     * Wraps a decoded blob piece as a BCfgPacket so create can return it; every IBlobPacket method
     * forwards to the wrapped piece.
     */
    public static class SendPacketReq extends BCfgPacket implements IBlobPacket{

        private final IBlobPacket blobPacket;

        public SendPacketReq(IBlobPacket blobPacket) {
            super(Type.BDisplayCfgPacket);
            this.blobPacket = blobPacket;
        }

        @Override
        public byte[] getData() {
            return blobPacket.getData();
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        public int getSequence() {
            return blobPacket.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPacket.isLast();
        }

    }

    /**
     * Expects the GET_DISPLAY_CFG opcode to be consumed already. Reads one byte as the request id,
     * so the id is 0 to 255; a failed read is logged and gives null.
     */
    public static GetCfgReq decodeGetCfgReq(Decoder decoder) {
        try {
            final int requestId = decoder.uint8();
            return new GetCfgReq(requestId);
        } catch (Exception e) {
            L.e("decodeGetReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * There is no catch here: a null from BlobUtils is logged and returned as null, but any
     * exception it throws goes to the caller.
     */
    public static SendPacketReq decodeSendPacketReq(Decoder decoder, boolean isLast) {
        final IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (blobPacket == null) {
            L.e("decodeSendPacketReq decodePacketFromRaw FAILED");
            return null;
        }

        return new SendPacketReq(blobPacket);
    }

    /**
     * Reads the request id, sequence and result code, one byte each, in the order
     * encodeSendCfgRspPacket writes them after its opcode; an unknown result code gives null.
     */
    public static SendPacketRsp decodeSendPacketRsp(Decoder decoder) {
        try {
            final int requestId = decoder.uint8();
            final int sequence = decoder.uint8();
            final int resultCode = decoder.uint8();
            final BDisplayCfgResult result = BDisplayCfgResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            return new SendPacketRsp(requestId, sequence, result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // ------------------------------------------------------------------------
    // Encoders
    // ------------------------------------------------------------------------

    public static byte[] encodeGetCfgReq(int requestId) {
        // Opcode GET_DISPLAY_CFG (0x06) followed by the id; decodeGetCfgReq reads back only the id
        // byte.
        final Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.GET_DISPLAY_CFG.getCode());
        encoder.uint8(requestId);
        return encoder.toByteArray();
    }

    /**
     * Passes both send opcodes, which BCfgPacket.create maps to decodeSendPacketReq with isLast
     * false and true; how the array is cut into pieces and tagged is decided in BlobUtils.
     */
    public static Array<byte[]> encodeSendCfgReqPackets(int requestId, byte[] json) {
        final byte cmdByte = BCfgPacket.OpCode.SEND_DISPLAY_CFG_REQ.getCode();
        final byte cmdByteLast = BCfgPacket.OpCode.SEND_DISPLAY_CFG_REQ_LAST.getCode();
        return BlobUtils.encodeBlobToPackets(json, Integer.valueOf(requestId), 0, cmdByte, cmdByteLast);
    }

    public static byte[] encodeSendCfgRspPacket(int requestId,
                                                  int sequence,
                                                  BDisplayCfgResult result) {
        // Opcode 0x05, then request id, sequence and result code; e.g. requestId 7 with sequence 2
        // gives 0x05, 0x07, 0x02, then the code. An id above 255 cannot come back unchanged,
        // because decoding reads it with uint8.
        final Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.SEND_DISPLAY_CFG_RSP.getCode());
        encoder.uint8(requestId);
        encoder.uint8(sequence);
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
    }

}
