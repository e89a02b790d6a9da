/*
 * Provides static encoders that all go through le, which cuts a long into its low bytes; signed
 * and unsigned variants of the same width produce identical bytes.
 */
package com.ralrevio.common.codecs;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Counterpart of Decode: values to little-endian bytes. Bits above the field width are dropped.
 */
public class Encode {

	/**
	 * The low count bytes of v, least significant first.
	 */
	private static byte[] le(long v, int count) {
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			// The shift is arithmetic, so negatives keep their two's-complement bytes:
			// sint16_LE(-2) gives FE FF, while uint16_LE(0x11170) drops the top byte and gives 70
			// 11.
			bytes[i] = (byte) (v >> (8 * i));
		}
		return bytes;
	}

	public static byte[] float4_LE(float v) {
		// Raw bits keep NaN payloads as they are rather than collapsing them to one canonical NaN.
		return le(Float.floatToRawIntBits(v), 4);
	}

	public static byte[] int8(int v) {
		return le(v, 1);
	}

	public static byte[] sint16_LE(int v) {
		return le(v, 2);
	}

	public static byte[] sint32_LE(long v) {
		return le(v, 4);
	}

	public static byte[] sint64_LE(long v) {
		return le(v, 8);
	}

	public static byte[] uint8(int v) {
		return le(v, 1);
	}

	public static byte[] uint16_LE(int v) {
		return le(v, 2);
	}

	public static byte[] uint24_LE(int v) {
		return le(v, 3);
	}

	public static byte[] uint32_LE(long v) {
		return le(v, 4);
	}

	public static byte[] uint48_LE(long v) {
		return le(v, 6);
	}

	/**
	 * 16 bytes in the UUID's own (big-endian) order, most significant half first.
	 */
	public static byte[] uuid(UUID uuid) {
		// Two 8-byte putLong calls fill the 16-byte buffer exactly, and ByteBuffer writes
		// big-endian by default.
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

}
