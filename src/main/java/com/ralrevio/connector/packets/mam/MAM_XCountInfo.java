/*
 * Decodes the X_COUNTING section of a MAM packet: a flags byte, then up to three time totals in
 * 1/1024 s units and a device orientation, read in flag-bit order. An absent time is -1 and an
 * absent orientation is null. The has* methods test those sentinels rather than keeping the flags.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.XMotion;

public class MAM_XCountInfo extends MAM_ActivityInfo {

	private final int accumMovingTime_1024s;

	private final int accumCorrectPosTime_1024s;

	private final int accumIncorrectPosTime_1024s;

	private final XMotion.DeviceOrientation deviceOrientation;

	/**
	 * Although protected, the constructor can be called by MAM_Packet because both classes are in
	 * the same package.
	 */
	protected MAM_XCountInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);

		final int flags = decoder.uint8();

		// Each mask enables one field. With flags 0x09, moving time and orientation are present,
		// so one uint16 and then one uint8 are read.
		final boolean hasMovingTime = Decode.flagSet(flags, 0x01);
		final boolean hasCorrectPosTime = Decode.flagSet(flags, 0x02);
		final boolean hasIncorrectPosTime = Decode.flagSet(flags, 0x04);
		final boolean hasDeviceOrientation = Decode.flagSet(flags, 0x08);

		if (hasMovingTime) {
			// Units are 1/1024 s, so 1024 means one second and the two-byte maximum is just under
			// 64 seconds.
			accumMovingTime_1024s = decoder.uint16();
		} else {
			accumMovingTime_1024s = -1;
		}

		if (hasCorrectPosTime) {
			accumCorrectPosTime_1024s = decoder.uint16();
		} else {
			accumCorrectPosTime_1024s = -1;
		}

		if (hasIncorrectPosTime) {
			accumIncorrectPosTime_1024s = decoder.uint16();
		} else {
			accumIncorrectPosTime_1024s = -1;
		}

		if (hasDeviceOrientation) {
			deviceOrientation = XMotion.DeviceOrientation.fromCode(decoder.uint8());
		} else {
			deviceOrientation = null;
		}
	}

	public int getAccumMovingTime_1024s() {
		return accumMovingTime_1024s;
	}

	public int getAccumCorrectPosTime_1024s() {
		return accumCorrectPosTime_1024s;
	}

	public int getAccumIncorrectPosTime_1024s() {
		return accumIncorrectPosTime_1024s;
	}

	public XMotion.DeviceOrientation getDeviceOrientation() {
		return deviceOrientation;
	}

	public boolean hasAccumMovingTime() {
		// A decoded uint16 is never negative, so this check fails only for the -1 sentinel.
		return accumMovingTime_1024s >= 0;
	}

	public boolean hasAccumCorrectPosTime() {
		return accumCorrectPosTime_1024s >= 0;
	}

	public boolean hasAccumIncorrectPosTime() {
		return accumIncorrectPosTime_1024s >= 0;
	}

	public boolean hasDeviceOrientation() {
		return deviceOrientation != null;
	}

	@Override
	public String toString() {
		return "MAM_XCountInfo [accumMovingTime_1024s=" + accumMovingTime_1024s + ", accumCorrectPosTime_1024s="
				+ accumCorrectPosTime_1024s + ", accumIncorrectPosTime_1024s=" + accumIncorrectPosTime_1024s
				+ ", deviceOrientation=" + deviceOrientation + "]";
	}

}
