/*
 * Battery level packet that is either built from a given percentage or read as one unsigned byte
 * from a Decoder, with out-of-range input stored as -1.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class BatteryLevelPacket extends Packet {

	private final int mBatteryLevelPercent; // 0..100 or -1 for invalid

	public BatteryLevelPacket(int batteryLevelPercent) {
		super(Packet.Type.BatteryLevelPacket);
		mBatteryLevelPercent= batteryLevelPercent;
	}

	public BatteryLevelPacket(Decoder decoder) {
		this(readBatteryLevel(decoder));
	}

	private static int readBatteryLevel(Decoder decoder) {
		int b = decoder.uint8();
		// A byte of 150 becomes -1, while a byte of 87 is kept as 87.
		return b < 0 || b > 100 ? -1 : b; 
	}

	/**
	 * @return 0..100 or -1 for invalid
	 */
	public int getBatteryLevel() {
		return mBatteryLevelPercent;
	}

	@Override
	public String toString() {
		return "BatteryLevelPacket [batteryLevelPercent=" + mBatteryLevelPercent + "]";
	}
}
