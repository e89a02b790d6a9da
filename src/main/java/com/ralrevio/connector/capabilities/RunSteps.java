package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents the RunSteps data for a run operation
 */
public interface RunSteps extends Capability {

	/**
	 * Get RunSteps data
	 * 
	 * @return RunSteps.Data
	 */
	RunSteps.Data getRunStepsData();

	/**
	 * Reset RunSteps data
	 */
	void resetRunStepsData();

	/**
	 * One reading of accumulated steps, as a whole count, with the period they were counted over.
	 */
	public interface Data extends Capability.Data {

		/**
		 * Get the accumulated run steps
		 * 
		 * @return long
		 */
        long getAccumulatedSteps();

		/**
		 * Get the accumulated run steps period
		 * 
		 * @return TimePeriod
		 */
        TimePeriod getAccumulationPeriod();
	}

	/**
	 * A Listener to process RunSteps updates
	 */
	public interface Listener {

		/**
		 * Dispatched when a new run steps event is available
		 * 
		 * @param data
		 */
		void onRunStepsData(RunSteps.Data data);

		/**
		 * Dispatched when a reset of run steps data has been completed
		 * successfully
		 */
		void onRunStepsDataReset();
	}

	/**
	 * Add a listener of run steps data
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a listener of run steps data
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);
}
