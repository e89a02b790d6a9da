/*
 * Decodes one numbered part of the summaries transfer: a one-byte sequence number followed by the
 * remaining bytes as payload.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class TXCPE_SummariesPartPacket extends TXCPE_Packet {
	private final int				sequenceNumber;
	private final byte[]			data;
	
	public TXCPE_SummariesPartPacket(Decoder decoder) {
		super(Type.TXCPE_SummariesPartPacket);
		
		this.sequenceNumber = decoder.uint8();
		// A part with no bytes after the sequence number produces null data rather than an empty
		// array, so readers must check for null.
		if (decoder.remaining() > 0) {
			this.data			= decoder.copyRemaining();
		} else {
			this.data 			= null;
		}
	}
	
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	@Override
	public String toString() {
		return "TXCPE_SummariesPartPacket [sequenceNumber=" + sequenceNumber
				+ ", data=" + Arrays.toString(data) + "]";
	}

}
