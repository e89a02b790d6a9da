/*
 * Decodes the cycling section of a MAM packet from a shared Decoder: one flags byte, then up to
 * four optional fields in bit order, which are trunk angle, rider position, sitting time and
 * standing time. An absent numeric field becomes null and an absent position becomes
 * NOT_AVAILABLE, and the has* methods test those markers. The decoder is read in sequence, so
 * changing the read order would shift every later field onto the wrong bytes.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.CycleMotion;

public class MAM_CyclingInfo extends MAM_ActivityInfo {
	
	private final Integer accumSittingTimeSec;
	
	private final Integer accumStandingTimeSec;
	
	private final Angle instantTrunkAngle;
	
	private final CycleMotion.RiderPosition instantRiderPosition;

	public MAM_CyclingInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);
		
		final int activityFlags = decoder.uint8();
		
		// Each bit enables one field. With flags 0x05, trunk angle and sitting time are present,
		// so a uint16 and then a uint8 are read, and position and standing time are skipped.
		final boolean hasInstantTrunkAngle = (activityFlags & (1 << 0)) > 0;
		final boolean hasInstantRiderPosition = (activityFlags & (1 << 1)) > 0;
		final boolean hasAccumSittingTime = (activityFlags & (1 << 2)) > 0;
		final boolean hasAccumStandingTime = (activityFlags & (1 << 3)) > 0;
		
		if (hasInstantTrunkAngle) {
			// Read as a whole count of degrees, so the angle has 1° steps and a range of 0 to
			// 65535.
			final int trunkAngle = decoder.uint16();
			instantTrunkAngle = Angle.fromDegrees(trunkAngle);
		} else {
			instantTrunkAngle = null;
		}
		
		if (hasInstantRiderPosition) {
			final int rPos = decoder.uint8();
			instantRiderPosition = CycleMotion.RiderPosition.fromCode(rPos); 
		} else {
			// A sentinel is used instead of null so the getter never returns null, and
			// hasInstantRiderPosition compares against it.
			instantRiderPosition = CycleMotion.RiderPosition.NOT_AVAILABLE;
		}
		
		if (hasAccumSittingTime) {
			// Each accumulated time is a single byte, so it can only hold 0 to 255 seconds.
			final int seconds = decoder.uint8();
			accumSittingTimeSec = seconds;
		} else {
			accumSittingTimeSec = null;
		}
		
		if (hasAccumStandingTime) {
			final int seconds = decoder.uint8();
			accumStandingTimeSec = seconds;
		} else {
			accumStandingTimeSec = null;
		}
	}

	/**
	 * @return seconds sitting/seated. null if not available.
	 */
	public Integer getAccumSittingTimeSec() {
		return accumSittingTimeSec;
	}

	/**
	 * @return seconds standing. null if not available.
	 */
	public Integer getAccumStandingTimeSec() {
		return accumStandingTimeSec;
	}

	/**
	 * NOT_AVAILABLE if not available.
	 */
	public CycleMotion.RiderPosition getInstantRiderPosition() {
		return instantRiderPosition;
	}

	/**
	 * @return Angle Angle with 1° resolution. null if not available.
	 */
	public Angle getInstantTrunkAngle() {
		return instantTrunkAngle;
	}

	public boolean hasAccumSittingTime() {
		return accumSittingTimeSec != null;
	}

	public boolean hasAccumStandingTime() {
		return accumStandingTimeSec != null;
	}

	public boolean hasInstantRiderPosition() {
		return instantRiderPosition != CycleMotion.RiderPosition.NOT_AVAILABLE;
	}

	public boolean hasInstantTrunkAngle() {
		return instantTrunkAngle != null;
	}

	@Override
	public String toString() {
		return "MAM_CyclingInfo [instantTrunkAngle=" + instantTrunkAngle + ", instantRiderPosition="
				+ instantRiderPosition + ", accumSittingTimeSec=" + accumSittingTimeSec + ", accumStandingTimeSec="
				+ accumStandingTimeSec + "]";
	}

}
