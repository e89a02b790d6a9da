/*
 * Reads typed values one after another from a byte array, using a cursor that each read advances
 * by the width of the value. Multi-byte integers are little-endian and are built by Decode. Reads
 * past the end throw ArrayIndexOutOfBoundsException. The copy methods, data, first, last and utf8
 * ignore the cursor and leave it unchanged, and reset moves it back to zero.
 */
package com.ralrevio.common.codecs;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class Decoder {

	public static class EnumDecodingError extends Exception {
		public EnumDecodingError(String clazz, int enm) {
			super("Failed to decode " + clazz + " from code " + enm);
		}
	}

	public static class UnexpectedFormatError extends Exception {
		public UnexpectedFormatError(int fmt) {
			super("Unexpected format " + fmt);
		}
	}

	/* ************************************************************************ */

	private final byte[] mData;

	private int mPosition = 0;

	public Decoder(byte[] data) {
		mData = data;
	}

	/**
	 * Convert byte to boolean array.
	 */
	public static boolean[] flags(byte[] data) {
		// Bit 0 of each byte comes first, so the byte 0x05 gives true, false, true, false, false,
		// false, false, false.
		boolean[] a = new boolean[8 * data.length];
		int i = 0;
		for (byte b : data) {
			a[i++]= (b & Decode.BIT0) > 0;
			a[i++]= (b & Decode.BIT1) > 0;
			a[i++]= (b & Decode.BIT2) > 0;
			a[i++]= (b & Decode.BIT3) > 0;
			a[i++]= (b & Decode.BIT4) > 0;
			a[i++]= (b & Decode.BIT5) > 0;
			a[i++]= (b & Decode.BIT6) > 0;
			a[i++]= (b & Decode.BIT7) > 0;
		}
		return a;
	}

	/**
	 * Convert the next byte to a boolean (0:f or 1:t) and step next.
	 */
	public boolean bool() {
		// Only a byte equal to 1 is true; 2 or 0xFF gives false.
		return uint8() == 1;
	}


	/**
	 * Return a byte array of length counting from position. 
	 */
	public byte[] bytes(int length) {
		// Throws if length is negative or if it runs past the end of the data.
		if (mPosition + length > mData.length) {
			// The reported index is the last index the request would have needed.
			throw new ArrayIndexOutOfBoundsException(mPosition + length - 1);
		}
		byte[] rv = Arrays.copyOfRange(mData, mPosition, mPosition+length);
		mPosition += length;
		return rv;
	}

	/**
	 * WARNING - Copy of data excluding first byte.
	 */
	@Deprecated
	public byte[] copyCmdRsp() {
		return Arrays.copyOfRange(mData, 1, mData.length);
	}

	/**
	 * WARNING - Copy of data ignoring position.
	 */
	public byte[] copyRange(int pos, int len) {
		// pos is absolute, not relative to the cursor.
		return Arrays.copyOfRange(mData, pos, len+pos);
	}

	/**
	 * WARNING - Copy of remaining data.
	 */
	public byte[] copyRemaining() {
		return Arrays.copyOfRange(mData, mPosition, mData.length);
	}

	@Deprecated
	public byte[] data() {
		return mData;
	}

	@Deprecated
	public byte first() {
		return mData[0];
	}

	public float float4() {
		return Decode.float4_LE(bytes(4));
	}

	/**
	 * Consumes one byte even when it matches none of fmts, and returns it when it is listed.
	 */
	public int format(int... fmts) throws UnexpectedFormatError {
		int fmt = uint8();
		for (int f : fmts) {
			if (fmt == f) {
				return fmt;
			}
		}
		throw new UnexpectedFormatError(fmt);
	}

	public byte last() {
		return mData[mData.length-1];
	}

	public long long_() {
		return sint64();
	}

	public int int_() {
		return sint32();
	}

	/**
	 * Takes 8 little-endian bytes as raw IEEE 754 bits.
	 */
	public double double_() {
		return Double.longBitsToDouble(sint64());
	}

	/**
	 * Return the current decoding position. 
	 */
	public int position() {
		return mPosition;
	}

	public int remaining() {
		return mData.length - mPosition;
	}

	/**
	 * Zero the position. 
	 */
	public void reset() {
		mPosition = 0;
	}

	public int sint16() {
		byte b0 = mData[mPosition++],
				b1 = mData[mPosition++];
		return Decode.sint16(b0, b1);
	}

	public int sint24() {
		byte b0 = mData[mPosition++],
				b1 = mData[mPosition++],
				b2 = mData[mPosition++];
		return Decode.sint24(b0, b1, b2);
	}

	public int sint32() {
		byte b0 = mData[mPosition++],
				b1 = mData[mPosition++],
				b2 = mData[mPosition++],
				b3 = mData[mPosition++];
		return Decode.sint32(b0, b1, b2, b3);
	}

	public long sint64() {
		byte b0 = mData[mPosition++],
				b1 = mData[mPosition++],
				b2 = mData[mPosition++],
				b3 = mData[mPosition++],
				b4 = mData[mPosition++],
				b5 = mData[mPosition++],
				b6 = mData[mPosition++],
				b7 = mData[mPosition++];
		return Decode.sint64(b0, b1, b2, b3, b4, b5, b6, b7);
	}

	public int sint8() {
		return Decode.sint8(mData[mPosition++]);
	}

	public String string() {
		// One-byte length prefix, so at most 255 bytes, decoded with the platform default charset.
		int len = uint8();
		byte[] bytes = bytes(len);
		return new String(bytes);
	}

	public String stringWithNull() {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		int idx = mPosition;
		for (; idx < mData.length; ++idx) {
			if (mData[idx] == 0) {
				break;
			} else {
				ba.write(mData[idx]);
			}
		}
		// Steps past the zero terminator so the next read starts after it.
		idx++;
		mPosition = idx;
		byte[] bytes = ba.toByteArray();
		return new String(bytes);
	}

	public TimeInstant timeInstantSec32() {
		// Four unsigned bytes give seconds relative to TimeInstant's reference time.
		return TimeInstant.fromSecondsSinceRef(uint32());
	}

	public TimePeriod timePeriodSec24() {
		return TimePeriod.fromSeconds(uint24());
	}

	public int uint16() {
		byte b0 = mData[mPosition++],
				b1 = mData[mPosition++];
		return Decode.uint16(b0, b1);
	}

	public int uint24() {
		byte b0 = mData[mPosition++],
				b1 = mData[mPosition++],
				b2 = mData[mPosition++];
		return Decode.uint24(b0, b1, b2);
	}

	/**
	 * Returned as a long so values above Integer.MAX_VALUE stay positive.
	 */
	public long uint32() {
		byte b0 = mData[mPosition++],
				b1 = mData[mPosition++],
				b2 = mData[mPosition++],
				b3 = mData[mPosition++];
		return Decode.uint32(b0, b1, b2, b3);
	}

	public long uint48() {
		byte b0 = mData[mPosition++],
				b1 = mData[mPosition++],
				b2 = mData[mPosition++],
				b3 = mData[mPosition++],
				b4 = mData[mPosition++],
				b5 = mData[mPosition++];
		return Decode.uint48(b0, b1, b2, b3, b4, b5);
	}

	public int uint8() {
		return Decode.uint8(mData[mPosition++]);
	}

	public String utf8() {
		// Decodes the whole buffer, ignoring the cursor, with the platform default charset.
		return new String(mData);
	}

}
