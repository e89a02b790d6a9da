/*
 * Decodes the event sent when a new activity starts: a one-byte format code, then a session
 * summary whose layout depends on that format.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPE_ActivityStartedPacket extends TXCPE_Packet {
	private final int					format;
	private final TXCP_Summary			summary;
	
	public TXCPE_ActivityStartedPacket(Decoder decoder) {
		super(Type.TXCPE_ActivityStartedPacket);
		
		// The format has to be read first because it tells decodeCurrentSessionInfo how to parse
		// the bytes that follow.
		this.format = decoder.uint8();
		this.summary = TXCP_Summary.decodeCurrentSessionInfo(format, decoder);

	}
	
	public int getFormat() {
		return this.format;
	}
	
	public TXCP_Summary getSummary() {
		return this.summary;
	}
	
	@Override
	public String toString() {
		return "TXCPE_ActivityStartedPacket [format=" + format + ", summary="
				+ summary + "]";
	}
	

}
