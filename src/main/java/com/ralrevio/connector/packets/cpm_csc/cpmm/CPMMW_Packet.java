/*
 * Holds one cycling power measurement. It is either built locally from a power value plus chained
 * setters, or parsed from a decoder whose leading flags word says which optional fields follow.
 * Power is fixed at construction. The optional balance, accumulated torque, wheel and crank
 * revolution fields live together in one inner holder that each accessor and setter locks on, so a
 * reader sees a has-flag and its values from one update. Absent fields read as zero, and the
 * smoothness and effectiveness queries always report unavailable.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.Packet;

public class CPMMW_Packet extends CPMM_Packet {

	/**
	 * Groups each optional field with its has-flag so both change together under one lock;
	 * instances are only reached through the ML field.
	 */
	private static class MustLock {

		boolean hasPedalPowerBalance;
		float pedalPowerBalancePercent;

		boolean hasAccumulatedTorque;
		int accumulatedTorque_1_32Nm;

		boolean hasWheelRevs;
		long wheelRevs;
		int wheelRevsTicks_1_1024Sec;

		boolean hasCrankRevs;
		int crankRevs;
		int crankRevsTicks_1_1024Sec;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("MustLock [");
			sb.append("hasBalance=").append(hasPedalPowerBalance);
			sb.append(", balancePerc=").append(pedalPowerBalancePercent);
			sb.append(", hasAccumTorque=").append(hasAccumulatedTorque);
			sb.append(", accumTorque_1_32Nm=").append(accumulatedTorque_1_32Nm);
			sb.append(", hasWheelRevs=").append(hasWheelRevs);
			sb.append(", wheelRevs=").append(wheelRevs);
			sb.append(", wheelRevsTicks_1_1024Sec=").append(wheelRevsTicks_1_1024Sec);
			sb.append(", hasCrankRevs=").append(hasCrankRevs);
			sb.append(", crankRevs=").append(crankRevs);
			sb.append(", crankRevsTicks_1_1024Sec=").append(crankRevsTicks_1_1024Sec);
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * Serves as both the data holder and the monitor for every synchronized block in this class.
	 */
	private final MustLock ML = new MustLock();

	private final int mPowerWatts;

	public CPMMW_Packet(long timestamp, int powerWatts) {
		super(Type.CPMM_WahooPacket, timestamp);
		mPowerWatts = powerWatts;
	}

	/**
	 * Fields must be read in this exact order (flags, power, balance, torque, wheel, crank),
	 * because each optional block is present only when its flag bit is set and shifts where the
	 * next one starts.
	 */
	public CPMMW_Packet(Decoder decoder) {
		super(Type.CPMM_WahooPacket);

		// Bit 0 is balance, bit 1 accumulated torque, bit 2 wheel revolutions, bit 3 crank
		// revolutions; for example flags 0x0005 means balance and wheel data follow but torque and
		// crank data do not.
		final int flags = decoder.uint16();
		ML.hasPedalPowerBalance = (flags & 0x0001) > 0;
		ML.hasAccumulatedTorque = (flags & 0x0002) > 0;
		ML.hasWheelRevs = (flags & 0x0004) > 0;
		ML.hasCrankRevs = (flags & 0x0008) > 0;

		// Power is read as a signed value, unlike the other fields.
		mPowerWatts = decoder.sint16();

		if (ML.hasPedalPowerBalance) {
			// The raw byte counts half-percent steps, so a raw 101 gives 50.5 percent.
			ML.pedalPowerBalancePercent = decoder.uint8() / 2.0f;
		} else {
			ML.pedalPowerBalancePercent = 0;
		}

		if (ML.hasAccumulatedTorque) {
			ML.accumulatedTorque_1_32Nm = decoder.uint16();
		} else {
			ML.accumulatedTorque_1_32Nm = 0;
		}

		if (ML.hasWheelRevs) {
			// Wheel revolutions take four bytes and their tick time two more, so this block is six
			// bytes long when present.
			ML.wheelRevs = decoder.uint32();
			ML.wheelRevsTicks_1_1024Sec = decoder.uint16();
		} else {
			ML.wheelRevs = 0;
			ML.wheelRevsTicks_1_1024Sec = 0;
		}

		if (ML.hasCrankRevs) {
			ML.crankRevs = decoder.uint16();
			ML.crankRevsTicks_1_1024Sec = decoder.uint16();
		} else {
			ML.crankRevs = 0;
			ML.crankRevsTicks_1_1024Sec = 0;
		}

	}

	@Override
	public boolean isPowerBalanceKnownLeft() {
		synchronized (ML) {
			return ML.hasPedalPowerBalance;
		}
	}

	@Override
	public boolean hasPedalSmoothness() {
		return false;
	}

	@Override
	public boolean isPedalSmoothnessCombinedSystem() {
		return false;
	}

	@Override
	public boolean hasTorqueEffectiveness() {
		return false;
	}

	@Override
	public int getPowerWatts() {
		return mPowerWatts;
	}

	@Override
	public boolean hasPedalPowerBalance() {
		synchronized (ML) {
			return ML.hasPedalPowerBalance;
		}
	}

	@Override
	public float getPedalPowerBalancePercent() {
		synchronized (ML) {
			return ML.pedalPowerBalancePercent;
		}
	}

	@Override
	public float getPedalSmoothnessLeft() {
		// Minus one here and in the other smoothness and effectiveness getters marks a value this
		// packet never carries.
		return -1.0f;
	}

	@Override
	public float getPedalSmoothnessRight() {
		return -1.0f;
	}

	@Override
	public float getPedalSmoothnessCombined() {
		return -1.0f;
	}

	@Override
	public float getTorqueEffectivenessLeft() {
		return -1.0f;
	}

	@Override
	public float getTorqueEffectivenessRight() {
		return -1.0f;
	}

	@Override
	public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
		return BikeTorque.TorqueSource.UNKNOWN;
	}

	/**
	 * Sets the flag together with the value, so later getters report balance as present; returns
	 * this so setters can be chained.
	 */
	public CPMMW_Packet setPedalPowerBalance(float left) {
		synchronized (ML) {
			ML.hasPedalPowerBalance = true;
			ML.pedalPowerBalancePercent = left;
			return this;
		}
	}

	@Override
	public boolean hasAccumulatedTorque() {
		synchronized (ML) {
			return ML.hasAccumulatedTorque;
		}
	}

	@Override
	public int getAccumulatedTorque_1_32Nm() {
		synchronized (ML) {
			return ML.accumulatedTorque_1_32Nm;
		}
	}

	public CPMMW_Packet setAccumulatedTorque(int accumTorque_1_32Nm) {
		synchronized (ML) {
			ML.hasAccumulatedTorque = true;
			// Keeps only the low 16 bits, so 70000 is stored as 70000 - 65536 = 4464.
			ML.accumulatedTorque_1_32Nm = accumTorque_1_32Nm & 0xFFFF;
			return this;
		}
	}

	@Override
	public boolean hasWheelRevs() {
		synchronized (ML) {
			return ML.hasWheelRevs;
		}
	}

	@Override
	public int getWheelRevsTicksPerSecond() {
		return 2048;
	}

	@Override
	public long getWheelRevs() {
		synchronized (ML) {
			return ML.wheelRevs;
		}
	}

	@Override
	public int getWheelRevsTicks() {
		synchronized (ML) {
			return ML.wheelRevsTicks_1_1024Sec;
		}
	}

	@Override
	public int getWheelRevsTickRolloverMs() {
		return 32000;
	}

	/**
	 * Stores both values as given, with no masking, unlike setAccumulatedTorque.
	 */
	public CPMMW_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_1024Sec) {
		synchronized (ML) {
			ML.hasWheelRevs = true;
			ML.wheelRevs = wheelRevs;
			ML.wheelRevsTicks_1_1024Sec = wheelRevsTicks_1_1024Sec;
			return this;
		}
	}

	@Override
	public boolean hasCrankRevs() {
		synchronized (ML) {
			return ML.hasCrankRevs;
		}
	}

	@Override
	public int getCrankRevsTicksPerSecond() {
		return 1024;
	}

	@Override
	public int getCrankRevs() {
		synchronized (ML) {
			return ML.crankRevs;
		}
	}

	@Override
	public int getCrankRevsTicks() {
		synchronized (ML) {
			return ML.crankRevsTicks_1_1024Sec;
		}
	}

	@Override
	public int getCrankRevsTickRolloverMs() {
		return 32000;
	}

	public CPMMW_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
		synchronized (ML) {
			ML.hasCrankRevs = true;
			ML.crankRevs = crankRevs;
			ML.crankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
			return this;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CPMMW_Packet [");
		sb.append("pwr=").append(mPowerWatts);
		sb.append(" ");
		// Appends the holder through its own toString without taking its lock.
		sb.append(ML);
		sb.append("]");
		return sb.toString();
	}

}
