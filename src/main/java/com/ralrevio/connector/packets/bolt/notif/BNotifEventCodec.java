/*
 * Handles remote notification events. An outgoing request is serialised as an event-type byte plus
 * a message string, then split into blob packets by BlobUtils, with NOTIFEVENT marking
 * intermediate parts and NOTIFEVENTLAST the final part. An incoming request is decoded from an
 * already reassembled IBlob. A response acknowledges one event id and sequence with a result code;
 * decodeRsp is reached from BNotifPacket.create after the opcode byte. Req is a plain value
 * holder, not a packet subclass.
 */
package com.ralrevio.connector.packets.bolt.notif;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltNotif;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;

public class BNotifEventCodec {
    
    private static final Logger L = new Logger("BNotifEventCodec");

    /**
     * Acknowledgement for one part of an event, identified by event id and sequence; each field is
     * decoded as a single unsigned byte.
     */
    public static class Rsp extends BNotifPacket {

        private final int eventId;
        private final BoltNotif.BNotifEventResult result;
        private final int sequence;

        /**
         * The constructor is package-private, so instances come from decodeRsp.
         */
        Rsp(int eventId, int sequence, BoltNotif.BNotifEventResult result) {
            super(Packet.Type.BNotifEventPacket);
            this.eventId = eventId;
            this.sequence = sequence;
            this.result = result;
        }

        public int getEventId() {
            return eventId;
        }

        public BoltNotif.BNotifEventResult getResult() {
            return result;
        }

        public int getSequence() {
            return sequence;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("BNotifEventPacket.Rsp [");
            sb.append("id=").append(eventId);
            sb.append(", sequence=").append(sequence);
            sb.append(", result=").append(result);
            sb.append("]");
            return sb.toString();
        }
    }

    public static class Req {
        private final int id;
        private final BoltNotif.BRemoteNotifEvent type;
        private final String msg;

        public Req(int id, BoltNotif.BRemoteNotifEvent type, String msg) {
            this.id = id;
            this.type = type;
            this.msg = msg;
        }

        public int getId() {
            return id;
        }

        public String getMsg() {
            return msg;
        }

        public BoltNotif.BRemoteNotifEvent getType() {
            return type;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("BNotifEventPacket.Req [");
            sb.append("id=").append(id);
            sb.append(", type=").append(type);
            sb.append(", msg=").append(msg);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * The blob id becomes the request id, pairing it with the id given to encodeReqParts on the
     * sending side. The blob data holds the type byte followed by the string. An unknown type or
     * any decoding exception yields null.
     */
    public static Req decodeReq(IBlob blob) {
        try {
            Decoder decoder = new Decoder(blob.getData());

            int typeCode = decoder.uint8();
            BoltNotif.BRemoteNotifEvent event = BoltNotif.BRemoteNotifEvent.fromCode(typeCode);
            if (event == null) {
                L.e("decodeReq invalid typeCode", typeCode);
                return null;
            }

            String msg = decoder.string();

            return new Req(blob.getBlobId(), event, msg);

        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads event id, sequence and result in that order, each as uint8, matching what encodeRsp
     * writes after its opcode.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            int eventId = decoder.uint8();
            int sequence = decoder.uint8();
            int resultCode = decoder.uint8();
            BoltNotif.BNotifEventResult result = BoltNotif.BNotifEventResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            return new Rsp(eventId, sequence, result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The payload is built once and handed whole to BlobUtils, which splits it. id is used as the
     * blob id, and decodeReq later returns it as the Req id.
     */
    public static Array<byte[]> encodeReqParts(BoltNotif.BRemoteNotifEvent event, int id, String msg) {
        Encoder encoder = new Encoder();
        encoder.uint8(event.getCode());
        encoder.string(msg);
        byte partCode = BNotifPacket.OpCode.NOTIFEVENT.getCode();
        byte partLastCode = BNotifPacket.OpCode.NOTIFEVENTLAST.getCode();
        return BlobUtils.encodeBlobToPackets(encoder.toByteArray(), id, 0, partCode, partLastCode);
    }

    /**
     * All three fields are written as single bytes after the NOTIFEVENT opcode, so an event id or
     * sequence outside 0–255 cannot round-trip through decodeRsp unchanged.
     */
    public static byte[] encodeRsp(int eventId, int sequence, BoltNotif.BNotifEventResult result) {
        Encoder encoder = new Encoder();
        encoder.uint8(BNotifPacket.OpCode.NOTIFEVENT.getCode());
        encoder.uint8(eventId);
        encoder.uint8(sequence);
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
    }

}
