/*
 * Serializes values into one growing in-memory byte buffer: each writer appends the bytes for one
 * field, and toByteArray returns everything appended so far, so fields come out in the order the
 * methods were called. Fixed-width numbers go through Encode helpers, while bool, format, double_,
 * int_ and long_ reuse the other writers.
 */
package com.ralrevio.common.codecs;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Encoder {

	/**
	 * Never reset, so every write accumulates; use a new Encoder for each separate output.
	 */
	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

	public void bytes(byte[] bas) {
		// OutputStream.write(byte[]) declares IOException, but ByteArrayOutputStream does not
		// raise it, so this catch, repeated in each writer, treats it as impossible.
		try {
			bos.write(bas);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void sint16(int v) {
		try {
			bos.write(Encode.sint16_LE(v));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void int_(long v) {
		sint32(v);
	}

	public void long_(long v) {
		sint64(v);
	}

	public void sint64(long v) {
		try {
			bos.write(Encode.sint64_LE(v));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void sint32(long v) {
		try {
			bos.write(Encode.sint32_LE(v));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void double_(double v) {
		// Writes the raw IEEE 754 bits as the eight bytes sint64 produces.
		sint64(Double.doubleToLongBits(v));
	}

	public void string(String v) {
		if (v.length() > 255) {
			throw new IllegalArgumentException("Max string len is 255");
		}
		// Bytes use the platform default charset and get a one-byte length prefix from uint8, so
		// "abc" becomes 3 followed by three bytes.
		byte[] bytes = v.getBytes();
		uint8(bytes.length);
		try {
			bos.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	/**
	 * Ends with a single zero byte instead of a length prefix.
	 */
	public void stringWithNull(String v) {
		bytes(v.getBytes());
		uint8(0);
	}

	public byte[] toByteArray() {
		return bos.toByteArray();
	}

	public void uint16(int v) {
		try {
			bos.write(Encode.uint16_LE(v));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void uint24(int v) {
		try {
			bos.write(Encode.uint24_LE(v));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void uint32(long v) {
		try {
			bos.write(Encode.uint32_LE(v));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void uint48(long v) {
		try {
			bos.write(Encode.uint48_LE(v));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void bool(boolean v) {
		uint8(v ? 1 : 0);
	}

	public void format(int v) {
		uint8(v);
	}

	public void int8(int v) {
		try {
			bos.write(Encode.int8(v));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	/**
	 * Max 0xFF
	 */
	public void uint8(int v) {
		try {
			bos.write(Encode.uint8(v));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void timeInstantSec32(TimeInstant timeInstant) {
		double secondsSinceRef = timeInstant.asSecondsSinceRef();
		// Floor drops the fraction, so 12.7 seconds is written as 12.
		long uint32 = (long) Math.floor(secondsSinceRef);
		// Values above 0xFFFFFFFF do not fit in four bytes and abort the encode.
		if (uint32 > 0xFFFFFFFFL) {
			throw new AssertionError("Cannot encode dates after 21060702_0628 (UTC): " + timeInstant);
		} else {
			uint32(uint32);
		}
	}

	public void timePeriodSec24(TimePeriod timePeriod) {
		double seconds = timePeriod.asSeconds();
		// Same floor-and-check against 0xFFFFFF (16777215 seconds); a 90.9 second period is
		// written as 90.
		long uint24 = (long) Math.floor(seconds);
		if (uint24 > 0x00FFFFFF) {
			throw new AssertionError("Cannot encode times greater than 0xFFFFFF seconds: " + timePeriod);
		} else {
			uint24((int) uint24);
		}
	}
	
	public void float4(float v) {
		bytes(Encode.float4_LE(v));
	}
	
}
