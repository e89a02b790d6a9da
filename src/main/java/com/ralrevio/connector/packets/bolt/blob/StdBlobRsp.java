/*
 * Blob response as decoded by StdBlobReceiver.decodeStdBlobRsp: request id, the sequence number
 * echoed in the response, result code and any trailing custom bytes.
 */
package com.ralrevio.connector.packets.bolt.blob;

import java.util.Arrays;

public class StdBlobRsp {

	private final int requestId;
	private final int sequence;
	private final StdBlobResultCode stdBlobResultCode;
	private final byte[] customBytes;
	
	/**
	 * Package-private, so instances come from decodeStdBlobRsp.
	 */
	StdBlobRsp(int requestId, int sequence, StdBlobResultCode stdBlobResultCode, byte[] customBytes) {
		this.requestId = requestId;
		this.sequence = sequence;
		this.stdBlobResultCode = stdBlobResultCode;
		this.customBytes = customBytes;
	}
	
	public byte[] getCustomBytes() {
		return customBytes;
	}

	public int getRequestId() {
		return requestId;
	}

	public StdBlobResultCode getStdBlobResultCode() {
		return stdBlobResultCode;
	}

	@Override
	public String toString() {
		return "StdBlobRsp [reqId=" + requestId + " seq=" + sequence + " result=" + stdBlobResultCode + " custom=" + Arrays.toString(customBytes) + "]";
	}	
}
