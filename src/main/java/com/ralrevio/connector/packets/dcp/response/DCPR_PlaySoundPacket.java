/*
 * Decodes a play-sound response into a binary key and a source from bytes 2 and 3. Also encodes
 * the four-byte request of opcode, binary key, source and extra data.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * DCPR Play sound response.
 */
public class DCPR_PlaySoundPacket extends DCPR_Packet {
	private final int binaryKey;
	private final int source;
	
	public DCPR_PlaySoundPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Packet.Type.DCPR_PlaySoundPacket, rspCode);
		// A failed response leaves both fields at 0 without reading bytes 2 and 3.
		if (successfull()) {
			this.binaryKey = Decode.uint8(data[2]);
			this.source = Decode.uint8(data[3]);
		} else {
			this.binaryKey = 0;
			this.source = 0;
		}
	}
	
	public int getBinaryKey() {
		return binaryKey;
	}
	
	public int getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "DCPR_PlaySoundPacket [binaryKey=" + binaryKey + ", source=" + source + ", getRspCode()=" + getRspCode() + "]";
	}
	
	/**
	 * Encode the play sound request.
	 */
	public static byte[] encodeRequest(int binaryKey, int source, int extraData) {
		// Each argument is cast to a byte, keeping only its low 8 bits, so a key of 300 is sent as
		// 44.
		byte[] data = new byte[4];
		data[0] = DCP_OpCode.PLAY_SOUND.getCode();
		data[1] = (byte) binaryKey;
		data[2] = (byte) source;
		data[3] = (byte) extraData;
		return data;
	}
}
