package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents the RunDistance data for a run operation
 */
public interface RunDistance extends Capability {

	/**
	 * Get RunDistance data
	 * 
	 * @return RunDistance.Data
	 */
	RunDistance.Data getRunDistanceData();

	/**
	 * Reset RunDistance data
	 */
	void resetRunDistanceData();

	/**
	 * One reading of distance run. The distance is paired with the period it was gathered over, so
	 * that both can be read from the same sample and stay consistent.
	 */
	public interface Data extends Capability.Data {

		/**
		 * Get the accumulated run distance
		 * 
		 * @return Distance
		 */
        Distance getAccumulatedDistance();

		/**
		 * Get the accumulated run distance period
		 * 
		 * @return TimePeriod
		 */
        TimePeriod getAccumulationPeriod();
	}

	/**
	 * A Listener to process RunDistance updates
	 */
	public interface Listener {

		/**
		 * Dispatched when a new run distance event is available
		 * 
		 * @param data
		 */
		void onRunDistanceData(Data data);

		/**
		 * Dispatched when a reset of run distance data has been completed
		 * successfully
		 */
		void onRunDistanceDataReset();
	}

	/**
	 * Add a listener of run distance data
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a listener of run distance data
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);
}
