/*
 * Decodes the running section of a MAM packet: a flags byte, then optional jerk, ground-contact
 * and vertical-oscillation fields read in that order. Bits 0 to 2 enable those fields, bit 7 is a
 * running flag that takes no extra bytes, and bits 3 to 6 are ignored. Each missing value is -1,
 * alongside its own has* boolean.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_RunningInfo extends MAM_ActivityInfo {
	
	private final boolean hasAccumJerk;
	private final int accumSquaredJerkX;
	private final int accumSquaredJerkY;
	private final int accumSquaredJerkZ;
	
	private final boolean hasAccumGroundContactTimeMs;
	private final int accumGroundContactTimeMs;
	
	private final boolean hasAccumVerticalOscillation;
	private final int accumVerticalOscillationMm;
	
	private final boolean isRunning;	
	
	public MAM_RunningInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);
		
		final int flags = decoder.uint8();
		
		// With flags 0x83 the packet reports running, with jerk and ground contact present, so
		// three uint24 values and one uint16 are read: 11 bytes after the flags.
		hasAccumJerk = (flags & (1 << 0)) > 0;
		hasAccumGroundContactTimeMs = (flags & (1 << 1)) > 0;
		hasAccumVerticalOscillation = (flags & (1 << 2)) > 0;
		
		isRunning = (flags & (1 << 7)) > 0;
		
		if (hasAccumJerk) {
			// The three axes are present or absent together and are read X, Y, Z at three bytes
			// each; the largest value, 16777215, fits in an int without becoming negative.
			accumSquaredJerkX = decoder.uint24();
			accumSquaredJerkY = decoder.uint24();
			accumSquaredJerkZ = decoder.uint24();
		} else {
			accumSquaredJerkX = -1;
			accumSquaredJerkY = -1;
			accumSquaredJerkZ = -1;
		}
		
		if (hasAccumGroundContactTimeMs) {
			// Two bytes per field, so ground contact is capped at 65535 ms and oscillation at
			// 65535 mm.
			accumGroundContactTimeMs = decoder.uint16();
		} else {
			accumGroundContactTimeMs = -1;
		}
		
		if (hasAccumVerticalOscillation) {
			accumVerticalOscillationMm = decoder.uint16();
		} else {
			accumVerticalOscillationMm = -1;
		}
	}

	public boolean hasAccumJerk() {
		return hasAccumJerk;
	}

	public boolean hasAccumGroundContactTimeMs() {
		return hasAccumGroundContactTimeMs;
	}

	public boolean hasAccumVerticalOscillation() {
		return hasAccumVerticalOscillation;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public int getAccumSquaredJerkX() {
		return accumSquaredJerkX;
	}

	public int getAccumSquaredJerkY() {
		return accumSquaredJerkY;
	}

	public int getAccumSquaredJerkZ() {
		return accumSquaredJerkZ;
	}

	public int getAccumGroundContactTimeMs() {
		return accumGroundContactTimeMs;
	}

	public int getAccumVerticalOscillationMm() {
		return accumVerticalOscillationMm;
	}

	@Override
	public String toString() {
		return "MAM_RunningInfo [isRunning=" + isRunning + ", accumSquaredJerkX=" + accumSquaredJerkX
				+ ", accumSquaredJerkY=" + accumSquaredJerkY + ", accumSquaredJerkZ=" + accumSquaredJerkZ
				+ ", accumGroundContactTimeMs=" + accumGroundContactTimeMs + ", accumVerticalOscillationMm="
				+ accumVerticalOscillationMm + "]";
	}

}
