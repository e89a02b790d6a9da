/*
 * A blob after reassembly: an optional id plus the joined payload bytes.
 */
package com.ralrevio.connector.packets.bolt.blob;

public interface IBlob {

	Integer getBlobId();
	
	byte[] getData();
}
