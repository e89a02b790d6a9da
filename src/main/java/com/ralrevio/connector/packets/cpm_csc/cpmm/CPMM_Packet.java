/*
 * Defines the power measurement queries that each such packet answers on top of the crank and
 * wheel revolution interfaces it implements, and leaves every value to subclasses. Each optional
 * group pairs a has-check with getters, so callers test the has-check before trusting a value.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

public abstract class CPMM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

	/**
	 * Highest accumulated torque counter value before it wraps to zero, matching the 16-bit mask
	 * used when a subclass stores the counter.
	 */
	public static final int ROLLOVER_ACCUMULATED_TORQUE = 65535;

	public CPMM_Packet(Type type) {
		super(type);
	}

	public CPMM_Packet(Type type, long timestamp) {
		super(type, timestamp);
	}

	public abstract int getPowerWatts();

	/**
	 * Subclasses may answer this independently of hasPedalPowerBalance; the shown subclass returns
	 * the same flag for both.
	 */
	public abstract boolean isPowerBalanceKnownLeft();

	public abstract boolean hasPedalPowerBalance();

	public abstract float getPedalPowerBalancePercent();

	public abstract BikeTorque.TorqueSource getAccumulatedTorqueSource();

	// ========================================================================
	// PedalSmoothness
	// ========================================================================

	public abstract boolean hasPedalSmoothness();

	public abstract boolean isPedalSmoothnessCombinedSystem();

	public abstract float getPedalSmoothnessLeft();

	public abstract float getPedalSmoothnessRight();

	public abstract float getPedalSmoothnessCombined();
	
	// ========================================================================
	// TorqueEffectiveness
	// ========================================================================

	public abstract boolean hasTorqueEffectiveness();

	public abstract float getTorqueEffectivenessLeft();

	public abstract float getTorqueEffectivenessRight();

	// ========================================================================
	// Accumulated Torque
	// ========================================================================

	public abstract boolean hasAccumulatedTorque();

	/**
	 * Only meaningful when hasAccumulatedTorque is true; the value is a wrapping counter bounded
	 * by ROLLOVER_ACCUMULATED_TORQUE.
	 */
	public abstract int getAccumulatedTorque_1_32Nm();

}
