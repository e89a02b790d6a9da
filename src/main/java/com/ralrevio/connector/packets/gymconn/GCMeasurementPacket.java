/*
 * Decodes a fitness equipment measurement packet whose flag bytes announce which fields follow,
 * and merges successive packets so callers see the latest known value of each field. The Decoder
 * constructor reads one mandatory flag byte, up to four extension flag bytes, then each announced
 * field in a fixed order. It stores the scaled values in an EnumMap keyed by
 * FEMeasurementDataType. The merging constructor layers a current packet over a previous one, so a
 * field missing from the newest packet keeps its older value.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.EnergyConverter;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.packets.Packet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class GCMeasurementPacket extends Packet implements FEMeasurement.Data {
	
	private final static int GC_FLAGS_1_BIT = 0x01;
	private final static int GC_FLAGS_2_BIT = 0x02;
	private final static int GC_FLAGS_3_BIT = 0x04;
	private final static int GC_FLAGS_4_BIT = 0x08;
	private final static int GC_FLAGS_FIRST_PKT_BIT = 0x10;
	private final static int GC_FLAGS_LAST_PKT_BIT = 0x20;

	private final boolean packetStart; // First message received when workout starts
	private final boolean packetEnd; // Last message received when workout ends
	
	/**
	 * Holds only fields that were present on the wire or carried forward by merging; an absent key
	 * means no value has been seen.
	 */
	private final Map<FEMeasurementDataType, Object> mValues;
	
	/**
	 * Merge the current packet data with the previous packet data
	 * 
	 * @param previous Previous GCMeasurementPacket or null
	 * @param current Current GCMeasurementPacket
	 */
	public GCMeasurementPacket(GCMeasurementPacket previous, GCMeasurementPacket current) {
		super(Packet.Type.GCMeasurementPacket);

		final Map<FEMeasurement.FEMeasurementDataType, Object> map = new EnumMap<FEMeasurementDataType, Object>(FEMeasurementDataType.class);
		
		// With a null previous, the result holds just the current packet's values, so the first
		// packet of a stream can be merged against null.
		if (previous != null)
			map.putAll(previous.mValues);
		
		// Copied second so the current packet wins on shared keys. If previous has SPEED and
		// HEARTRATE_BPM 120 and current has only a new SPEED, the merged packet keeps heart rate
		// 120 and takes the new speed.
		map.putAll(current.mValues);
		
		this.mValues = Collections.unmodifiableMap(map);
		// Start and end markers come only from the current packet; they describe that packet, not
		// the merged history.
		this.packetStart = current.isPacketStart();
		this.packetEnd = current.isPacketEnd();
	}

	/** 
	 * Decodes the raw GCMeasurementPacket - this will need to be merged with the previous packet
	 * values to come up with a full list of FE Measurement values 
	 */
	public GCMeasurementPacket(Decoder decoder) {
		super(Packet.Type.GCMeasurementPacket);

		final Map<FEMeasurementDataType, Object> map = new EnumMap<FEMeasurementDataType, Object>(FEMeasurementDataType.class);
		
		// At least one byte .. possibly more
		final byte[] flagBytes = new byte[5];
		
		flagBytes[0] = (byte) decoder.uint8();
		// Bits 0x10 and 0x20 of the first byte mark the first and last packet of a workout; they
		// are read whatever the extension bits say.
		packetStart = (flagBytes[0] & GC_FLAGS_FIRST_PKT_BIT) == GC_FLAGS_FIRST_PKT_BIT;
		packetEnd = (flagBytes[0] & GC_FLAGS_LAST_PKT_BIT) == GC_FLAGS_LAST_PKT_BIT;

		// Each of the low four bits of the first byte announces one more flag byte, read in order.
		// An extension byte is consumed only when its bit is set, which keeps the Decoder aligned
		// with the fields that follow.
		if ((flagBytes[0] & GC_FLAGS_1_BIT) > 0)
			flagBytes[1] = (byte) decoder.uint8();
		
		if ((flagBytes[0] & GC_FLAGS_2_BIT) > 0)
			flagBytes[2] = (byte) decoder.uint8();

		if ((flagBytes[0] & GC_FLAGS_3_BIT) > 0)
			flagBytes[3] = (byte) decoder.uint8();

		if ((flagBytes[0] & GC_FLAGS_4_BIT) > 0)
			flagBytes[4] = (byte) decoder.uint8();
		
		final boolean[] flags = Decoder.flags(flagBytes);
		
		final boolean hasElapsedWorkoutTime 			= flags[6];
		final boolean hasRemainingWorkoutTime 			= flags[7];
		final boolean hasHeartrate 						= flags[8];
		final boolean hasLevelIntensity 				= flags[9];
		final boolean hasResistance 					= flags[10];
		final boolean hasSpeed 							= flags[11];
		final boolean hasCadence 						= flags[12];
		final boolean hasMovements 						= flags[13];
		final boolean hasHorizontalDistance 			= flags[14];
		final boolean hasVerticalDistance 				= flags[15];
		final boolean hasVerticalDistanceNegative 		= flags[16];
		final boolean hasEnergy 						= flags[17];
		final boolean hasEnergyRate 					= flags[18];
		final boolean hasMets 							= flags[19];
		final boolean hasPower 							= flags[20];
		final boolean hasTorque 						= flags[21];
		final boolean hasGear 							= flags[22];
		final boolean hasGrade 							= flags[23];
		final boolean hasAngle 							= flags[24];
		final boolean hasFloorRate 						= flags[25];
		final boolean hasFloors 						= flags[26];
		
		// Fields are read strictly in this order because each read advances the Decoder;
		// reordering these blocks would shift every later field onto the wrong bytes.
		if (hasElapsedWorkoutTime) {
			final TimePeriod elapsedWorkoutTime = TimePeriod.fromSeconds(decoder.uint16());
			map.put(FEMeasurementDataType.ELAPSED_WORKOUT_TIME, elapsedWorkoutTime);
		}
		
		if (hasRemainingWorkoutTime) {
			final TimePeriod remainingWorkoutTime = TimePeriod.fromSeconds(decoder.uint16());
			map.put(FEMeasurementDataType.REMAINING_WORKOUT_TIME, remainingWorkoutTime);
		}
		
		if (hasHeartrate) {
			int heartrate = decoder.uint8();
			map.put(FEMeasurementDataType.HEARTRATE_BPM, heartrate);
		}
		
		if (hasLevelIntensity) {
			int level = decoder.uint8();
			map.put(FEMeasurementDataType.LEVEL_INTENSITY, level);
		}
		
		if (hasResistance) {
			// Scaled by 0.1, so a raw 25 is stored as the Double 2.5.
			map.put(FEMeasurementDataType.RESISTANCE, decoder.uint16() / 10.0); // 0.1f
		}
		
		if (hasSpeed) {
			// Raw units are 0.01 km/h, so a raw 1234 becomes 12.34 km/h.
			Speed speed = Speed.fromKilometersPerHour(decoder.uint16() / 100.0); // 0.01f
			map.put(FEMeasurementDataType.SPEED, speed);
		}
		
		if (hasCadence) {
			Rate cadence = Rate.fromEventsPerMinute(decoder.uint16() / 10.0); // 0.1f
			map.put(FEMeasurementDataType.CADENCE, cadence);
		}
		
		if (hasMovements) {
			map.put(FEMeasurementDataType.MOVEMENTS, decoder.uint16());
		}
		
		if (hasHorizontalDistance) {
			// Three bytes of whole meters, unlike the vertical distances, which use two bytes in
			// 0.1 m units.
			Distance horizontalDistance = Distance.fromMeters(decoder.uint24());
			map.put(FEMeasurementDataType.HORIZONTAL_DISTANCE, horizontalDistance);
		}
		
		if (hasVerticalDistance) {
			Distance verticalDistance = Distance.fromMeters(decoder.uint16() / 10.0); // 0.1f
			map.put(FEMeasurementDataType.VERTICAL_DISTANCE, verticalDistance);
		}
		
		if (hasVerticalDistanceNegative) {
			Distance verticalDistanceNegative = Distance.fromMeters(decoder.uint16() / 10.0); // 0.1f
			map.put(FEMeasurementDataType.VERTICAL_DISTANCE_NEGATIVE, verticalDistanceNegative);
		}
		
		if (hasEnergy) {
			int caloriesValue = decoder.uint16();
			double joules = EnergyConverter.Cal_to_metabolicJoules(caloriesValue);
			Energy energy = Energy.fromJoules(joules);
			map.put(FEMeasurementDataType.ENERGY, energy);
		}
		
		if (hasEnergyRate) {
			map.put(FEMeasurementDataType.ENERGY_RATE, Rate.fromEventsPerHour(decoder.uint16()));
		}
		
		if (hasMets) {
			map.put(FEMeasurementDataType.METS, decoder.uint8() / 10.0); // 0.1f
		}
		
		if (hasPower) {
			map.put(FEMeasurementDataType.POWER, Power.fromWatts(decoder.uint16()));
		}
		
		if (hasTorque) {
			map.put(FEMeasurementDataType.TORQUE, Torque.fromNewtonMeters(decoder.uint16() / 10.0)); // 0.1f

		}
		
		if (hasGear) {
			map.put(FEMeasurementDataType.GEAR, decoder.uint8());
		}
		
		if (hasGrade) {
			map.put(FEMeasurementDataType.GRADE, Angle.fromPercent(decoder.uint16() / 10.0)); // 0.1f
		}
		
		if (hasAngle) {
			map.put(FEMeasurementDataType.ANGLE, Angle.fromDegrees(decoder.uint16() / 100.0)); // 0.01f
		}

		// TODO Confirm event or time?
		if (hasFloorRate) {
			map.put(FEMeasurementDataType.FLOOR_RATE, Rate.fromEventsPerMinute(decoder.uint16() / 100.0)); // 0.01f
		}

		// TODO Confirm event or distance
		if (hasFloors) {
			map.put(FEMeasurementDataType.FLOORS, decoder.uint16() / 100.0); // 0.01f
		}
		
		this.mValues = Collections.unmodifiableMap(map);
	}

	@Override
	public Object getValue(FEMeasurementDataType measurementType) {
		return mValues.get(measurementType);
	}

	@Override
	public boolean hasValue(FEMeasurementDataType measurementType) {
		// An absent key returns null from the map, so this is false for any field neither decoded
		// nor carried over by a merge.
		return getValue(measurementType) != null;
	}

	/** @return true if this is the first packet of a workout */
	public boolean isPacketStart() {
		return packetStart;
	}

	/** @return true if this is the last packet of a workout */
	public boolean isPacketEnd() {
		return packetEnd;
	}

	@Override
	public String toString() {
		return "GCMeasurementPacket []";
	}

}
