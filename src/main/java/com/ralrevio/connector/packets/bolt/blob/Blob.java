/*
 * Holds an optional blob id and the joined bytes, as returned by BlobUtils.decodeBlobFromPackets.
 */
package com.ralrevio.connector.packets.bolt.blob;

public class Blob implements IBlob {

	private final Integer blobId; 
	
	private final byte[] data;
	
	public Blob(Integer blobId, byte[] data) {
		this.blobId = blobId;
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
}
