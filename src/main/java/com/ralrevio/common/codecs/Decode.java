package com.ralrevio.common.codecs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Decode {

	public static final int BIT0 = 0x0001;
	public static final int BIT1 = 0x0002;
	public static final int BIT2 = 0x0004;
	public static final int BIT3 = 0x0008;
	public static final int BIT4 = 0x0010;
	public static final int BIT5 = 0x0020;
	public static final int BIT6 = 0x0040;
	public static final int BIT7 = 0x0080;
	public static final int BIT8 = 0x0100;
	public static final int BIT9 = 0x0200;
	public static final int BIT10 = 0x0400;
	public static final int BIT11 = 0x0800;
	public static final int BIT12 = 0x1000;
	public static final int BIT13 = 0x2000;
	public static final int BIT14 = 0x4000;
	public static final int BIT15 = 0x8000;

	/**
	 * bytes.copyOfRange(1,end)
	 */
	public static byte[] cmdRsp(byte[] bytes) {
		return Arrays.copyOfRange(bytes, 1, bytes.length);
	}

	/**
	 * Calculate crc16 of data in the payload.
	 */
	public static int crc16(byte[] bytes) {
		Crc16 crc = new Crc16();
		int result = crc.addBytes(bytes).finish();
		return result;
	}

	/**
	 * Return true if specified flag set in flags
	 * @param flag01,02,04,16,32..
	 */
	public static boolean flagSet(int flags, int flag) { return (flags & flag) > 0; }

	/**
	 * Convert four bytes little endian to a float.
	 */
	public static float float4(byte b1, byte b2, byte b3, byte b4) {
		ByteBuffer bb = ByteBuffer.wrap(new byte[] { b1, b2, b3, b4 });
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getFloat();
	}

	/**
	 * Convert four bytes little endian to a float.
	 * @param fourBytesLE
	 */
	public static float float4_LE(byte[] fourBytesLE) {
		if (fourBytesLE.length != 4) {
			throw new AssertionError("input must be 4 bytes: " + fourBytesLE.length);
		}
		return float4(fourBytesLE[0], fourBytesLE[1], fourBytesLE[2], fourBytesLE[3]);
	}

	/**
	 * First byte must be op code.
	 */
	public static byte opCode(byte[] bytes) {
		return bytes[0];
	}

	/**
	 * Convert a signed byte to an int.
	 */
	public static int sint16(byte b1, byte b2) {
		// BigInteger expects big-endian two's complement, so little-endian input is reversed; sign
		// comes from the top byte, e.g. 0xFF,0xFF gives -1.
		byte[] rev = new byte[] { b2, b1 };
		BigInteger bint = new BigInteger(rev);
		return bint.intValue();
	}

	/**
	 * Convert a signed byte to an int.
	 */
	public static int sint24(byte b1, byte b2, byte b3) {
		byte[] rev = new byte[] { b3, b2, b1 };
		BigInteger bint = new BigInteger(rev);
		return bint.intValue();
	}

	/**
	 * Convert a signed byte to an int.
	 */
	public static int sint32(byte b1, byte b2, byte b3, byte b4) {
		byte[] rev = new byte[] { b4, b3, b2, b1 };
		BigInteger bint = new BigInteger(rev);
		return bint.intValue();
	}

	/**
	 * Convert signed bytes to a long.
	 */
	public static long sint64(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8) {
		byte[] rev = new byte[] { b8, b7, b6, b5, b4, b3, b2, b1 };
		BigInteger bint = new BigInteger(rev);
		return bint.longValue();
	}

	/**
	 * Convert a signed byte to an int.
	 */
	public static int sint8(byte b) {
		byte[] rev = new byte[] { b };
		BigInteger bint = new BigInteger(rev);
		return bint.intValue();
	}

	/**
	 * Convert bytes to an unsigned int. 
	 */
	public static int uint16(byte b0, byte b1) {
		// Little-endian: b0 is least significant, e.g. 0x34,0x12 gives 0x1234.
		return uint8(b0) + (uint8(b1) << 8);
	}

	/**
	 * Convert bytes to an unsigned int. 
	 */
	public static int uint24(byte b0, byte b1, byte b2) {
		return uint8(b0) + (uint8(b1) << 8) + (uint8(b2) << 16);
	}

	/**
	 * Convert bytes to an unsigned int. 
	 */
	public static long uint32(byte b0, byte b1, byte b2, byte b3) {
		// Top byte is widened to long before shifting so values at or above 2^31 stay positive.
		return uint8(b0) + (uint8(b1) << 8) + (uint8(b2) << 16) + ((long) uint8(b3) << 24);
	}

	/**
	 * Convert bytes to an unsigned long. 
	 */
	public static long uint48(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
		// Bytes b3 to b5 need long shifts; an int shift of 32 or 40 would wrap.
		return uint8(b0) + (uint8(b1) << 8) + (uint8(b2) << 16) + ((long) uint8(b3) << 24) + ((long) uint8(b4) << 32) + ((long) uint8(b5) << 40);
	}

	/**
	 * Convert byte to an unsigned int. 
	 */
	public static int uint8(byte b) {
		return (int) b & 0xFF;
	}

	/**
	 * Extract unsigned long value from bits.
	 */
	public static long unsignedBits(byte[] bytes, int first, int bits) {

		// Bit offset first counts from bit 0 of bytes[first/8], LSB first; bytes read cover
		// the sub-byte offset plus bits.
		final int byte0, byteCount, last;

		byte0 = first / 8;
		byteCount = ((first % 8) + bits + 7) / 8;
		last = first + bits;

		int bit0 = byte0 * 8;
		int rshift = first % 8;

		long value = 0;
		int lshift = 0;

		int p = 1;
		for (int i = byte0; i < byte0 + byteCount; i++) {
			byte b = bytes[i];
			if (bit0 > first) {
				lshift = (bit0 - first);
			}
			for (p = 1, b = bytes[i]; p < 256; p = (int) p << 1) {
				if (bit0 >= first) {
					value += (long) (b & p) << lshift;
				}
				if (++bit0 >= last) {
					break;
				}
			}
			// Drops the sub-byte offset of the first byte once, after that byte is merged.
			value >>>= rshift;
			rshift = 0;
		}
		return value;
	}

}
