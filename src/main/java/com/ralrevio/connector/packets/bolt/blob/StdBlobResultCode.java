/*
 * Result codes sent as one byte in blob responses; PACKET_RCVD acknowledges an intermediate
 * fragment, and every other code ends a transfer.
 */
package com.ralrevio.connector.packets.bolt.blob;

public enum StdBlobResultCode {
	DECODING_ERROR(3),
	SUCCESS(0),
	OUT_OF_SEQUENCE(2),
	PACKET_RCVD(1);
	
	final private int code;
	private StdBlobResultCode(int code) { this.code = code; };
	public boolean success() { return this == SUCCESS; }
	public boolean complete() { return this != PACKET_RCVD; }
	public int getCode() { return code; }
	
	public static final StdBlobResultCode[] VALUES = StdBlobResultCode.values();
	
	/**
	 * Linear search over the values; an unknown code such as 7 returns null.
	 */
	public static StdBlobResultCode fromCode(int code) {
		for (StdBlobResultCode stdBlobResultCode : VALUES) {
			if (stdBlobResultCode.code == code) {
				return stdBlobResultCode;
			}
		}
		return null;
	}
}
