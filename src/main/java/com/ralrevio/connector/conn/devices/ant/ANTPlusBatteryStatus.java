/*
 * Maps numeric ANT+ battery status codes to enum constants and back, and converts the app's
 * Battery.BatteryLevel into one of them. At class load a static block fills a code lookup from
 * VALUES and throws AssertionError if two constants share a code. fromCode returns INVALID, never
 * null, for any code missing from that table.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.util.SparseArray;

import com.garmin.fit.BatteryStatus;
import com.ralrevio.connector.capabilities.Battery;

public enum ANTPlusBatteryStatus {
	NEW(1),
	GOOD(2), 
	OK(3), 
	LOW(4), 
	CRITICAL(5), 
	UNKNOWN(7), 
	INVALID(BatteryStatus.INVALID);
	
	public static final ANTPlusBatteryStatus[] VALUES = ANTPlusBatteryStatus.values();

	/**
	 * Static fields initialise in textual order, so this map exists before the static block below
	 * fills it; moving the block above this declaration would leave it null.
	 */
	private static SparseArray<ANTPlusBatteryStatus> CODE_LOOKUP = new SparseArray<ANTPlusBatteryStatus>();

	private final int code;

	private ANTPlusBatteryStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ANTPlusBatteryStatus fromCode(int code) {
		ANTPlusBatteryStatus batteryStatus = CODE_LOOKUP.get(code);
		if (batteryStatus != null)
			return batteryStatus;

		return ANTPlusBatteryStatus.INVALID;
	}

	static {
		for (ANTPlusBatteryStatus batteryStatus : VALUES) {
			if (CODE_LOOKUP.indexOfKey(batteryStatus.code) >= 0)
				throw new AssertionError("Non unique code " + batteryStatus.code);
			
			CODE_LOOKUP.put(batteryStatus.code, batteryStatus);
		}
	}
	
	/**
	 * Only CRITICAL, LOW, GOOD and UNKNOWN have a case, so NEW and OK are never returned; any
	 * other level throws AssertionError, and a null level fails in the switch itself.
	 */
	public static ANTPlusBatteryStatus fromBatteryLevel(Battery.BatteryLevel batteryLevel){
		switch(batteryLevel){
		case CRITICAL:
			return ANTPlusBatteryStatus.CRITICAL;
		case LOW:
			return ANTPlusBatteryStatus.LOW;
		case GOOD:
			return ANTPlusBatteryStatus.GOOD;
		case UNKNOWN:
			return ANTPlusBatteryStatus.UNKNOWN;
		default:
			throw new AssertionError(batteryLevel.name());
		}
	}
}
