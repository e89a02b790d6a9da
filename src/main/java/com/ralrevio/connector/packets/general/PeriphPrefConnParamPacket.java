/*
 * Decodes the GATT Peripheral Preferred Connection Parameters value into an immutable packet
 * through the static decode factory. The factory reads four uint16 fields in a fixed order and
 * converts the two interval fields to milliseconds before calling the constructor. The constructor
 * does no conversion, so values passed to it directly must already be in milliseconds.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * <p>GATT Peripheral Preferred Connection Parameters Characteristic</p>
 */
public class PeriphPrefConnParamPacket extends Packet {
	
	private static final Logger L = new Logger("PeriphPrefConnParamPacket");
	
	private final float minConnIntervalMs;
	private final float maxConnIntervalMs;
	private final int slaveLat;
	private final int timeoutMutliplier;
	
	public PeriphPrefConnParamPacket(
			float minConnIntervalMs, float maxConnIntervalMs, 
			int slaveLat, int timeoutMutliplier) {
		super(Packet.Type.PeriphPrefConnParamPacket);
		
		this.minConnIntervalMs = minConnIntervalMs;
		this.maxConnIntervalMs = maxConnIntervalMs;
		this.slaveLat = slaveLat;
		this.timeoutMutliplier = timeoutMutliplier;
	}
	
	/** @return Decoded PeriphPrefConnParamPacket or null */
	public static PeriphPrefConnParamPacket decode(Decoder decoder) {
		
		// Any exception thrown while reading, such as from too few bytes, is logged and turned
		// into a null result, so callers must check for null.
		try {
			
			// Unit is in 1.25ms
			float minConnIntervalMs = decoder.uint16() * 1.25f;
			// Each interval unit is 1.25 ms, so a raw 24 becomes 30.0 ms and a raw 0 becomes 0.0
			// ms.
			float maxConnIntervalMs = decoder.uint16() * 1.25f;
			
			int slaveLat = decoder.uint16();
			int timeoutMutliplier = decoder.uint16();
			
			return new PeriphPrefConnParamPacket(minConnIntervalMs, maxConnIntervalMs, slaveLat, timeoutMutliplier);
			
		} catch (Exception e) {
			L.e("decode Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * <p>The Minimum Connection Interval in ms</p>
	 */
	public float getMinConnIntervalMs() {
		return minConnIntervalMs;
	}

	/**
	 * <p>The Maximum Connection Interval in ms</p>
	 */
	public float getMaxConnIntervalMs() {
		return maxConnIntervalMs;
	}

	/**
	 * <p>The Slave Latency</p>
	 */
	public int getSlaveLat() {
		return slaveLat;
	}

	/**
	 * <p>The Supervisor Timeout Multiplier, as received</p>
	 */
	public int getTimeoutMutliplier() {
		return timeoutMutliplier;
	}

	@Override
	public String toString() {
		return "PeriphPrefConnParamPacket [minConnIntervalMs=" + minConnIntervalMs + ", maxConnIntervalMs=" + maxConnIntervalMs + ", slaveLat=" + slaveLat + ", timeoutMutliplier=" + timeoutMutliplier + "]";
	}
	
}
