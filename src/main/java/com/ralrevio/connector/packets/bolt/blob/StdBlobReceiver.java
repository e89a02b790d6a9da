/*
 * Reassembles blob transfers that run side by side, keyed by the request id in each fragment, with
 * one BlobReceiver per id. Fragments are routed under a lock to the receiver for their id, which
 * is created on first sight. Each non-final fragment is acknowledged with PACKET_RCVD. A complete
 * blob goes to onBlob, and its result code is sent back. Any final outcome removes the receiver
 * for that id and then calls onComplete.
 */
package com.ralrevio.connector.packets.bolt.blob;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

public abstract class StdBlobReceiver {

	private final static Logger logger = new Logger("StdBlobReceiver");
	
	protected abstract Logger L();
	
	/**
	 * Its monitor guards the receivers map. Because addPacket calls into the receiver while
	 * holding it, onBlob, sendRsp and onComplete run under this lock when reached from addPacket.
	 */
	private final MustLock receiverLock = new MustLock();
	
	private final int mOpCode;
	private final int mOpCodeLast;
	private final Integer mRspOpCode;
	
	protected StdBlobReceiver(int opCode, int opCodeLast, Integer rspOpCode) {
		mOpCode = opCode;
		mOpCodeLast = opCodeLast;
		mRspOpCode = rspOpCode;
	}
	
	protected abstract StdBlobResult onBlob(IBlob blob);
	
	protected void onComplete(int requestId, StdBlobResultCode result) { }
	
	public boolean addPacket(int opCode, Decoder decoder) {
		// Any op code other than mOpCodeLast is treated as a non-final fragment.
		final boolean last = opCode == mOpCodeLast;
		IBlobPacket packet = BlobUtils.decodePacketFromRaw(decoder, true, last);
		if (packet == null) {
			L().e("addPacket decodePacketFromRaw FAILED");
			return false;
		} else {
			return addPacket(packet);
		}
	}

	public boolean addPacket(IBlobPacket packet) {
		final Integer id = packet.getBlobId();
		if (id == null) {
			L().e("addPacket id null");
			return false;
		}
		
		synchronized (receiverLock) {
			MyBlobReceiver receiver = receiverLock.receivers.get(id);
			// A new receiver expects sequence 0, so once the previous receiver for an id has been
			// removed, a transfer for that id must start again at 0.
			if (receiver == null) {
				receiver = new MyBlobReceiver(id);
				receiverLock.receivers.put(id, receiver);
			}

			receiver.addPacket(packet);
			return true;
		}
	}
	
	private class MyBlobReceiver extends BlobReceiver {
		
		final int requestId;
		
		MyBlobReceiver(int requestId) {
			this.requestId = requestId;
		}
		
		@Override
		protected Logger L() {
			return StdBlobReceiver.this.L();
		}

		@Override
		protected void onAdd(IBlobPacket packet, boolean last) {
			if (!last) {
				checkSendRsp(StdBlobResultCode.PACKET_RCVD, null);
			}
		}
		
		@Override
		protected void onBlob(IBlob blob) {
			try {	
				StdBlobResult stdBlobResult = StdBlobReceiver.this.onBlob(blob);
				// If onBlob returns null, this line throws, and the result is reported as
				// DECODING_ERROR like any other exception.
				onComplete(stdBlobResult.getStdBlobResultCode(), stdBlobResult.getCustomBytes());
			} catch (Exception e) {
				L().e("onBlob Exception", e);
				e.printStackTrace();
				onComplete(StdBlobResultCode.DECODING_ERROR, null);
			}
		}

		@Override
		protected void onBlobDecodeFailed() {
			onComplete(StdBlobResultCode.DECODING_ERROR, null);
		}
		
		@Override
		protected void onOutOfSequence(IBlobPacket packet, int expectedSequence) {
			onComplete(StdBlobResultCode.OUT_OF_SEQUENCE, null);
		}
		
		void onComplete(StdBlobResultCode result, byte[] customBytes) {
			checkSendRsp(result, customBytes);
			
			synchronized (receiverLock) {
				receiverLock.receivers.remove(requestId);
			}
			
			StdBlobReceiver.this.onComplete(requestId, result);
		}
		
		void checkSendRsp(StdBlobResultCode res, byte[] customBytes) {
			if (mRspOpCode != null) {
				// getLastSeq is the sequence just accepted, or the unexpected one after an
				// out-of-sequence packet.
				byte[] rspData = encodeStdBlobRsp(mRspOpCode, requestId, getLastSeq(), res, customBytes);
				sendRsp(rspData);
			}
		}
	}

	protected void sendRsp(byte[] rspData) { }
	

	/**
	 * Reads from the request id onward, so the op code byte that encodeStdBlobRsp writes must
	 * already be consumed. An unknown result code returns null.
	 */
	public static StdBlobRsp decodeStdBlobRsp(Decoder decoder) {
		try {
			int reqId = decoder.uint8();
			int seq = decoder.uint8();
			
			int code = decoder.uint8();
			StdBlobResultCode stdBlobResultCodeCode = StdBlobResultCode.fromCode(code);
			if (stdBlobResultCodeCode == null) {
				logger.e("decodeStdBlobRsp invalid stdBlobResultCodeCode", code);
				return null;
			}
			
			byte[] customBytes = decoder.copyRemaining();
			return new StdBlobRsp(reqId, seq, stdBlobResultCodeCode, customBytes);
		} catch (Exception e) {
			logger.e("decodeStdBlobRsp Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Byte layout is op code, request id, sequence, result code, then custom bytes; e.g. op code
	 * 0x10, request 5, sequence 3 and PACKET_RCVD give 10 05 03 01.
	 */
	private static byte[] encodeStdBlobRsp(int opCode, int reqId, int seq, StdBlobResultCode stdBlobResultCodeCode, byte[] customBytes) {
		Encoder encoder = new Encoder();
		
		encoder.uint8(opCode);
		
		encoder.uint8(reqId);
		
		encoder.uint8(seq);
		
		encoder.uint8(stdBlobResultCodeCode.getCode());

		if (customBytes != null) {
			encoder.bytes(customBytes);
		}

		return encoder.toByteArray();
	}
	
	private static class MustLock {
		final SparseArray<MyBlobReceiver> receivers = new SparseArray<MyBlobReceiver>();
	}
}
