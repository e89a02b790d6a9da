package com.ralrevio.connector.packets.bolt.blob;

/**
 * One numbered chunk of a blob.
 */
public interface IBlobPacket {

	/**
	 * If not null allows a packet to have a blobId as well.
	 */
	Integer getBlobId();
	
	byte[] getData();
	
	int getSequence();
	
	boolean isLast();
}
