package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents the RunStepRate data for a run operation
 */
public interface RunStepRate extends Capability {

    /**
     * Get RunStepRate data
     *
     * @return RunStepRate.Data
     */
    RunStepRate.Data getRunStepRateData();

    /**
     * Reset RunStepRate data
     */
    void resetRunStepRateData();

	/**
	 * One step rate reading, giving the current and average rate and the steps accumulated over
	 * the accumulation period.
	 */
	public interface Data extends Capability.Data {

        /**
         * Rate of steps at the time of this reading.
         */
        Rate getStepRate();
        /**
         * Average step rate.
         */
        Rate getAvgStepRate();

        /**
         * Accumulated steps are a double here, while RunSteps.Data gives its accumulated steps as
         * a long.
         */
        double getAccumulatedSteps();
        /**
         * The period over which the accumulated steps were counted.
         */
        TimePeriod getAccumulationPeriod();
	}

	/**
	 * A Listener to process RunStepRate updates
	 */
	public interface Listener {

		/**
		 * Dispatched when a new run step rate event is available
		 * 
		 * @param data
		 */
		void onRunStepRateData(RunStepRate.Data data);

		/**
		 * Dispatched when a reset of run step rate data has been completed
		 * successfully
		 */
		void onRunStepRateDataReset();
	}

	/**
	 * Add a listener of run step rate data
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a listener of run step rate data
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);
}
