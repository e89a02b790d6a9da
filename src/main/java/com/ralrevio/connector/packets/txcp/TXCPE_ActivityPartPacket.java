/*
 * Decodes one numbered part of an activity transfer: a one-byte sequence number followed by the
 * rest of the event as payload.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class TXCPE_ActivityPartPacket extends TXCPE_Packet {
	private final int				sequenceNumber;
	private final byte[]			data;
	
	public TXCPE_ActivityPartPacket(Decoder decoder) {
		super(Type.TXCPE_ActivityPartPacket);
		
		this.sequenceNumber = decoder.uint8();
		// When the event holds only the sequence number, the payload is null rather than an empty
		// array, so callers of getData must handle null.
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
		return "TXCPE_ActivityPartPacket [sequenceNumber=" + sequenceNumber
				+ ", data=" + Arrays.toString(data) + "]";
	}
	
}
