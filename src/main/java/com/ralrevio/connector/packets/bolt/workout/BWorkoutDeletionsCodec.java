/*
 * Sends a list of workout ids to delete as a blob that may span several packets, and returns the
 * number of workouts deleted. encodeReqParts serialises a request id, a count and the ids, then
 * hands the bytes to BlobUtils for splitting. decodeReqPart wraps each received piece, and
 * decodeReq parses the reassembled payload. The reply is a two-byte deleted count: encodeRsp
 * places it in a StdBlobResult, and decodeRsp reads it back from the StdBlobRsp custom bytes.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

import java.util.Arrays;

/**
 * This class represents a Bolt Workout codec for receiving, decoding, and responding to signals to delete
 * workouts within the managed data set. 
 */
public class BWorkoutDeletionsCodec {
	private final static Logger logger = new Logger("BWorkoutDeletionsCodec");

	/**
	 * Encode a response to a request for deleting a set of Bolt Workouts.
	 * @return A encoded described StdBlobRsp
	 */
	public static StdBlobResult encodeRsp(int deletedWorkoutCount) {
		// The count is written as 16 bits, the same width decodeRsp reads from the custom bytes.
		Encoder encoder = new Encoder();
		encoder.uint16(deletedWorkoutCount);

		return new StdBlobResult(StdBlobResultCode.SUCCESS, encoder.toByteArray());
	}

	/**
	 * A DTO containing collection of unique identifiers for workout deletion. 
	 */
	public static class BWorkoutDeletionsReq {
		public final int requestId;
		public final int[] deletedWorkoutIds;

		public BWorkoutDeletionsReq(int requestId, int[] deletedWorkoutIds) {
			super();
			this.requestId = requestId;
			this.deletedWorkoutIds = deletedWorkoutIds;
		}

		@Override
		public String toString() {
			return "BWorkoutDeletionsReq [requestId=" + requestId + ", deletedWorkoutIds=" + Arrays.toString(deletedWorkoutIds) + "]";
		}		
	}

	/**
	 * Decodes{@link BWorkoutDeletionsReq} information from a data set.
	 */
	public static BWorkoutDeletionsReq decodeReq(byte[] data) {
		// Expects the full payload, not a single packet: request id, count, then count 16-bit ids,
		// all read under the format 0 that encodeReqParts also sets. Any read exception is logged
		// and yields null.
		try {
			Decoder decoder = new Decoder(data);
			decoder.format(0);
			int requestId = decoder.uint16();
			int count = decoder.uint16();

			int[] deletedWorkoutIds = new int[count];

			// For request 7 deleting ids 3 and 9, the payload is 8 bytes and this loop runs twice.
			// A count of 0 gives an empty array.
			for (int it = 0; it < count; it++) {
				deletedWorkoutIds[it] = decoder.uint16();
			}

			return new BWorkoutDeletionsReq(requestId, deletedWorkoutIds);
		} catch (Exception e) {
			logger.e("decodeDeletionsReq Exception", e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Forwards every IBlobPacket accessor to the wrapped packet so that one blob fragment can
	 * travel as a BWorkoutPacket.
	 */
	public static class BWorkoutDeletionsReqPart extends BWorkoutPacket implements IBlobPacket {
		private final IBlobPacket blobPacket;

		public BWorkoutDeletionsReqPart(IBlobPacket blobPacket) {
			super(Packet.Type.BWorkoutDeletionsReqPart);
			this.blobPacket = blobPacket;
		}

		public Integer getBlobId() {
			return blobPacket.getBlobId();
		}

		public byte[] getData() {
			return blobPacket.getData();
		}

		public int getSequence() {
			return blobPacket.getSequence();
		}

		public boolean isLast() {
			return blobPacket.isLast();
		}

		@Override
		public String toString() {
			return "BWorkoutDeletionsReqPart [" + blobPacket + "]";
		}		
	}

	/**
	 * Decodes{@link BWorkoutDeletionsReqPart} information from a data set.
	 * @param isLast Whether this is the last part of the request.
	 */
	public static BWorkoutDeletionsReqPart decodeReqPart(Decoder data, boolean isLast) {

		// The true argument and isLast are passed straight to BlobUtils. A null result from it is
		// logged and returned as null.
		IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(data, true, isLast);

		if (blobPacket == null) {
			logger.e("decodeReqPart decodePacketFromRaw FAILED");
			return null;
		} 
		else {
			return new BWorkoutDeletionsReqPart(blobPacket);
		}
	}

	public static class BWorkoutDeletionsRsp extends BWorkoutPacket {
		private final StdBlobRsp stdBlobRsp;
		private final int deletedWorkoutCount;

		public BWorkoutDeletionsRsp(StdBlobRsp stdBlobRsp, int deletedWorkoutCount) {
			super(Packet.Type.BWorkoutDeletionsRsp);
			this.stdBlobRsp = stdBlobRsp;
			this.deletedWorkoutCount = deletedWorkoutCount;
		}

		public int getDeletedWorkoutCount() {
			return deletedWorkoutCount;
		}

		public StdBlobRsp getStdBlobRsp() {
			return stdBlobRsp;
		}		
	}

	public static BWorkoutDeletionsRsp decodeRsp(Decoder decoder) {
		StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);

		if (stdBlobRsp != null) {
			// The custom bytes hold the two-byte count written by encodeRsp.
			byte[] bytes = stdBlobRsp.getCustomBytes();
			int deletedWorkoutCount = new Decoder(bytes).uint16();
			return new BWorkoutDeletionsRsp(stdBlobRsp, deletedWorkoutCount);
		} 
		else {
			logger.e("decodeRsp decodeStdBlobRsp FAILED");
			return null;
		}
	}

	/**
	 * Builds the entire payload in one Encoder before splitting, so decodeReq can parse it only
	 * after all parts are joined. An empty id array still gives a 4-byte payload.
	 */
	public static Array<byte[]> encodeReqParts(int requestId, int[] deletedWorkoutIds, int maxPacketSize) {

		Encoder encoder = new Encoder();
		encoder.format(0);
		encoder.uint16(requestId);
		encoder.uint16(deletedWorkoutIds.length);

		for (int deletedWorkoutId : deletedWorkoutIds) {
			encoder.uint16(deletedWorkoutId);
		}

		// encode multiple packets
		int flags = 0;
		int startOpcode = BWorkoutPacket.OpCode.SEND_DELETIONS.getCode();
		int lastOpcode = BWorkoutPacket.OpCode.SEND_DELETIONS_LAST.getCode();
		// The request id, zero flags, both SEND_DELETIONS opcodes and the size limit go to
		// BlobUtils, which returns the encoded packets.
		return BlobUtils.encodeBlobToPackets(encoder.toByteArray(), requestId, flags, startOpcode, lastOpcode, maxPacketSize);
	}
}
