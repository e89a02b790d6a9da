/*
 * Decodes the elliptical section of a MAM packet: a flags byte whose bit 0 says whether a speed in
 * 1/256 m/s units follows. Without a speed, speedMps is -1 and hasSpeed is false.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_EllipticalInfo extends MAM_ActivityInfo {
	
	private final boolean hasSpeed;
	private final double speedMps;
	
	public MAM_EllipticalInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);
		
		final int flags = decoder.uint8();
		
		hasSpeed = (flags & (1 << 0)) > 0;
		
		if (hasSpeed) {
			// UINT16, 1/256 m/s per LSB
			speedMps = decoder.uint16() / 256.0;
		} else {
			speedMps = -1;
		}
		
	}

	/**
	 * @return double speed in mps
	 */
	public double getSpeedMps() {
		return speedMps;
	}

	public boolean hasSpeed() {
		return hasSpeed;
	}

	@Override
	public String toString() {
		return "MAM_EllipticalInfo [speedMps=" + speedMps + "]";
	}

}
