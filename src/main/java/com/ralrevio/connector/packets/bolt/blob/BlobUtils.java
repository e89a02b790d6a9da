/*
 * Static helpers for blob fragments, where each fragment is an optional id byte and a sequence
 * byte followed by payload. The two decoders turn one raw packet into a BlobPacket.
 * decodeBlobFromPackets checks a run of fragments and joins them into a Blob. encodeBlobToPackets
 * splits data the other way for sending and puts an op code byte in front of each fragment. Each
 * decoder logs and returns null instead of throwing.
 */
package com.ralrevio.connector.packets.bolt.blob;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

import java.util.Arrays;

public abstract class BlobUtils {
	
	private final static Logger logger = new Logger("BlobUtils");
	
	/**
	 * The first packet's id and sequence are the reference: every packet must carry the same id
	 * (or all carry none), and sequences must rise by one modulo 256, e.g. 254, 255, 0. Any
	 * mismatch discards the whole blob.
	 */
	public static IBlob decodeBlobFromPackets(Array<? extends IBlobPacket> blobPackets) {
		try {
			final Encoder encoder = new Encoder();
			
			final IBlobPacket firstBlobPacket = blobPackets.getFirst();
			
			if (firstBlobPacket == null) {
				logger.e("decodeBlobFromPackets blobPackets empty");
				return null;
			}
			
			final Integer blobId = firstBlobPacket.getBlobId();
			
			int expSeq = firstBlobPacket.getSequence();
			
			for (IBlobPacket pkt: blobPackets) {
				final Integer pktBlobId = pkt.getBlobId();
				
				if (pktBlobId == null && blobId == null) {
					// OK - packets without ids
				} else if (pktBlobId == null || blobId == null) {
					logger.e("decodeBlob different ids", pktBlobId, blobId);
					return null;
				} else if (!pktBlobId.equals(blobId)) {
					logger.e("decodeBlob different ids", pktBlobId, blobId);
					return null;
				}
				
				int actSeq = pkt.getSequence();
				if (actSeq != expSeq) {
					logger.e("decodeBlob out-of-sequence expSeq=", expSeq, "actSeq=", actSeq);
					return null;
				}
				expSeq = (expSeq+1) & 0xff;
				encoder.bytes(pkt.getData());
			}
			
			return new Blob(blobId, encoder.toByteArray());
			
		} catch (Exception e) {
			logger.e("decodeBlob Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	public static IBlobPacket decodeNullTerminatedPacket(Decoder decoder, boolean hasId) {
		try {
			Integer id = null;
			if (hasId) {
				id = decoder.uint8();
			}
			
			int seq = decoder.uint8();

			// A trailing zero byte marks the final fragment. Only then is one byte withheld from
			// the payload; non-final fragments keep every remaining byte.
			boolean last = decoder.last() == 0;
			
			int len = decoder.remaining();
			if (last) --len; // drop the \0 from the end
			
			byte[] data = decoder.bytes(len);

			return new BlobPacket(id, seq, last, data);
		} catch (Exception e) {
			logger.e("decodeBlobPacketStr Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Here the last flag comes from the caller, as StdBlobReceiver derives it from the op code.
	 * The payload is a copy of everything after the sequence byte.
	 */
	public static IBlobPacket decodePacketFromRaw(Decoder decoder, boolean hasId, boolean isLast) {
		try {
			Integer id = null;
			if (hasId) {
				id = decoder.uint8();
				logger.v("decodePacketFromRaw id=" + id);
			} else {
				logger.v("decodePacketFromRaw no id");
			}
			
			int seq = decoder.uint8();
			logger.v("decodePacketFromRaw seq=" + seq);

			byte[] data = decoder.copyRemaining();
			
			logger.v("decodePacketFromRaw", Arrays.toString(data));
			
			return new BlobPacket(id, seq, isLast, data);
		} catch (Exception e) {
			logger.e("decodeBlobPacket Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Overloads without an mtu use 20 bytes per packet.
	 */
	public static Array<byte[]> encodeBlobToPackets(IBlob blob, Integer id, int initialSeq, int idSeqCode, int idSeqLastCode) {
		return encodeBlobToPackets(blob.getData(), id, initialSeq, idSeqCode, idSeqLastCode, 20);
	}
	
	public static Array<byte[]> encodeBlobToPackets(IBlob blob, Integer id, int initialSeq, int idSeqCode, int idSeqLastCode, int mtu) {
		return encodeBlobToPackets(blob.getData(), id, initialSeq, idSeqCode, idSeqLastCode, mtu);
	}
	
	public static Array<byte[]> encodeBlobToPackets(byte[] data, Integer id, int initialSeq, int idSeqCode, int idSeqLastCode) {
		return encodeBlobToPackets(data, id, initialSeq, idSeqCode, idSeqLastCode, 20);
	}
	
	public static Array<byte[]> encodeBlobToPackets(byte[] data, Integer id, int initialSeq, int idSeqCode, int idSeqLastCode, int mtu) {
		Decoder decoder = new Decoder(data);
		
		Array<byte[]> packets = new Array<byte[]>();
		
		int seq = initialSeq;
		
		// With an id, the header is three bytes, so mtu 20 leaves 17 payload bytes per fragment;
		// 40 bytes of data become fragments of 17, 17 and 6.
		final int maxChunkSize = mtu - (id != null ? 3 : 2);
		
		while (decoder.remaining() > 0) {
			final int chunkSize = Math.min(maxChunkSize, decoder.remaining());
			final byte[] chunk = decoder.bytes(chunkSize);
			
			Encoder encoder = new Encoder();
			// The fragment that drains the data gets idSeqLastCode, so a blob that fits in one
			// packet sends only the last code. Empty data yields no packets.
			if (decoder.remaining() == 0) {
				encoder.uint8(idSeqLastCode);
			} else {
				encoder.uint8(idSeqCode);
			}
			
			if (id != null) {
				encoder.uint8(id);
			}
			
			// The sequence is masked to one byte, so after 255 the next fragment is numbered 0,
			// the same wrap that decodeBlobFromPackets checks.
			encoder.uint8(seq & 0xff);
			++seq;

			encoder.bytes(chunk);
			
			packets.add(encoder.toByteArray());
		}
		
		return packets;
	}
}
