/*
 * Declares a fitness-equipment measurement capability: callers fetch the current Data snapshot on
 * demand or register a Listener that is handed Data, then query it per FEMeasurementDataType with
 * hasValue and getValue.
 */
package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

public interface FEMeasurement extends Capability {
	
	public enum FEMeasurementDataType {
		ELAPSED_WORKOUT_TIME, 
		REMAINING_WORKOUT_TIME,
		
		HEARTRATE_BPM,
		LEVEL_INTENSITY,
		RESISTANCE,
		SPEED,
		CADENCE,
		MOVEMENTS,

		HORIZONTAL_DISTANCE,
		VERTICAL_DISTANCE,
		VERTICAL_DISTANCE_NEGATIVE,
		
		ENERGY,
		ENERGY_RATE,
		METS,
		
		POWER,
		TORQUE,
		
		GEAR,
		GRADE,
		ANGLE,

		FLOOR_RATE,
		FLOORS;

		/**
		 * Cached once, because each values() call returns a fresh array.
		 */
		public static final FEMeasurementDataType[] VALUES = values();
	}
	
	public interface Data {
		
		public boolean hasValue(FEMeasurementDataType type);

		/**
		 * Returns an untyped Object, so callers cast it according to the requested type.
		 */
		public Object getValue(FEMeasurementDataType type);
		
	}
	
	public interface Listener {
		
		public void onFEMeasurementData(Data data);
		
	}
	
	public FEMeasurement.Data getFEMeasurementData();

	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
}
