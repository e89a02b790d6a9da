package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Temperature;

/**
 * Represents the temperature data for a sensor
 */
public interface TemperatureCapability extends Capability {

	/**
	 * Get temperature data
	 * 
	 * @return TemperatureCapability.Data
	 */
	TemperatureCapability.Data getTemperatureData();

	/**
	 * One temperature sample paired with its timestamp.
	 */
	interface Data extends Capability.Data {

        /**
         * The measured temperature.
         */
        Temperature getTemperature();
        /**
         * Timestamp of the sample, in nanoseconds.
         */
        long getTimeNs();
	}

	/**
	 * A Listener to process temperature updates
	 */
	public interface Listener {

		/**
		 * Dispatched when new temperature data is available
		 * 
		 * @param temperatureData
		 */
		void onTemperatureData(TemperatureCapability.Data temperatureData);
	}

	/**
	 * Add a temperature listener
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a temperature listener
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);

}
