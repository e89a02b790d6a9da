/*
 * Turns each cycling power measurement packet into typed snapshots: power, torque, pedal power
 * balance and contribution, pedal smoothness and torque effectiveness, plus dead-spot angles,
 * accumulated energy and extreme magnitudes when the packet is the CPMMS_Packet subtype.
 * processPacket lets the superclass handle the packet first. Then, holding the mustLock monitor,
 * it asks the time processor for an accumulated device time, runs the power processor, whose Work
 * result goes to the pedal processor, and runs the remaining processors. Each processor keeps its
 * latest snapshot, posts it to its own listener set through mCallbackHandler and registers its
 * capability. Getters and listener add and remove methods lock the same mustLock object.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.datatypes.Work;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeDeadSpotAngles;
import com.ralrevio.connector.capabilities.BikeEnergy;
import com.ralrevio.connector.capabilities.BikeExtremeMagnitudes;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePedalSmoothness;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.capabilities.BikeTorqueEffectiveness;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes cycling power measurement packets and maintains the derived power, torque, pedal, energy and
 * extreme magnitude values using accumulators and rate integrators.
 */
public class CPMM_Helper extends CrankWheelRevsHelper implements BikeTorque, BikePower ,
		 BikePedalPowerContribution, BikePedalPowerBalance,
		 BikeDeadSpotAngles, BikeEnergy, BikeExtremeMagnitudes, BikePedalSmoothness , BikeTorqueEffectiveness {

	/**
	 * Shared class-wide logger. It serves onAutoZeroDetected and every inner processor that does
	 * not declare its own; TorqueProcessor and TimeProcessor shadow it with their own named
	 * loggers.
	 */
	private static final Logger logger = new Logger("CPMM_Helper");

	/* CPMM Data */
	private static class BikeTorqueData extends CapabilityData implements BikeTorque.Data {
		
		/**
		 * Immutable torque snapshot built only by TorqueProcessor. Each accumulated value has two
		 * getters returning the same field (getAccumulatedTorque and getAccumTorque,
		 * getAccumulatedTorquePeriod and getAccumPeriod, getAccumulatedTorqueSource and
		 * getTorqueSource), so callers of either interface name see identical values.
		 */
		private final Power power;
		private final Torque torque;
		private final AngularSpeed angularSpeed;
		/**
		 * Running total of the coded torque accumulator, already converted from 1/32 N·m units to
		 * newton-metres by TorqueProcessor. accumPeriod is that accumulator's own accumulation
		 * period, not the period from the time processor.
		 */
		private final Torque accumTorque;
		private final TimePeriod accumPeriod;
		private final TorqueSource torqueSource;
		
		public BikeTorqueData(TimeInstant timeInstant, Power power, Torque torque, AngularSpeed angularSpeed, 
				Torque accumTorque, TimePeriod accumPeriod, TorqueSource torqueSource) {
			super(timeInstant);
			
			this.power = power;
			this.torque = torque;
			this.angularSpeed = angularSpeed;
			this.accumTorque = accumTorque;
			this.accumPeriod = accumPeriod;
			this.torqueSource = torqueSource;
		}

		@Override
		public Torque getAccumulatedTorque() {
			return accumTorque;
		}

		@Override
		public TimePeriod getAccumulatedTorquePeriod() {
			return accumPeriod;
		}

		@Override
		public TorqueSource getAccumulatedTorqueSource() {
			return torqueSource;
		}

		@Override
		public String toString() {
			// asMs is called on accumPeriod, so this string assumes the period is non-null, which
			// TorqueProcessor always supplies.
			return "BikeTorqueData [power=" + power + " torque=" + torque + " angularSpeed=" + angularSpeed + 
					" accumTorque=" + accumTorque + " accumMs=" + accumPeriod.asMs() + " src=" + torqueSource + "]";
		}

		@Override
		public Power getPower() {
			return power;
		}

		@Override
		public Torque getTorque() {
			return torque;
		}

		@Override
		public AngularSpeed getAngularSpeed() {
			return angularSpeed;
		}

		@Override
		public Torque getAccumTorque() {
			return accumTorque;
		}

		@Override
		public TimePeriod getAccumPeriod() {
			return accumPeriod;
		}

		@Override
		public TorqueSource getTorqueSource() {
			return torqueSource;
		}

	}

	/**
	 * Power snapshot carrying the packet's instantaneous power, the integrated work and the
	 * accumulated device time from TimeProcessor. getInstantaneousPower and getPower return the
	 * same value. It is also the base for the pedal balance and contribution snapshots.
	 */
	private static class BikePowerData extends CapabilityData implements BikePower.Data {

		private final Power power;
		private final Work accumWork;
		private final TimePeriod accumWorkPeriod;
		
		public BikePowerData(TimeInstant timeInstant, Power power, Work accumWork, TimePeriod accumWorkPeriod) {
			super(timeInstant);
			this.power = power;
			this.accumWork = accumWork;
			this.accumWorkPeriod = accumWorkPeriod;
		}
		
		@Override
		public Power getInstantaneousPower() {
			return power;
		}

		@Override
		public String toString() {
			// getTimeMs comes from CapabilityData and reflects the packet time passed to the
			// constructor.
			return "BikePowerData [" + power + " " + accumWork + " "+ accumWorkPeriod.asMs() + " " + getTimeMs() + "]";
		}

		@Override
		public Power getPower() {
			return power;
		}
		
		@Override
		public Work getAccumulatedWork() {
			return accumWork;
		}

		@Override
		public TimePeriod getAccumulationPeriod() {
			return accumWorkPeriod;
		}
	}

	/**
	 * Adds the raw balance percent to a power snapshot, so balance listeners also receive the same
	 * power, work and period that PowerProcessor produced for that packet.
	 */
	private static class BikePedalPowerBalanceData extends BikePowerData implements BikePedalPowerBalance.Data {

		private final float pedalPowerBalancePercent;

		public BikePedalPowerBalanceData(TimeInstant timeInstant, Power power, Work accumWork, TimePeriod accumWorkPeriod, float pedalPowerBalancePercent) {
			super(timeInstant, power, accumWork, accumWorkPeriod);
			this.pedalPowerBalancePercent = pedalPowerBalancePercent;
		}

		@Override
		public float getPedalPowerBalancePercent() {
			return pedalPowerBalancePercent;
		}

		@Override
		public String toString() {
			// Only the percent, power and time are printed; work and period are left out of this
			// string.
			return "BikePedalPowerBalanceData [" + pedalPowerBalancePercent + "% " + getPower() + " "+ getTimeMs() + "]";
		}

	}
	
	/**
	 * Pedal smoothness snapshot. PedalSmoothnessProcessor fills either the combined value or the
	 * left and right values and sets the unused ones to -1, so readers should check
	 * isCombinedSystem before trusting a field.
	 */
	private static class BikePedalSmoothnessData extends CapabilityData implements BikePedalSmoothness.Data {

		private final boolean isCombinedSystem;
		private final float smoothnessCombinedPercent;
		private final float smoothnessLeftPercent;
		private final float smoothnessRightPercent;

		public BikePedalSmoothnessData(TimeInstant timeInstant, boolean isCombinedSystem, float smoothnessCombinedPercent,
				float smoothnessLeftPercent, float smoothnessRightPercent) {
			super(timeInstant);
			
			this.isCombinedSystem = isCombinedSystem;
			this.smoothnessCombinedPercent = smoothnessCombinedPercent;
			this.smoothnessLeftPercent = smoothnessLeftPercent;
			this.smoothnessRightPercent = smoothnessRightPercent;
		}

		@Override
		public boolean isCombinedSystem() {
			return isCombinedSystem;
		}

		@Override
		public float getPedalSmoothnessCombinedPercent() {
			return smoothnessCombinedPercent;
		}

		@Override
		public float getPedalSmoothnessRightPercent() {
			return smoothnessRightPercent;
		}

		@Override
		public float getPedalSmoothnessLeftPercent() {
			return smoothnessLeftPercent;
		}
		
	}
	
	/**
	 * Left and right torque effectiveness percentages exactly as read from the packet. The
	 * constructor is private, so only code inside this helper builds it.
	 */
	private static class BikeTorqueEffectivenessData extends CapabilityData implements BikeTorqueEffectiveness.Data {

		private final float torqueEffectivenessLeftPercent;
		private final float torqueEffectivenessRightPercent;
		
		private BikeTorqueEffectivenessData(TimeInstant timeInstant, float torqueEffectivenessLeftPercent, float torqueEffectivenessRightPercent) {
			super(timeInstant);
			
			this.torqueEffectivenessLeftPercent = torqueEffectivenessLeftPercent;
			this.torqueEffectivenessRightPercent = torqueEffectivenessRightPercent;
		}

		@Override
		public float getTorqueEffectivenessLeftPercent() {
			return torqueEffectivenessLeftPercent;
		}

		@Override
		public float getTorqueEffectivenessRightPercent() {
			return torqueEffectivenessRightPercent;
		}

	}

	/**
	 * Reads the inherited balance percent as the left pedal's share, which is why PedalProcessor
	 * builds it only when the packet marks the balance as referring to the left pedal. Example:
	 * 200 W total at 52% gives left 104 W and right 96 W.
	 */
	private static class BikePedalPowerContributionData extends BikePedalPowerBalanceData implements BikePedalPowerContribution.Data {

		public BikePedalPowerContributionData(TimeInstant timeInstant, Power power, Work accumWork, TimePeriod accumWorkPeriod, float pedalPowerBalancePercent) {
			super(timeInstant, power, accumWork, accumWorkPeriod, pedalPowerBalancePercent);
		}

		@Override
		public Power getLeftPedalPowerContribution() {
			// Computed in double arithmetic from the watts value, so no integer truncation happens
			// before Power.fromWatts.
			return Power.fromWatts(getPower().asWatts() * getPedalPowerBalancePercent() / 100d);
		}

		@Override
		public float getLeftPedalPowerContributionPercent() {
			return getPedalPowerBalancePercent();
		}

		@Override
		public Power getRightPedalPowerContribution() {
			return Power.fromWatts(getPower().asWatts() * (100d-getPedalPowerBalancePercent()) / 100d);
		}

		@Override
		public float getRightPedalPowerContributionPercent() {
			// The right share is derived rather than read, so left and right percentages always
			// add up to 100.
			return 100f - getPedalPowerBalancePercent();
		}
		
		@Override
		public String toString() {
			// Both contribution powers are recomputed from power and percent each time this string
			// is built.
			return "BikePedalPowerContributionData [left=" + getLeftPedalPowerContribution() + " " + getLeftPedalPowerContributionPercent() + "%" +
					" right=" + getRightPedalPowerContribution() + " " + getRightPedalPowerContributionPercent() + "%" +
					" " + getPower() + "  " + getTimeMs() + "]";
		}
	}

	/**
	 * Extreme angle, force and torque pairs from an extended packet. MagnitudeProcessor sets both
	 * values of a pair to null when the packet lacks that group, so a snapshot can hold any mix of
	 * present and null pairs.
	 */
	private static class BikeExtremeMagnitudesData extends CapabilityData implements BikeExtremeMagnitudes.Data {
		
		private final Angle extremeAngleMagnitudeMax;
		private final Angle extremeAngleMagnitudeMin;

		private final Force extremeForceMagnitudeMax;
		private final Force extremeForceMagnitudeMin;

		private final Torque extremeTorqueMagnitudeMax;
		private final Torque extremeTorqueMagnitudeMin;

		public BikeExtremeMagnitudesData(TimeInstant timeInstant, Angle extremeAngleMagnitudeMax, Angle extremeAngleMagnitudeMin,
				Force extremeForceMagnitudeMax, Force extremeForceMagnitudeMin, Torque extremeTorqueMagnitudeMax, Torque extremeTorqueMagnitudeMin) {
			super(timeInstant);

			this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
			this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
			this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
			this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
			this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
			this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
		}

		@Override
		public Angle getExtremeAngleMagnitudeMax() {
			return extremeAngleMagnitudeMax;
		}

		@Override
		public Angle getExtremeAngleMagnitudeMin() {
			return extremeAngleMagnitudeMin;
		}

		@Override
		public Force getExtremeForceMagnitudeMax() {
			return extremeForceMagnitudeMax;
		}

		@Override
		public Force getExtremeForceMagnitudeMin() {
			return extremeForceMagnitudeMin;
		}

		@Override
		public Torque getExtremeTorqueMagnitudeMax() {
			return extremeTorqueMagnitudeMax;
		}

		@Override
		public Torque getExtremeTorqueMagnitudeMin() {
			return extremeTorqueMagnitudeMin;
		}

		@Override
		public String toString() {
			// The label is just "Data", unlike the other snapshot strings that use their class
			// name.
			return "Data [extremeAngleMagnitudeMax=" + extremeAngleMagnitudeMax + ", extremeAngleMagnitudeMin=" + extremeAngleMagnitudeMin
					+ ", extremeForceMagnitudeMax=" + extremeForceMagnitudeMax + ", extremeForceMagnitudeMin=" + extremeForceMagnitudeMin
					+ ", extremeTorqueMagnitudeMax=" + extremeTorqueMagnitudeMax + ", extremeTorqueMagnitudeMin=" + extremeTorqueMagnitudeMin + "]";
		}

	}

	/**
	 * Accumulated energy snapshot. The energy and its period both come from EnergyProcessor's
	 * coded accumulator, not from the time processor's period.
	 */
	private static class BikeEnergyData extends CapabilityData implements BikeEnergy.Data {
		
		private final Energy accumulatedEnergy;
		private final TimePeriod accumulatedEnergyPeriod;

		public BikeEnergyData(TimeInstant timeInstant, Energy accumulatedEnergy, TimePeriod accumulatedEnergyPeriod) {
			super(timeInstant);
			
			this.accumulatedEnergy = accumulatedEnergy;
			this.accumulatedEnergyPeriod = accumulatedEnergyPeriod;
		}

		@Override
		public Energy getAccumulatedEnergy() {
			return accumulatedEnergy;
		}

		@Override
		public TimePeriod getAccumulatedEnergyPeriod() {
			return accumulatedEnergyPeriod;
		}

		@Override
		public String toString() {
			// The period is not included in this string.
			return "BikeEnergy.Data [accumulatedEnergy=" + accumulatedEnergy + "]";
		}

	}

	/**
	 * Top and bottom dead-spot angles; either may be null when the packet flags only one of them
	 * as present.
	 */
	private static class BikeDeadSpotAnglesData extends CapabilityData implements BikeDeadSpotAngles.Data {

		private final Angle topDeadSpotAngle;
		private final Angle bottomDeadSpotAngle;

		public BikeDeadSpotAnglesData(TimeInstant timeInstant, Angle topDeadSpotAngle, Angle bottomDeadSpotAngle) {
			super(timeInstant);
			
			this.topDeadSpotAngle = topDeadSpotAngle;
			this.bottomDeadSpotAngle = bottomDeadSpotAngle;
		}

		@Override
		public Angle getTopDeadSpotAngle() {
			return topDeadSpotAngle;
		}

		@Override
		public Angle getBottomDeadSpotAngle() {
			return bottomDeadSpotAngle;
		}

		@Override
		public String toString() {
			return "BikeDeadSpotAnglesData [topDeadSpotAngle=" + topDeadSpotAngle + ", bottomDeadSpotAngle="
					+ bottomDeadSpotAngle + "]";
		}

	}

	////////////////////////////////////////////////////////////////////////////////////////////
	
	private class TorqueProcessor {
		
		/**
		 * Created on the first packet that carries accumulated torque, with 65535 as its third
		 * argument, and then fed every later reading so it can report the last delta and a running
		 * total in 1/32 N·m units.
		 */
		CodedValueAccumulator torqueAccumulator_1_32Nm;
		
		/**
		 * Latest torque snapshot; null until a packet gets through every early return in process.
		 */
		BikeTorque.Data data;

		final Logger logger = new Logger("CPMM_Helper.TorqueProcessor");

		final Set<BikeTorque.Listener> listeners = new CopyOnWriteArraySet<BikeTorque.Listener>();
		
		/**
		 * -1 means no revolution count has been seen yet. The first successful packet therefore
		 * leaves revs at 0 and reports 0 N·m torque while still recording the baseline count.
		 */
		long lastRevs = -1;

		/**
		 * Expects accumTimePeriod from TimeProcessor for the same packet. Packets without
		 * accumulated torque leave the accumulator, snapshot and capability untouched.
		 */
		synchronized void process(final CPMM_Packet packet, final TimePeriod accumTimePeriod) {
			if (!packet.hasAccumulatedTorque()) 
				return;
		
			final TorqueSource torqueSource = packet.getAccumulatedTorqueSource();
			final int torque_1_32Nm = packet.getAccumulatedTorque_1_32Nm();
			
			// The accumulator is updated before the source and revolution checks below, so a
			// packet that later returns early still advances the accumulator's value and delta.
			if (torqueAccumulator_1_32Nm == null) {
				torqueAccumulator_1_32Nm = new CodedValueAccumulator(torque_1_32Nm, accumTimePeriod.asMs(), 65535);
			} else {
				torqueAccumulator_1_32Nm.registerValue(torque_1_32Nm, accumTimePeriod.asMs());
			}
			
			final Torque torque;
			final AngularSpeed angularSpeed;
			
			long revs = 0;
			
			// The torque source picks which revolution counter and speed to use. If the matching
			// revolution data is missing, or the source is neither crank nor wheel, an error is
			// logged and no snapshot or notification is produced for this packet.
			if (torqueSource.isCrank()) {
				final CrankRevs.Data crankRevsData = getCrankRevsData();
				if (crankRevsData != null) {
					// Accumulated counts are turned into a per-packet revolution delta against
					// lastRevs, the same way in both branches.
					final long accumulatedCrankRevs = crankRevsData.getAccumulatedCrankRevs();
					if (lastRevs >= 0) {
						revs =  accumulatedCrankRevs - lastRevs;
					} // else first reading
					lastRevs = accumulatedCrankRevs;
					angularSpeed = crankRevsData.getCrankSpeed();
				} else {
					logger.e("process torqueSource is crank, but no crank revs data found");
					return;
				}
			} else if (torqueSource.isWheel()) {
				final WheelRevs.Data wheelRevsData = getWheelRevsData();
				if (wheelRevsData != null) {
					final long accumulatedWheelRevs = wheelRevsData.getAccumulatedWheelRevs();
					if (lastRevs >= 0) {
						revs =  accumulatedWheelRevs - lastRevs;
					} // else first reading
					lastRevs = accumulatedWheelRevs;
					angularSpeed = wheelRevsData.getWheelSpeed();
				} else {
					logger.e("process torqueSource is wheel, but no wheel revs data found");
					return;
				}
			} else {
				logger.e("process unexpected torqueSource", torqueSource);
				return;
			}
			
			final double torqueNm;
			
			// Torque is the coded torque delta per revolution. Example: a delta of 640 (1/32 N·m)
			// over 2 revolutions gives 640 / 32 / 2 = 10 N·m. A zero or negative revolution delta,
			// as on the first reading, yields 0 N·m and so does not divide by zero.
			if (revs > 0) {
				final long valueDelta = torqueAccumulator_1_32Nm.getLastDelta();
				torqueNm = (valueDelta / 32d) / revs;
			} else {
				torqueNm = 0;
			}
			
			torque = Torque.fromNewtonMeters(torqueNm);

			// Power is derived from this torque and the speed of the same crank or wheel source,
			// independently of the power field that PowerProcessor reads from the packet.
			final Power power = Power.fromTorque(torque, angularSpeed);

			final long accumulatedValue = torqueAccumulator_1_32Nm.getAccumulatedValue();
			// The running total is scaled by 1/32 to newton-metres; for example an accumulated
			// 3200 becomes 100 N·m.
			final Torque accumTorque = Torque.fromNewtonMeters(accumulatedValue / 32d);
			final TimePeriod accumulationPeriod = TimePeriod.fromMs(torqueAccumulator_1_32Nm.getAccumulationPeriodMs());
			
			data = new BikeTorqueData(packet.getTime(), power, torque, angularSpeed, accumTorque, accumulationPeriod, torqueSource);
			
			// mustLock.torqueProcessor is this processor, so the snapshot just assigned to data is
			// the one posted.
			notifyBikeTorqueData(mustLock.torqueProcessor.data);
			
			registerCapability(Capability.CapabilityType.BikeTorque);
		}

		/**
		 * Logs every snapshot, but posts to mCallbackHandler only when listeners exist. The
		 * Runnable iterates the CopyOnWriteArraySet when it runs, so listeners added or removed in
		 * the meantime are reflected, and iteration cannot fail with concurrent modification.
		 */
		void notifyBikeTorqueData(final BikeTorque.Data data) {
			logger.v("notifyBikeTorqueData", data);
			
			if (listeners.isEmpty()) return;
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final BikeTorque.Listener listener : listeners) {
						listener.onBikeTorqueData(data);
					}
				}
			});
			
		}
	}
	
	/**
	 * Integrates the packet's instantaneous power over the accumulated device time and is the only
	 * processor that runs unconditionally for every CPMM packet.
	 */
	private class PowerProcessor {
		
		/**
		 * Created on the first packet with the first power reading and time; every later packet
		 * registers a new rate at its accumulated time.
		 */
		Integrator integratorWatts;
		BikePower.Data data;
		
		final Set<BikePower.Listener> listeners = new CopyOnWriteArraySet<BikePower.Listener>();
		
		/**
		 * Returns the integrated work so processPacket can pass the same value to the pedal
		 * processors for this packet.
		 */
		synchronized Work process(final CPMM_Packet packet, final TimePeriod accumTimePeriod) {

			final TimeInstant timeInstant = packet.getTime();
			final int powerWatts = packet.getPowerWatts();
			
			if (integratorWatts == null) {
				integratorWatts = new Integrator(Integrator.RateType.PER_SECOND, powerWatts, accumTimePeriod.asMs());
			} else {
				integratorWatts.registerRate(powerWatts, accumTimePeriod.asMs());
			}
			
			final Power power = Power.fromWatts(powerWatts);
			
			// The integrator's accumulated total is handed unchanged to Work.fromJoules.
			final double accumWattsMs = integratorWatts.getAccumulatedEvents();
			final Work work = Work.fromJoules(accumWattsMs);
			
			// The snapshot's period is the time processor's accumulated time for this packet, not
			// a period kept by the integrator.
			data = new BikePowerData(timeInstant, power , work, accumTimePeriod);
			
			notifyBikePowerData(data);
			
			registerCapability(Capability.CapabilityType.BikePower);
			
			return work;
		}
		
		void notifyBikePowerData(final BikePower.Data data) {
			logger.v("notifyBikePowerData", data);
			
			if (listeners.isEmpty()) return;
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final BikePower.Listener listener : listeners) {
						listener.onBikePowerData(data);
					}
				}
			});
		}
	}
	
	/**
	 * Builds pedal power balance and, when the balance refers to the left pedal, pedal power
	 * contribution snapshots from the same packet fields.
	 */
	private class PedalProcessor {
		
		/**
		 * Keeps its previous value when a later packet has a balance of unknown side, because
		 * process returns before reassigning it.
		 */
		BikePedalPowerContribution.Data dataContribution;
		BikePedalPowerBalance.Data dataBalance;
		
		final Set<BikePedalPowerContribution.Listener> listenersContribution = new CopyOnWriteArraySet<BikePedalPowerContribution.Listener>();
		final Set<BikePedalPowerBalance.Listener> listenersBalance = new CopyOnWriteArraySet<BikePedalPowerBalance.Listener>();
		
		/**
		 * Packets without a pedal power balance change neither snapshot. work and accumTimePeriod
		 * come from PowerProcessor and TimeProcessor, so this must run after both.
		 */
		synchronized void process(final CPMM_Packet packet, final Work work, final TimePeriod accumTimePeriod) {
			if (!packet.hasPedalPowerBalance()) return;
			
			// Power is read from the packet again, giving the same watts PowerProcessor used for
			// this packet.
			final Power power = Power.fromWatts(packet.getPowerWatts());	
			
			final TimeInstant timeInstant = packet.getTime();
			final float pedalPowerBalancePercent = packet.getPedalPowerBalancePercent();
			
			// Balance
			dataBalance = new BikePedalPowerBalanceData(timeInstant, power, work, accumTimePeriod, pedalPowerBalancePercent);
			// Balance is notified and registered first, so balance listeners still hear about
			// packets whose balance side is unknown.
			notifyBikePedalPowerBalanceData(dataBalance);
			registerCapability(Capability.CapabilityType.BikePedalPowerBalance);
			
			if (!packet.isPowerBalanceKnownLeft()) return; // We do not know which pedal the power balance percent refers to so can't calc CONTRIBUTION
			
			// Contribution
			dataContribution = new BikePedalPowerContributionData(timeInstant, power, work, accumTimePeriod, pedalPowerBalancePercent);
			// Contribution is posted and its capability registered only on packets where the
			// balance is known to be the left pedal's share.
			notifyBikePedalPowerContributionData(dataContribution);
			registerCapability(Capability.CapabilityType.BikePedalPowerContribution);
		}

		/**
		 * Same post-if-any-listeners pattern as the other processors, over the balance listener
		 * set only.
		 */
		void notifyBikePedalPowerBalanceData(final BikePedalPowerBalance.Data data) {
			logger.v("notifyBikePedalPowerBalanceData", data);
			
			if (listenersBalance.isEmpty()) return;
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final BikePedalPowerBalance.Listener listener : listenersBalance) {
						listener.onBikePedalPowerBalanceData(data);
					}
				}
			});
		}

		void notifyBikePedalPowerContributionData(final BikePedalPowerContribution.Data data) {
			logger.v("notifyBikePedalPowerContributionData", data);
			
			if (listenersContribution.isEmpty()) return;
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final BikePedalPowerContribution.Listener listener : listenersContribution) {
						listener.onBikePedalPowerContributionData(data);
					}
				}
			});
		}
	}

	/**
	 * Converts the packet's smoothness fields into a snapshot; the work and period arguments are
	 * not read.
	 */
	private class PedalSmoothnessProcessor {
		
		BikePedalSmoothness.Data data;
		
		final Set<BikePedalSmoothness.Listener> listeners = new CopyOnWriteArraySet<BikePedalSmoothness.Listener>();
		
		/**
		 * Packets without pedal smoothness leave the previous snapshot in place.
		 */
		synchronized void process(final CPMM_Packet packet, final Work work, final TimePeriod accumTimePeriod) {
			if (!packet.hasPedalSmoothness()) return;
			
			final TimeInstant timeInstant = packet.getTime();
			
			// A combined system carries one value, so left and right become -1; otherwise the
			// combined value is -1. Example: separate readings of 30 and 28 give combined -1, left
			// 30, right 28.
			if (packet.isPedalSmoothnessCombinedSystem()) {
				final float pedalSmoothnessCombined = packet.getPedalSmoothnessCombined();
				data = new BikePedalSmoothnessData(timeInstant, true, pedalSmoothnessCombined, -1, -1);
			} else {
				final float pedalSmoothnessLeft = packet.getPedalSmoothnessLeft();
				final float pedalSmoothnessRight = packet.getPedalSmoothnessRight();
				data = new BikePedalSmoothnessData(timeInstant, false, -1, pedalSmoothnessLeft, pedalSmoothnessRight);
			}
			
			// Here the capability is registered before listeners are notified, the reverse of the
			// power and torque processors.
			registerCapability(Capability.CapabilityType.BikePedalSmoothness);
			
			notifyBikePedalSmoothnessData(data);
		}

		void notifyBikePedalSmoothnessData(final BikePedalSmoothness.Data data) {
			logger.v("notifyBikePedalSmoothnessData", data);
			
			if (listeners.isEmpty()) return;
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final BikePedalSmoothness.Listener listener : listeners) {
						listener.onBikePedalSmoothnessData(data);
					}
				}
			});
		}
	}
	
	/**
	 * Copies left and right torque effectiveness from packets that carry it; the work and period
	 * arguments are not read.
	 */
	private class TorqueEffectivenessProcessor {
		
		BikeTorqueEffectiveness.Data data;
		
		final Set<BikeTorqueEffectiveness.Listener> listeners = new CopyOnWriteArraySet<BikeTorqueEffectiveness.Listener>();
		
		synchronized void process(final CPMM_Packet packet, final Work work, final TimePeriod accumTimePeriod) {
			if (!packet.hasTorqueEffectiveness()) return;
			
			final TimeInstant timeInstant = packet.getTime();
			
			final float torqueEffectivenessLeft = packet.getTorqueEffectivenessLeft();
			final float torqueEffectivenessRight = packet.getTorqueEffectivenessRight();
			// Both sides are always taken together; there is no combined-system variant as with
			// smoothness.
			data = new BikeTorqueEffectivenessData(timeInstant, torqueEffectivenessLeft, torqueEffectivenessRight);

			registerCapability(Capability.CapabilityType.BikeTorqueEffectiveness);
			
			notifyBikeTorqueEffectivenessData(data);
		}

		void notifyBikeTorqueEffectivenessData(final BikeTorqueEffectiveness.Data data) {
			logger.v("notifyBikeTorqueEffectivenessData", data);
			
			if (listeners.isEmpty()) return;
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final BikeTorqueEffectiveness.Listener listener : listeners) {
						listener.onBikeTorqueEffectivenessData(data);
					}
				}
			});
		}
	}
	
	
	
	
	/**
	 * Tracks the accumulated energy field of extended packets through a coded accumulator so the
	 * reported total keeps growing across counter wraparound handled by the accumulator.
	 */
	private class EnergyProcessor {
		
		/**
		 * Created on the first extended packet with energy, with 65535 as its third argument, and
		 * fed every later reading in kilojoules.
		 */
		CodedValueAccumulator energyAccumulator;
		BikeEnergy.Data data;
		
		final Set<BikeEnergy.Listener> listeners = new CopyOnWriteArraySet<BikeEnergy.Listener>();
		
		/**
		 * Runs only for CPMMS_Packet instances; packets without accumulated energy leave
		 * accumulator and snapshot unchanged.
		 */
		synchronized void process(final CPMMS_Packet packet, final TimePeriod accumTimePeriod) {
			if (!packet.hasAccumulatedEnergy()) return;
			
			final int accumulatedEnergyKilojoules = packet.getAccumulatedEnergyKilojoules();
			
			if (energyAccumulator == null) {
				energyAccumulator = new CodedValueAccumulator(accumulatedEnergyKilojoules, accumTimePeriod.asMs(), 65535);
			} else {
				energyAccumulator.registerValue(accumulatedEnergyKilojoules, accumTimePeriod.asMs());
			}
			
			// Energy comes from the accumulator's running total in kilojoules, and the period from
			// the accumulator's own accumulation period.
			final Energy energy = Energy.fromKilojoules(energyAccumulator.getAccumulatedValue());
			final TimePeriod timePeriod = TimePeriod.fromMs(energyAccumulator.getAccumulationPeriodMs());
			
			data = new BikeEnergyData(packet.getTime(), energy, timePeriod);
			
			notifyBikeEnergyData(data);
			
			registerCapability(Capability.CapabilityType.BikeEnergy);
		}

		void notifyBikeEnergyData(final BikeEnergy.Data data) {
			logger.v("notifyBikeEnergyData", data);
			
			if (listeners.isEmpty()) return;
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final BikeEnergy.Listener listener : listeners) {
						listener.onBikeEnergyData(data);
					}
				}
			});
		}
	}
	
	/**
	 * Reports dead-spot angles from extended packets when at least one of the two is present.
	 */
	private class DeadSpotProcessor {
		
		BikeDeadSpotAngles.Data data;
		
		final Set<BikeDeadSpotAngles.Listener> listeners = new CopyOnWriteArraySet<BikeDeadSpotAngles.Listener>();
		
		/**
		 * Both degree values are read whenever either flag is set, but an angle whose flag is
		 * clear is stored as null, so its raw value never reaches listeners.
		 */
		synchronized void process(final CPMMS_Packet packet) {
			final boolean hasDeadSpotAngleTop = packet.hasDeadSpotAngleTop();
			final boolean hasDeadSpotAngleBottom = packet.hasDeadSpotAngleBottom();

			if (hasDeadSpotAngleTop || hasDeadSpotAngleBottom) {
				final int deadSpotAngleTopDegrees = packet.getDeadSpotAngleTopDegrees();
				final int deadSpotAngleBottomDegrees = packet.getDeadSpotAngleBottomDegrees();

				final Angle topDeadSpotAngle = hasDeadSpotAngleTop ? Angle.fromDegrees(deadSpotAngleTopDegrees) : null;
				final Angle bottomDeadSpotAngle = hasDeadSpotAngleBottom ? Angle.fromDegrees(deadSpotAngleBottomDegrees) : null;
				
				data = new BikeDeadSpotAnglesData(packet.getTime(), topDeadSpotAngle, bottomDeadSpotAngle);
				
				notifyBikeDeadSpotAnglesData(data);
				
				registerCapability(Capability.CapabilityType.BikeDeadSpotAngles);
			}
		}

		void notifyBikeDeadSpotAnglesData(final BikeDeadSpotAngles.Data data) {
			logger.v("notifyBikeDeadSpotAnglesData", data);
			
			if (listeners.isEmpty()) return;
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final BikeDeadSpotAngles.Listener listener : listeners) {
						listener.onBikeDeadSpotAnglesData(data);
					}
				}
			});
		}
	}
	
	/**
	 * Reports extreme angle, force and torque magnitudes from extended packets when any of the
	 * three groups is present.
	 */
	private class MagnitudeProcessor {
		
		BikeExtremeMagnitudes.Data data;
		
		final Set<BikeExtremeMagnitudes.Listener> listeners = new CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener>();
		
		synchronized void process(final CPMMS_Packet packet) {

			final boolean hasExtremeAngles = packet.hasExtremeAngles();
			final boolean hasExtremeForceMagnitudes = packet.hasExtremeForceMagnitudes();
			final boolean hasExtremeTorqueMagnitudes = packet.hasExtremeTorqueMagnitudes();

			// All six raw values are read together; each pair is then kept or nulled by its own
			// flag, so the snapshot holds only groups the packet marked present.
			if (hasExtremeAngles || hasExtremeForceMagnitudes || hasExtremeTorqueMagnitudes) {

				final int extremeAngleMaxDegrees = packet.getExtremeAngleMaxDegrees();
				final int extremeAngleMinDegrees = packet.getExtremeAngleMinDegrees();

				final int extremeForceMagnitudeMaxN = packet.getExtremeForceMagnitudeMaxNewtons();
				final int extremeForceMagnitudeMinN = packet.getExtremeForceMagnitudeMinNewtons();

				final double extremeTorqueMagnitudeMaxNm = packet.getExtremeTorqueMagnitudeMaxNm();
				final double extremeTorqueMagnitudeMinNm = packet.getExtremeTorqueMagnitudeMinNm();

				final Angle extremeAngleMagnitudeMax = hasExtremeAngles ? Angle.fromDegrees(extremeAngleMaxDegrees) : null;
				final Angle extremeAngleMagnitudeMin = hasExtremeAngles ? Angle.fromDegrees(extremeAngleMinDegrees) : null;

				final Force extremeForceMagnitudeMax = hasExtremeForceMagnitudes ? Force.fromNewtons(extremeForceMagnitudeMaxN) : null;
				final Force extremeForceMagnitudeMin = hasExtremeForceMagnitudes ? Force.fromNewtons(extremeForceMagnitudeMinN) : null;

				final Torque extremeTorqueMagnitudeMax = hasExtremeTorqueMagnitudes ? Torque.fromNewtonMeters(extremeTorqueMagnitudeMaxNm) : null;
				final Torque extremeTorqueMagnitudeMin = hasExtremeTorqueMagnitudes ? Torque.fromNewtonMeters(extremeTorqueMagnitudeMinNm) : null;

				data = new BikeExtremeMagnitudesData(packet.getTime(), 
						extremeAngleMagnitudeMax, extremeAngleMagnitudeMin, 
						extremeForceMagnitudeMax, extremeForceMagnitudeMin, 
						extremeTorqueMagnitudeMax, extremeTorqueMagnitudeMin);
				
				notifyBikeExtremeMagnitudesData(data);

				registerCapability(Capability.CapabilityType.BikeExtremeMagnitudes);
			}
		}

		void notifyBikeExtremeMagnitudesData(final BikeExtremeMagnitudes.Data data) {
			logger.v("notifyBikeExtremeMagnitudesData", data);
			
			if (listeners.isEmpty()) return;
			
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final BikeExtremeMagnitudes.Listener listener : listeners) {
						listener.onBikeExtremeMagnitudesData(data);
					}
				}
			});
		}
	}
	
	/**
	 * Records which clock produced the accumulated device time, so TimeProcessor can log when the
	 * source changes between packets.
	 */
	private static enum TimeSource {
		WHEEL,
		CRANK,
		SYSTEM;
	}
	
	/**
	 * Turns the packet's event-time ticks, or the system clock when no ticks are present, into one
	 * accumulated device time used by the power, torque, pedal and energy processors.
	 */
	private class TimeProcessor {
		
		final Logger logger = new Logger("CPMM_Helper.TimeProcessor");
		
		/**
		 * Each accumulator is created from the rollover and ticks-per-second of the first packet
		 * that carries its kind of ticks; those settings in later packets are not read.
		 */
		CodedTimeAccumulator crankRevsTime;
		CodedTimeAccumulator wheelRevsTime;

		/**
		 * timeSrc stays null until the first packet; sysTime0 is -1 until the first packet that
		 * falls back to the system clock.
		 */
		TimeSource timeSrc = null;
		long sysTime0 = -1;
		
		/**
		 * Wheel ticks take precedence over crank ticks, and crank ticks over the system clock, so
		 * a packet with both uses the wheel accumulator.
		 */
		synchronized TimePeriod process(final CPMM_Packet packet) {
			
			final TimeSource newTimeSrc;
			
			final long sysTimeMs = packet.getTimeMs();
			
			final long accumDeviceTimeMs;
			
			if (packet.hasWheelRevs()) {
				
				if (wheelRevsTime == null) {
					final int wheelRevsTickRolloverMs = packet.getWheelRevsTickRolloverMs();
					final int wheelRevsTicksPerSecond = packet.getWheelRevsTicksPerSecond();
					wheelRevsTime = new CodedTimeAccumulator(wheelRevsTickRolloverMs, wheelRevsTicksPerSecond, "CPM-wheelRevs-pwr");
				}
				final int wheelRevsTicks = packet.getWheelRevsTicks();
				// The packet's system time is passed with the ticks to the accumulator, which then
				// reports the total device time accumulated so far.
				wheelRevsTime.add(wheelRevsTicks, sysTimeMs);
				accumDeviceTimeMs = wheelRevsTime.getAccumDeviceTimeMs();
				newTimeSrc = TimeSource.WHEEL;

			} else if (packet.hasCrankRevs()) { 

				if (crankRevsTime == null) {
					final int crankRevsTickRolloverMs = packet.getCrankRevsTickRolloverMs();
					final int crankRevsTicksPerSecond = packet.getCrankRevsTicksPerSecond();
					crankRevsTime = new CodedTimeAccumulator(crankRevsTickRolloverMs, crankRevsTicksPerSecond, "CPM-crankRevs-pwr");
				}
				final int crankRevsTick = packet.getCrankRevsTicks();
				crankRevsTime.add(crankRevsTick, sysTimeMs);
				accumDeviceTimeMs = crankRevsTime.getAccumDeviceTimeMs();
				newTimeSrc = TimeSource.CRANK;

			} else {
				// Without any ticks, time is elapsed system time since the first such packet.
				// Example: first at 10000 ms and now 12500 ms gives 2500 ms.
				if (sysTime0 == -1) sysTime0 = sysTimeMs;  
				accumDeviceTimeMs = sysTimeMs - sysTime0;
				newTimeSrc = TimeSource.SYSTEM;
			}
			
			// A source change is logged as an error, but the new source is still adopted, so from
			// then on the returned time comes from a different accumulator or clock.
			if (timeSrc != null && timeSrc != newTimeSrc) {
				logger.e("process time source changed from", timeSrc, "to", newTimeSrc);
			} else if (timeSrc == null) {
				logger.v("process using time source", newTimeSrc);
			}
			
			timeSrc = newTimeSrc;
			
			final TimePeriod accumTimePeriod = TimePeriod.fromMs(accumDeviceTimeMs);
			
			return accumTimePeriod;
		}
	}
	
	/**
	 * Groups every processor so the monitor of a single MustLock instance guards packet
	 * processing, snapshot reads and listener changes. Each processor's synchronized process
	 * method takes its own monitor while this one is already held.
	 */
	private class MustLock {

		final TorqueProcessor torqueProcessor = new TorqueProcessor();

		final PedalProcessor pedalProcessor  = new PedalProcessor();

		final TimeProcessor timeProcessor = new TimeProcessor();
		
		final PowerProcessor powerProcessor = new PowerProcessor();

		final EnergyProcessor energyProcessor = new EnergyProcessor();

		final DeadSpotProcessor deadSpotProcessor = new DeadSpotProcessor();

		final MagnitudeProcessor magnitudeProcessor = new MagnitudeProcessor();
		
		final PedalSmoothnessProcessor pedalSmoothnessProcessor = new PedalSmoothnessProcessor();

		final TorqueEffectivenessProcessor torqueEffectivenessProcessor = new TorqueEffectivenessProcessor();
	}

	private final MustLock mustLock = new MustLock();
	
	/**
	 * All construction work is delegated to the superclass with the given observer; the processors
	 * are created with the mustLock field.
	 */
	public CPMM_Helper(CharacteristicHelper.Observer observer) {
		super(observer);
	}
	
	/**
	 * Listener sets are CopyOnWriteArraySet instances, so adding the same listener twice keeps one
	 * entry and it is called once per snapshot.
	 */
	@Override
	public void addListener(BikeDeadSpotAngles.Listener listener) {
		synchronized (mustLock) {
			mustLock.deadSpotProcessor.listeners.add(listener);
		}
	}
	
	@Override
	public void addListener(BikeEnergy.Listener listener) {
		synchronized (mustLock) {
			mustLock.energyProcessor.listeners.add(listener);
		}
	}
	
	@Override
	public void addListener(BikeExtremeMagnitudes.Listener listener) {
		synchronized (mustLock) {
			mustLock.magnitudeProcessor.listeners.add(listener);
		}
	}
	
	@Override
	public void addListener(BikePedalPowerBalance.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalProcessor.listenersBalance.add(listener);
		}
	}

	@Override
	public void addListener(BikePedalPowerContribution.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalProcessor.listenersContribution.add(listener);
		}
	}

	@Override
	public void addListener(BikePower.Listener listener) {
		synchronized (mustLock) {
			mustLock.powerProcessor.listeners.add(listener);
		}
	}

	@Override
	public void addListener(BikeTorque.Listener listener) {
		synchronized (mustLock) {
			mustLock.torqueProcessor.listeners.add(listener);
		}
	}

	@Override
	public void addListener(BikeTorqueEffectiveness.Listener listener) {
		synchronized (mustLock) {
			mustLock.torqueEffectivenessProcessor.listeners.add(listener);
		}
	}

	/**
	 * Returns the latest snapshot or null if no qualifying packet has arrived. Because
	 * processPacket holds mustLock for a whole packet, a getter never runs while a packet is
	 * partway through the processors.
	 */
	@Override
	public BikeTorqueEffectiveness.Data getBikeTorqueEffectivenessData() {
		synchronized (mustLock) {
			return mustLock.torqueEffectivenessProcessor.data;
		}
	}

	/**
	 * Removing a listener that was never added has no effect on the set.
	 */
	@Override
	public void removeListener(BikeTorqueEffectiveness.Listener listener) {
		synchronized (mustLock) {
			mustLock.torqueEffectivenessProcessor.listeners.remove(listener);
		}
	}

	@Override
	public BikePedalSmoothness.Data getBikePedalSmoothnessData() {
		synchronized (mustLock) {
			return mustLock.pedalSmoothnessProcessor.data;
		}
	}

	@Override
	public void addListener(BikePedalSmoothness.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalSmoothnessProcessor.listeners.add(listener);
		}
	}

	@Override
	public void removeListener(BikePedalSmoothness.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalSmoothnessProcessor.listeners.remove(listener);
		}
	}

	@Override
	public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData() {
		synchronized (mustLock) {
			return mustLock.deadSpotProcessor.data;
		}
	}

	@Override
	public BikeEnergy.Data getBikeEnergyData() {
		synchronized (mustLock) {
			return mustLock.energyProcessor.data;
		}
	}

	@Override
	public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData() {
		synchronized (mustLock) {
			return mustLock.magnitudeProcessor.data;
		}
	}

	@Override
	public BikePedalPowerBalance.Data getBikePedalPowerBalanceData() {
		synchronized (mustLock) {
			return mustLock.pedalProcessor.dataBalance;
		}
	}

	@Override
	public BikePedalPowerContribution.Data getBikePedalPowerContributionData() {
		synchronized (mustLock) {
			return mustLock.pedalProcessor.dataContribution;
		}
	}

	@Override
	public BikePower.Data getBikePowerData() {
		synchronized (mustLock) {
			return mustLock.powerProcessor.data;
		}
	}

	@Override
	public BikeTorque.Data getBikeTorqueData() {
		synchronized (mustLock) {
			return mustLock.torqueProcessor.data;
		}
	}

	/**
	 * The superclass handles the packet first, before the torque processor reads crank or wheel
	 * revolution data through the inherited getters. Packets that are not CPMM_Packet instances
	 * are handled only by the superclass.
	 */
	@Override
	public void processPacket(final Packet packet) {
		super.processPacket(packet);
		
		if (packet instanceof CPMM_Packet) {
			final CPMM_Packet cpmmeas = (CPMM_Packet) packet;

			TimePeriod accumTimePeriod;
			Work work;
			
			synchronized (mustLock) {
				
				// Time must come first because every later step receives this accumulated period.
				accumTimePeriod = mustLock.timeProcessor.process(cpmmeas);
				
				// Power runs before the pedal processor, which takes the work it returns.
				work = mustLock.powerProcessor.process(cpmmeas, accumTimePeriod);
			
				// Torque runs whether or not the packet has a pedal balance; its own check decides
				// whether it produces a snapshot.
				mustLock.torqueProcessor.process(cpmmeas, accumTimePeriod);
				
				mustLock.pedalProcessor.process(cpmmeas, work, accumTimePeriod);

				mustLock.pedalSmoothnessProcessor.process(cpmmeas, work, accumTimePeriod);
				
				mustLock.torqueEffectivenessProcessor.process(cpmmeas, work, accumTimePeriod);
				
				//////////////////////// CPMMS ////////////////////////
				
				if (cpmmeas instanceof CPMMS_Packet) {
					// Extended packets feed three more processors; dead-spot angles and extreme
					// magnitudes do not use the accumulated time.
					final CPMMS_Packet cpmmsMeas = (CPMMS_Packet) cpmmeas;

					mustLock.deadSpotProcessor.process(cpmmsMeas);
					
					mustLock.energyProcessor.process(cpmmsMeas, accumTimePeriod);
					
					mustLock.magnitudeProcessor.process(cpmmsMeas);
				}
			}
		}
	}
	

	/**
	 * Each remove method takes the same lock as the add methods and only affects the set for its
	 * own data type.
	 */
	@Override
	public void removeListener(BikeDeadSpotAngles.Listener listener) {
		synchronized (mustLock) {
			mustLock.deadSpotProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(BikeEnergy.Listener listener) {
		synchronized (mustLock) {
			mustLock.energyProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(BikeExtremeMagnitudes.Listener listener) {
		synchronized (mustLock) {
			mustLock.magnitudeProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(BikePedalPowerBalance.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalProcessor.listenersBalance.remove(listener);
		}
	}

	@Override
	public void removeListener(BikePedalPowerContribution.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalProcessor.listenersContribution.remove(listener);
		}
	}

	@Override
	public void removeListener(BikePower.Listener listener) {
		synchronized (mustLock) {
			mustLock.powerProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(BikeTorque.Listener listener) {
		synchronized (mustLock) {
			mustLock.torqueProcessor.listeners.remove(listener);
		}
	}

	/**
	 * Clears all nine listener sets after the superclass clears its own. Runnables already posted
	 * read their set when they run, so they deliver nothing once the set is empty.
	 */
	@Override
	protected void clearListeners() {
		super.clearListeners();
		
		synchronized (mustLock) {
			mustLock.magnitudeProcessor.listeners.clear();
			mustLock.energyProcessor.listeners.clear();
			mustLock.deadSpotProcessor.listeners.clear();
			mustLock.powerProcessor.listeners.clear();
			mustLock.torqueProcessor.listeners.clear();
			mustLock.pedalProcessor.listenersBalance.clear();
			mustLock.pedalProcessor.listenersContribution.clear();
			mustLock.pedalSmoothnessProcessor.listeners.clear();
			mustLock.torqueEffectivenessProcessor.listeners.clear();
		}
	}

	/**
	 * Auto-zero detection is only logged here; no processor state is reset.
	 */
	@Override
	protected void onAutoZeroDetected() {
		logger.i("onAutoZeroDetected");
	}
}
