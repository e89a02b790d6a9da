/*
 * Turns a heart-rate measurement into a Packet of type HRM_Packet, either by parsing raw bytes or
 * by wrapping a known bpm value with a timestamp. When parsing, the low bit of the first byte
 * decides whether the rate starting at byte 1 is one byte or two.
 */
package com.ralrevio.connector.packets.hrm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class HRM_Packet extends Packet {

	private static final int HRM_FLAG_BYTE_OFFSET = 0;

	private static final int HRM_HEARTRATE_OFFSET = 1;

	private final int heartrateBpm;

	public HRM_Packet(byte[] data) {
		super(Type.HRM_Packet);

		// Little endian, UINT8 Flags, UINT8 HR & 7 RFU OR UINT16 HR

		final byte flagsByte = data[HRM_FLAG_BYTE_OFFSET];

		// Bit 0 picks the width: flags 0x01 reads data[1] and data[2], flags 0x00 reads only
		// data[1]. The array must be long enough for the chosen width, or indexing throws.
		final boolean hrmFormatIsUINT16 = (flagsByte & 0x01) > 0;

		if (hrmFormatIsUINT16)
			heartrateBpm = Decode.uint16(data[HRM_HEARTRATE_OFFSET], data[HRM_HEARTRATE_OFFSET + 1]);
		else
			heartrateBpm = Decode.uint8(data[HRM_HEARTRATE_OFFSET]);
	}

	/**
	 * Builds a packet from an already-known rate and hands the given timestamp to Packet, which
	 * the byte-parsing constructor does not do.
	 */
	public HRM_Packet(int heartrateBpm, long timestampNanos) {
		super(Type.HRM_Packet, timestampNanos);

		this.heartrateBpm = heartrateBpm;
	}

	public int getHeartrate() {
		return heartrateBpm;
	}

	@Override
	public String toString() {
		return "HRM_Packet [heartrateBpm=" + heartrateBpm + "]";
	}

}
