/*
 * Decodes one numbered part of a developer dump: a one-byte sequence number, then the remaining
 * bytes as payload.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class TXCPE_DumpPartPacket extends TXCPE_Packet {
	private final int				sequenceNumber;
	private final byte[]			data;
	
	public TXCPE_DumpPartPacket(Decoder decoder) {
		super(Type.TXCPE_DumpPartPacket);
		
		this.sequenceNumber = decoder.uint8();
		// Unlike the activity and summaries parts, this constructor copies the remainder even when
		// no bytes are left and does not substitute null itself.
		this.data			= decoder.copyRemaining();
		
	}
	
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	
	public byte[] getData() {
		return this.data;
	}

	@Override
	public String toString() {
		return "TXCPE_DumpPartPacket [sequenceNumber=" + sequenceNumber
				+ ", data=" + Arrays.toString(data) + "]";
	}

}
