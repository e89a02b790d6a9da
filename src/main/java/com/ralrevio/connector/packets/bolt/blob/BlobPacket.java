/*
 * One decoded fragment of a blob, holding an optional id, a sequence number, a last flag and its
 * payload; the BlobUtils decoders produce it and BlobReceiver consumes it.
 */
package com.ralrevio.connector.packets.bolt.blob;

public class BlobPacket implements IBlobPacket {

	/**
	 * If not null allows a packet to have a blobId as well.
	 */
	private Integer blobId;

	private final int sequence;

	private final boolean isLast;

	private final byte[] data;

	public BlobPacket(Integer blobId, int sequence, boolean isLast, byte[] data) {
		this.blobId = blobId;
		this.sequence = sequence;
		this.isLast = isLast;
		this.data = data;
	}

	@Override
	public Integer getBlobId() {
		return blobId;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public int getSequence() {
		return sequence;
	}

	@Override
	public boolean isLast() {
		return isLast;
	}

	@Override
	public String toString() {
		// Prints the payload length only, not its bytes.
		return "BBlobPacket [seq=" + sequence + " last=" + isLast + " data=" + data.length + "]";
	}
}
