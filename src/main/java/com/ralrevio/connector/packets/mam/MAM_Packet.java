/*
 * Parses a MAM packet from a Decoder positioned at its flags byte. The fields are read in a fixed
 * order: activity code, an optional discarded byte, motion count and event time, tap counter, and
 * the reserved fields. The same decoder is then passed to the MAM_ActivityInfo subclass chosen by
 * activity type. Absent integer fields hold -1, and activityInfo stays null when no subclass is
 * chosen.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class MAM_Packet extends Packet {

	private static final String TAG = "MAM_Packet";
	private static final Logger L = new Logger(TAG);

	private final ActivityType                 activityType;

	private final boolean                      hasMotionCountInfo;
	private final int                          lastMotionEventTime_1024s;
	private final int                          motionCount;
	private final int                          motionCountRollover;
	private final boolean                      hasTapDetectEventCounter;
	private final int                          tapDetectEventCounter;

	private final MAM_ActivityInfo             activityInfo;

	public MAM_Packet(Decoder decoder) {
		super(Type.MAM_Packet);

		// flags uint8
		final int flags = decoder.uint8();

		final boolean hasActivityID = (flags & (1 << 0)) > 0;
		hasMotionCountInfo = (flags & (1 << 1)) > 0;
		// Bit 2 matters only when bit 1 is set, and selects a one-byte count instead of a two-byte
		// one.
		final boolean isMotionCount8bit = (flags & (1 << 2)) > 0;
		hasTapDetectEventCounter = (flags & (1 << 3)) > 0;
		// The packet keeps nothing from bits 4 to 7, but their fields must still be read so the
		// activity section starts at the correct byte.
		final boolean hasReserved4 = (flags & (1 << 4)) > 0;
		final boolean hasReserved5 = (flags & (1 << 5)) > 0;
		final boolean hasReserved6 = (flags & (1 << 6)) > 0;
		final boolean hasReserved7 = (flags & (1 << 7)) > 0;

		// The activity code is read whatever the flags say, and it comes before the byte that bit
		// 0 announces.
		final int activityIdCode = decoder.uint8();
		activityType = ActivityType.fromCode(activityIdCode);

		// With bit 0 set, one extra byte follows the activity code and is read only to move past
		// it.
		if (hasActivityID) {
			// UINT8 - skipped
			decoder.uint8();
		}

		if (hasMotionCountInfo) {
			if (isMotionCount8bit) {
				// UINT8 (Rollover = 255)
				motionCount = decoder.uint8();
				// Records the largest value the count reaches before wrapping: 255 for one byte,
				// 65535 for two.
				motionCountRollover = 255;
			} else {
				// UINT16 (Rollover = 65535)
				motionCount = decoder.uint16();
				motionCountRollover = 65535;
			}
			// UINT16 - 1024 parts per sec
			lastMotionEventTime_1024s = decoder.uint16();
		} else {
			// A decoded unsigned value can never be -1, so -1 marks the whole motion group as
			// absent.
			motionCount = -1;
			lastMotionEventTime_1024s = -1;
			motionCountRollover = -1;
		}

		if (hasTapDetectEventCounter) {
			// UINT8
			tapDetectEventCounter = decoder.uint8();
		} else {
			tapDetectEventCounter = -1;
		}

		if (hasReserved4) {
			// UINT8
			decoder.uint8();
		}

		if (hasReserved5) {
			// UINT8
			decoder.uint8();
		}

		if (hasReserved6) {
			// UINT16
			decoder.uint16();
		}

		if (hasReserved7) {
			// UINT16
			decoder.uint16();
		}

		MAM_ActivityInfo tmpActivityInfo = null;

		// CYCLING and INDOOR_CYCLING share one parser. NONE, RUNNING_FILTERED and SWIMMING log an
		// error, and any other type falls through silently. In all of those cases activityInfo
		// stays null and the remaining bytes are left unread.
		switch (activityType) {
		case NONE:
			L.e("Unexpected activityType", activityType);
			break;
		case CYCLING:
		case INDOOR_CYCLING:
			tmpActivityInfo = new MAM_CyclingInfo(activityType, decoder);
			break;
		case RUNNING:
			tmpActivityInfo = new MAM_RunningInfo(activityType, decoder);
			break;
		case X_COUNTING:
			tmpActivityInfo = new MAM_XCountInfo(activityType, decoder);
			break;
		case ELLIPTICAL:
			tmpActivityInfo = new MAM_EllipticalInfo(activityType, decoder);
			break;
		case RUNNING_FILTERED:
		case SWIMMING:
			L.e("Unsupported activityType", activityType);
			break;
		default:
			break;
		}

		activityInfo = tmpActivityInfo;
	}

	/**
	 * @return ActivityInfo or null 
	 */
	public MAM_ActivityInfo getActivityInfo() {
		return activityInfo;
	}
	
	/**
	 * @return value of last motion event measured in units of 1024/sec. -1 if not available.
	 */
	public int getLastMotionEventTime_1024s() {
		return lastMotionEventTime_1024s;
	}

	public int getMotionCount() {
		return motionCount;
	}

	public int getTapDetectEventCounter() {
		return tapDetectEventCounter;
	}

	public boolean hasMotionCountInfo() {
		return hasMotionCountInfo;
	}

	public boolean hasTapDetectEventCounter() {
		return hasTapDetectEventCounter;
	}

	public ActivityType getActivityType() {
		return activityType;
	}
	
	/**
	 * @return the motionCountRollover (255 or 65535) or -1 if unknown
	 */
	public int getMotionCountRollover() {
		return motionCountRollover;
	}

	@Override
	public String toString() {
		return "MAM_Packet [activityInfo=" + activityInfo + ", lastMotionEventTime=" + lastMotionEventTime_1024s
				+ ", motionCount=" + motionCount + ", tapDetectEventCounter=" + tapDetectEventCounter + "]";
	}

}
