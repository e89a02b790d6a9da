/*
 * Holds an immutable snapshot of a battery count and a battery level for each sensor component,
 * and does no decoding of its own.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.packets.Packet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BatteryStatePacket extends Packet {
	
	private final int mBatteryCount;
	
	private final Map<SensorComponent, Battery.BatteryLevel> mBatteryLevels;

	public BatteryStatePacket(int batteryCount, Map<SensorComponent, Battery.BatteryLevel> batteryLevels) {
		super(Packet.Type.BatteryStatePacket);
		mBatteryCount = batteryCount;
		// The map is copied and wrapped read-only, so later changes to the caller's map do not
		// reach this packet, and callers of getBatteryLevels cannot modify it.
		mBatteryLevels = Collections.unmodifiableMap(new HashMap<SensorComponent, Battery.BatteryLevel>(batteryLevels));
	}

	public int getBatteryCount() {
		return mBatteryCount;
	}

	public Map<SensorComponent, Battery.BatteryLevel> getBatteryLevels() {
		return mBatteryLevels;
	}

	@Override
	public String toString() {
		return "BatteryLevelPacket [" + mBatteryLevels + "]";
	}
}
