/*
 * 16-bit CRC accumulator that starts from 0xFFFF; addBytes can be chained over several arrays, and
 * finish only reads the value without resetting it.
 */
package com.ralrevio.common.codecs;

public class Crc16 {

	private int crc = 0xFFFF;

	public Crc16 addBytes(byte[] data) {
		for (byte ch : data) {
			crc = ((crc << 8) | (crc >>> 8)) & 0xFFFF;
			crc ^= ch & 0xFF; // int8u
			crc ^= ((crc & 0xFF) >> 4);
			crc ^= (crc << 12) & 0xFFFF;
			crc ^= (((crc & 0xFF) << 5) & 0xFFFF);
		}
		return this;
	}
	
	public int finish() {
		return crc & 0xFFFF;
	}
	
}
