/*
 * Outcome returned by StdBlobReceiver.onBlob: a result code plus extra bytes to append to the
 * response.
 */
package com.ralrevio.connector.packets.bolt.blob;

public class StdBlobResult {
	
	private final StdBlobResultCode stdBlobResultCode;
	
	private final byte[] customBytes;
	

	public StdBlobResult(StdBlobResultCode stdBlobResultCode) {
		this.stdBlobResultCode = stdBlobResultCode;
		// Defaults to an empty array, so the response carries no extra bytes.
		this.customBytes = new byte[0];
	}
	
	public StdBlobResult(StdBlobResultCode stdBlobResultCode, byte[] customBytes) {
		this.stdBlobResultCode = stdBlobResultCode;
		this.customBytes = customBytes;
	}
	
	public byte[] getCustomBytes() {
		return customBytes;
	}

	public StdBlobResultCode getStdBlobResultCode() {
		return stdBlobResultCode;
	}
}
