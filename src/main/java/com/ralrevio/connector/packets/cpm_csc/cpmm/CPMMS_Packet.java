/*
 * Holds one measurement packet: the instantaneous power plus optional fields, each paired with a
 * presence flag. A packet is filled in one of two ways. Decoding reads a 16-bit flags word, which
 * decides which optional fields follow the signed power value and in what order. Alternatively,
 * the timestamp constructor builds a bare packet and chained setters each turn on a flag and store
 * its values. All optional state sits in one MustLock instance that every optional-field getter
 * and setter synchronizes on, while power is final and read without locking. Wheel and crank
 * getters also report fixed tick rates and the rollover periods those rates imply.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.Packet;

public class CPMMS_Packet extends CPMM_Packet {

	/**
	 * The largest value of the 16-bit accumulated energy field; decoding reads it as uint16, so a
	 * decoded value never exceeds this.
	 */
	public static final int ROLLOVER_ACCUMULATED_ENERGY = 65535;

	/**
	 * Groups every optional field with its has-flag so one monitor guards them together. When a
	 * flag is false, the paired values are 0 or null, except that the smoothness setters use -1
	 * for the variant that is not in use.
	 */
	private static class MustLock {

		boolean hasPedalPowerBalance;

		boolean pedalPowerBalanceKnownLeft;

		float pedalPowerBalancePercent;

		boolean hasAccumTorque;

		/**
		 * Accumulated torque in 1/32 Nm as a 16-bit count; setAccumulatedTorque masks it into
		 * 0..65535.
		 */
		int accumTorque_1_32Nm;

		com.ralrevio.connector.capabilities.BikeTorque.TorqueSource accumTorqueSource;
		
		boolean hasTorqueEffectiveness;

		float torqueEffectivenessLeft;

		float torqueEffectivenessRight;
		
		boolean hasPedalSmoothness;

		boolean isPedalSmoothnessCombinedSystem;

		float pedalSmoothnessCombined;

		float pedalSmoothnessLeft;

		float pedalSmoothnessRight;

		boolean hasWheelRevs;

		/**
		 * Kept in a long because the decoded count is an unsigned 32-bit value.
		 */
		long wheelRevs;

		int wheelRevsTicks_1_2048Sec;

		boolean hasCrankRevs;

		int crankRevs;

		int crankRevsTicks_1_1024Sec;

		boolean hasExtremeForceMagnitudes;

		int extremeForceMagnitudeMaxNewtons;

		int extremeForceMagnitudeMinNewtons;

		boolean hasExtremeTorqueMagnitudes;

		double extremeTorqueMagnitudeMaxNm;

		double extremeTorqueMagnitudeMinNm;

		boolean hasExtremeAngles;

		int extremeAngleMaxDegrees;

		int extremeAngleMinDegrees;

		boolean hasDeadSpotAngleTop;

		int deadSpotAngleTopDegrees;

		boolean hasDeadSpotAngleBottom;

		int deadSpotAngleBottomDegrees;

		boolean hasAccumEnergy;

		int accumEnergyKj;
	}

	/**
	 * The one monitor that every optional-field getter and setter locks on; being final, it is the
	 * same object for all threads.
	 */
	private final MustLock mLock = new MustLock();

	/**
	 * Final and assigned in both constructors, so getPowerWatts reads it without taking the lock.
	 */
	private final int mPowerWatts;

	/**
	 * Starts with only power set and every optional flag false; callers chain the setters to add
	 * fields.
	 */
	public CPMMS_Packet(long timestampMs, int powerWatts) {
		super(Packet.Type.CPMM_StandardPacket, timestampMs);
		mPowerWatts = powerWatts;
	}

	public CPMMS_Packet(Decoder decoder) {
		super(Packet.Type.CPMM_StandardPacket);

		// Bits 0 to 11 drive decoding. Bit 3 adds no field: it picks crank or wheel as the torque
		// source. Bits above 11 are ignored.
		int flags = decoder.uint16();

		mLock.hasPedalPowerBalance = (flags & 0x0001) > 0;
		mLock.pedalPowerBalanceKnownLeft = (flags & 0x0002) > 0;
		mLock.hasAccumTorque = (flags & 0x0004) > 0;
		boolean accumTorqueFromCrank = (flags & 0x0008) > 0;
		mLock.hasWheelRevs = (flags & 0x0010) > 0;
		mLock.hasCrankRevs = (flags & 0x0020) > 0;
		mLock.hasExtremeForceMagnitudes = (flags & 0x0040) > 0;
		mLock.hasExtremeTorqueMagnitudes = (flags & 0x0080) > 0;
		mLock.hasExtremeAngles = (flags & 0x0100) > 0;
		mLock.hasDeadSpotAngleTop = (flags & 0x0200) > 0;
		mLock.hasDeadSpotAngleBottom = (flags & 0x0400) > 0;
		mLock.hasAccumEnergy = (flags & 0x0800) > 0;

		// Power is a signed 16-bit value read right after the flags. Each optional field after it
		// is read only when its flag is set, in the fixed order below, so reordering these blocks
		// would misalign every later field.
		mPowerWatts = decoder.sint16();

		if (mLock.hasPedalPowerBalance) {
			// The raw byte counts half-percent steps, so a raw 101 becomes 50.5 percent.
			mLock.pedalPowerBalancePercent = decoder.uint8() / 2.0f;
		} else {
			mLock.pedalPowerBalancePercent = 0f;
		}

		if (mLock.hasAccumTorque) {
			mLock.accumTorque_1_32Nm = decoder.uint16();
			mLock.accumTorqueSource = accumTorqueFromCrank ? BikeTorque.TorqueSource.CRANK : BikeTorque.TorqueSource.WHEEL;
		} else {
			mLock.accumTorque_1_32Nm = 0;
			// With no torque in the packet the source is null, so check hasAccumulatedTorque
			// before using it.
			mLock.accumTorqueSource = null;
		}
		
		if (mLock.hasWheelRevs) {
			// The revolution count is followed by its event time in 1/2048 s ticks.
			mLock.wheelRevs = decoder.uint32();
			mLock.wheelRevsTicks_1_2048Sec = decoder.uint16();
		} else {
			mLock.wheelRevs = 0;
			mLock.wheelRevsTicks_1_2048Sec = 0;
		}
		
		if (mLock.hasCrankRevs) {
			// A 16-bit revolution count followed by its event time in 1/1024 s ticks.
			mLock.crankRevs = decoder.uint16();
			mLock.crankRevsTicks_1_1024Sec = decoder.uint16();
		} else {
			mLock.crankRevs = 0;
			mLock.crankRevsTicks_1_1024Sec = 0;
		}
		
		if (mLock.hasExtremeForceMagnitudes) {
			// Signed values, so a minimum force below zero is kept.
			mLock.extremeForceMagnitudeMaxNewtons = decoder.sint16();
			mLock.extremeForceMagnitudeMinNewtons = decoder.sint16();
		} else {
			mLock.extremeForceMagnitudeMaxNewtons = 0;
			mLock.extremeForceMagnitudeMinNewtons = 0;
		}
		
		if (mLock.hasExtremeTorqueMagnitudes) {
			// Raw values are in 1/32 Nm: a raw 320 gives 10.0 Nm and a raw -16 gives -0.5 Nm.
			mLock.extremeTorqueMagnitudeMaxNm = decoder.sint16() / 32.0;
			mLock.extremeTorqueMagnitudeMinNm = decoder.sint16() / 32.0;
		} else {
			mLock.extremeTorqueMagnitudeMaxNm = 0;
			mLock.extremeTorqueMagnitudeMinNm = 0;
		}
		
		if (mLock.hasExtremeAngles) {
			// 12 bits max angle followed by 12 bits min angle
			long extremeAngles = decoder.uint24();
			// The low 12 bits become the maximum and the high 12 bits the minimum; a raw 0x05A0B4
			// gives max 0x0B4 = 180 and min 0x05A = 90 degrees.
			mLock.extremeAngleMaxDegrees = (int) (extremeAngles & 0xFFF);
			mLock.extremeAngleMinDegrees = (int) (extremeAngles >> 12);
		} else {
			mLock.extremeAngleMaxDegrees = 0;
			mLock.extremeAngleMinDegrees = 0;
		}
		
		if (mLock.hasDeadSpotAngleTop) {
			// Dead spot angles are whole degrees read as uint16.
			mLock.deadSpotAngleTopDegrees = decoder.uint16();
		} else {
			mLock.deadSpotAngleTopDegrees = 0;
		}
		
		if (mLock.hasDeadSpotAngleBottom) {
			mLock.deadSpotAngleBottomDegrees = decoder.uint16();
		} else {
			mLock.deadSpotAngleBottomDegrees = 0;
		}
		
		if (mLock.hasAccumEnergy) {
			// Whole kilojoules, bounded by ROLLOVER_ACCUMULATED_ENERGY.
			mLock.accumEnergyKj = decoder.uint16();
		} else {
			mLock.accumEnergyKj = 0;
		}
	}

	public int getAccumulatedEnergyKilojoules() {
		synchronized (mLock) {
			return mLock.accumEnergyKj;
		}
	}

	@Override
	public int getAccumulatedTorque_1_32Nm() {
		synchronized (mLock) {
			return mLock.accumTorque_1_32Nm;
		}
	}

	@Override
	public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
		synchronized (mLock) {
			return mLock.accumTorqueSource;
		}
	}

	@Override
	public int getCrankRevs() {
		synchronized (mLock) {
			return mLock.crankRevs;
		}
	}

	@Override
	public int getCrankRevsTicks() {
		synchronized (mLock) {
			return mLock.crankRevsTicks_1_1024Sec;
		}
	}

	@Override
	public int getCrankRevsTickRolloverMs() {
		// The span of the 16-bit crank tick counter: 65536 ticks at 1024 per second is 64 s.
		return 64000;
	}

	@Override
	public int getCrankRevsTicksPerSecond() {
		return 1024;
	}

	public int getDeadSpotAngleBottomDegrees() {
		synchronized (mLock) {
			return mLock.deadSpotAngleBottomDegrees;
		}
	}

	public int getDeadSpotAngleTopDegrees() {
		synchronized (mLock) {
			return mLock.deadSpotAngleTopDegrees;
		}
	}

	public int getExtremeAngleMaxDegrees() {
		synchronized (mLock) {
			return mLock.extremeAngleMaxDegrees;
		}
	}

	public int getExtremeAngleMinDegrees() {
		synchronized (mLock) {
			return mLock.extremeAngleMinDegrees;
		}
	}

	public int getExtremeForceMagnitudeMaxNewtons() {
		synchronized (mLock) {
			return mLock.extremeForceMagnitudeMaxNewtons;
		}
	}

	public int getExtremeForceMagnitudeMinNewtons() {
		synchronized (mLock) {
			return mLock.extremeForceMagnitudeMinNewtons;
		}
	}

	public double getExtremeTorqueMagnitudeMaxNm() {
		synchronized (mLock) {
			return mLock.extremeTorqueMagnitudeMaxNm;
		}
	}

	public double getExtremeTorqueMagnitudeMinNm() {
		synchronized (mLock) {
			return mLock.extremeTorqueMagnitudeMinNm;
		}
	}

	@Override
	public int getPowerWatts() {
		return mPowerWatts;
	}

	@Override
	public float getPedalPowerBalancePercent() {
		synchronized (mLock) {
			return mLock.pedalPowerBalancePercent;
		}
	}

	@Override
	public long getWheelRevs() {
		synchronized (mLock) {
			return mLock.wheelRevs;
		}
	}

	@Override
	public int getWheelRevsTicks() {
		synchronized (mLock) {
			return mLock.wheelRevsTicks_1_2048Sec;
		}
	}

	/**
	 * The span of the 16-bit wheel tick counter: 65536 ticks at 2048 per second is 32 s.
	 */
	@Override
	public int getWheelRevsTickRolloverMs() {
		return 32000;
	}

	@Override
	public int getWheelRevsTicksPerSecond() {
		return 2048;
	}

	/**
	 * Decoding never reads pedal smoothness, so for a decoded packet this and the left and right
	 * getters return 0 unless a setter has been called.
	 */
	@Override
	public float getPedalSmoothnessCombined() {
		synchronized (mLock) {
			return mLock.pedalSmoothnessCombined;
		}
	}

	@Override
	public float getPedalSmoothnessLeft() {
		synchronized (mLock) {
			return mLock.pedalSmoothnessLeft;
		}
	}

	@Override
	public float getPedalSmoothnessRight() {
		synchronized (mLock) {
			return mLock.pedalSmoothnessRight;
		}
	}

	/**
	 * Decoding never reads torque effectiveness either, so the decoded constructor leaves
	 * hasTorqueEffectiveness false and both values 0.
	 */
	@Override
	public float getTorqueEffectivenessLeft() {
		synchronized (mLock) {
			return mLock.torqueEffectivenessLeft;
		}
	}

	@Override
	public float getTorqueEffectivenessRight() {
		synchronized (mLock) {
			return mLock.torqueEffectivenessRight;
		}
	}

	public boolean hasAccumulatedEnergy() {
		synchronized (mLock) {
			return mLock.hasAccumEnergy;
		}
	}

	@Override
	public boolean hasAccumulatedTorque() {
		synchronized (mLock) {
			return mLock.hasAccumTorque;
		}
	}

	@Override
	public boolean hasCrankRevs() {
		synchronized (mLock) {
			return mLock.hasCrankRevs;
		}
	}

	public boolean hasDeadSpotAngleBottom() {
		synchronized (mLock) {
			return mLock.hasDeadSpotAngleBottom;
		}
	}

	public boolean hasDeadSpotAngleTop() {
		synchronized (mLock) {
			return mLock.hasDeadSpotAngleTop;
		}
	}

	public boolean hasExtremeAngles() {
		synchronized (mLock) {
			return mLock.hasExtremeAngles;
		}
	}

	public boolean hasExtremeForceMagnitudes() {
		synchronized (mLock) {
			return mLock.hasExtremeForceMagnitudes;
		}
	}

	public boolean hasExtremeTorqueMagnitudes() {
		synchronized (mLock) {
			return mLock.hasExtremeTorqueMagnitudes;
		}
	}

	@Override
	public boolean hasPedalPowerBalance() {
		synchronized (mLock) {
			return mLock.hasPedalPowerBalance;
		}
	}

	@Override
	public boolean hasTorqueEffectiveness() {
		synchronized (mLock) {
			return mLock.hasTorqueEffectiveness;
		}
	}

	@Override
	public boolean hasWheelRevs() {
		synchronized (mLock) {
			return mLock.hasWheelRevs;
		}
	}

	@Override
	public boolean hasPedalSmoothness() {
		synchronized (mLock) {
			return mLock.hasPedalSmoothness;
		}
	}

	@Override
	public boolean isPedalSmoothnessCombinedSystem() {
		synchronized (mLock) {
			return mLock.isPedalSmoothnessCombinedSystem;
		}
	}

	@Override
	public boolean isPowerBalanceKnownLeft() {
		synchronized (mLock) {
			return mLock.pedalPowerBalanceKnownLeft;
		}
	}

	/**
	 * Each setter sets its has-flag and values under the lock and returns this so calls can chain;
	 * a second call to the same setter keeps only the last values.
	 */
	public CPMMS_Packet setAccumulatedEnergy(int accumEnergyKj) {
		synchronized (mLock) {
			mLock.hasAccumEnergy = true;
			mLock.accumEnergyKj = accumEnergyKj;
			return this;
		}
	}

	/**
	 * Masking keeps the decoded 16-bit range: 70000 becomes 70000 - 65536 = 4464, and a negative
	 * input wraps into 0..65535 too.
	 */
	public CPMMS_Packet setAccumulatedTorque(int accumTorque_1_32Nm, BikeTorque.TorqueSource accumTorqueSource) {
		synchronized (mLock) {
			mLock.hasAccumTorque = true;
			mLock.accumTorque_1_32Nm = accumTorque_1_32Nm & 0xFFFF;
			mLock.accumTorqueSource = accumTorqueSource;
			return this;
		}
	}

	/**
	 * Unlike setAccumulatedTorque, this and setWheelRevs store the given values as passed, with no
	 * masking.
	 */
	public CPMMS_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
		synchronized (mLock) {
			mLock.hasCrankRevs = true;
			mLock.crankRevs = crankRevs;
			mLock.crankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
			return this;
		}
	}

	public CPMMS_Packet setDeadSpotAngleBottom(int deadSpotAngleBottomDegrees) {
		synchronized (mLock) {
			mLock.hasDeadSpotAngleBottom = true;
			mLock.deadSpotAngleBottomDegrees = deadSpotAngleBottomDegrees;
			return this;
		}
	}

	public CPMMS_Packet setDeadSpotAngleTop(int deadSpotAngleTopDegrees) {
		synchronized (mLock) {
			mLock.hasDeadSpotAngleTop = true;
			mLock.deadSpotAngleTopDegrees = deadSpotAngleTopDegrees;
			return this;
		}
	}

	public CPMMS_Packet setExtremeAngles(int extremeAngleMaxDegrees, int extremeAngleMinDegrees) {
		synchronized (mLock) {
			mLock.hasExtremeAngles = true;
			mLock.extremeAngleMaxDegrees = extremeAngleMaxDegrees;
			mLock.extremeAngleMinDegrees = extremeAngleMinDegrees;
			return this;
		}
	}

	public CPMMS_Packet setExtremeForceMagnitudes(int extremeForceMagnitudeMaxNewtons,
			int extremeForceMagnitudeMinNewtons) {
		synchronized (mLock) {
			mLock.hasExtremeForceMagnitudes = true;
			mLock.extremeForceMagnitudeMaxNewtons = extremeForceMagnitudeMaxNewtons;
			mLock.extremeForceMagnitudeMinNewtons = extremeForceMagnitudeMinNewtons;
			return this;
		}
	}

	public CPMMS_Packet setExtremeTorqueMagnitudes(double extremeTorqueMagnitudeMaxNm,
			double extremeTorqueMagnitudeMinNm) {
		synchronized (mLock) {
			mLock.hasExtremeTorqueMagnitudes = true;
			mLock.extremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMaxNm;
			mLock.extremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMinNm;
			return this;
		}
	}

	public CPMMS_Packet setPedalPowerBalance(boolean isKnownLeft, float pedalPowerBalancePercent) {
		synchronized (mLock) {
			mLock.hasPedalPowerBalance = true;
			mLock.pedalPowerBalanceKnownLeft = isKnownLeft;
			mLock.pedalPowerBalancePercent = pedalPowerBalancePercent;
			return this;
		}
	}
	
	/**
	 * Switches to combined mode and sets left and right to -1 so they read as absent; a later
	 * setPedalSmoothnessLeftRight reverses this.
	 */
	public CPMMS_Packet setPedalSmoothnessCombined(float pedalSmoothnessCombined) {
		synchronized (mLock) {
			mLock.hasPedalSmoothness = true;
			mLock.isPedalSmoothnessCombinedSystem = true;
			mLock.pedalSmoothnessCombined = pedalSmoothnessCombined;
			
			mLock.pedalSmoothnessLeft = -1;
			mLock.pedalSmoothnessRight = -1;
			return this;
		}
	}

	/**
	 * Switches to per-pedal mode and sets combined to -1, the mirror of
	 * setPedalSmoothnessCombined.
	 */
	public CPMMS_Packet setPedalSmoothnessLeftRight(float pedalSmoothnessLeft, float pedalSmoothnessRight) {
		synchronized (mLock) {
			mLock.hasPedalSmoothness = true;
			mLock.isPedalSmoothnessCombinedSystem = false;
			mLock.pedalSmoothnessCombined = -1;
			
			mLock.pedalSmoothnessLeft = pedalSmoothnessLeft;
			mLock.pedalSmoothnessRight = pedalSmoothnessRight;
			return this;
		}
	}

	public CPMMS_Packet setTorqueEffectiveness(float torqueEffectivenessLeft, float torqueEffectivenessRight) {
		synchronized (mLock) {
			mLock.hasTorqueEffectiveness = true;
			mLock.torqueEffectivenessLeft = torqueEffectivenessLeft;
			mLock.torqueEffectivenessRight = torqueEffectivenessRight;
			return this;
		}
	}

	public CPMMS_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_2048Sec) {
		synchronized (mLock) {
			mLock.hasWheelRevs = true;
			mLock.wheelRevs = wheelRevs;
			mLock.wheelRevsTicks_1_2048Sec = wheelRevsTicks_1_2048Sec;
			return this;
		}
	}

	/**
	 * Prints only the power value; optional fields are left out.
	 */
	@Override
	public String toString() {
		return "CPMMS_Packet [pwr=" + mPowerWatts + "]";
	}

}
