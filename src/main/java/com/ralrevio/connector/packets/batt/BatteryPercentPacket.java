/*
 * Battery percentage packet that holds one unsigned byte, either passed in or read from a Decoder,
 * and keeps it with no range check.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class BatteryPercentPacket extends Packet {

	private final int mBatteryPercent; // 0..255

	public BatteryPercentPacket(int batteryPercent) {
		super(Packet.Type.BatteryPercentPacket);
		mBatteryPercent= batteryPercent;
	}

	public BatteryPercentPacket(Decoder decoder) {
		this(readBatteryPercent(decoder));
	}

	/**
	 * The value passes through as read, so 200 stays 200.
	 */
	private static int readBatteryPercent(Decoder decoder) {
		return decoder.uint8(); 
	}

	/**
	 * @return 0..255
	 */
	public int getBatteryPercent() {
		return mBatteryPercent;
	}

	@Override
	public String toString() {
		return "BatteryPercentPacket [batteryPercent=" + mBatteryPercent + "]";
	}
}
