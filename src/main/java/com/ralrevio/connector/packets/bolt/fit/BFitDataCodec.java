/*
 * Wraps one raw blob chunk of a FIT file download as a packet. decodeFitDataPacket asks BlobUtils
 * to parse the chunk and, on success, wraps it in BFitDataPacket. Each IBlobPacket accessor of
 * that wrapper forwards to the wrapped chunk, while the wrapper itself carries the BFitDataPacket
 * packet type.
 */
package com.ralrevio.connector.packets.bolt.fit;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public class BFitDataCodec {

    public static class BFitDataPacket extends BFitPacket implements IBlobPacket {

        /**
         * The parsed chunk that every accessor forwards to; it is not null when the wrapper is
         * built through decodeFitDataPacket.
         */
        private final IBlobPacket blobPart;

        public BFitDataPacket(IBlobPacket blobPart) {
            super(Packet.Type.BFitDataPacket);
            this.blobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return blobPart.getBlobId();
        }

        @Override
        public byte[] getData() {
            return blobPart.getData();
        }

        @Override
        public int getSequence() {
            return blobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPart.isLast();
        }

        @Override
        public String toString() {
            return "BFitDataCodec.RspPart [" + blobPart + "]";
        }
    }

    /**
     * isLast comes from the opcode that BFitPacket.create saw: true for SAMPLE_LAST_PART and false
     * for SAMPLE_PART. The method returns null when BlobUtils yields no chunk, so callers must
     * check the result.
     */
    public static BFitDataPacket decodeFitDataPacket(Decoder decoder, boolean isLast) {
        IBlobPacket blobPart = BlobUtils.decodePacketFromRaw(decoder, false, isLast);
        if (blobPart != null) {
            return new BFitDataPacket(blobPart);
        } else {
            return null;
        }
    }

}
