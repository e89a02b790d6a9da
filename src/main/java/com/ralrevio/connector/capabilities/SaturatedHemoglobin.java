package com.ralrevio.connector.capabilities;

/**
 * Represents the SaturatedHemoglobin data for a sensor
 */
public interface SaturatedHemoglobin extends Capability {

	/**
	 * Get SaturatedHemoglobin data
	 * 
	 * @return SaturatedHemoglobin.Data
	 */
	SaturatedHemoglobin.Data getSaturatedHemoglobinData();

	/**
	 * One reading of saturated hemoglobin. The percent is paired with the optical measurement
	 * state it was taken in.
	 */
	public interface Data extends Capability.Data {

		/**
		 * Get the saturated hemoglobin %
		 * 
		 * @return double
		 */
        double getSaturatedHemoglobinPercent();

		/**
		 * Get the optical measurement state
		 * 
		 * @return OpticalMeasurementState
		 */
        OpticalMeasurementState getOpticalMeasurementState();
	}

	/**
	 * A Listener to process SaturatedHemoglobin updates
	 */
	public interface Listener {

		/**
		 * Dispatched when a new saturated hemoglobin event is available
		 * 
		 * @param data
		 */
		void onSaturatedHemoglobinData(SaturatedHemoglobin.Data data);
	}

	/**
	 * Add a listener of saturated hemoglobin data
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a listener of saturated hemoglobin data
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);
}
