package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;

/**
 * Represents the RunStride data for a run operation
 */
public interface RunStride extends Capability {

	/**
	 * Get RunStride data
	 * 
	 * @return RunStride.Data
	 */
	RunStride.Data getRunStrideData();

	/**
	 * One stride reading, carrying a single value.
	 */
	public interface Data extends Capability.Data {

        /**
         * Stride length as a Distance, so callers choose the unit.
         */
        Distance getStrideLength();
	}

	/**
	 * A Listener to process RunStride updates
	 */
	public interface Listener {

		/**
		 * Dispatched when a new run stride event is available
		 * 
		 * @param data
		 */
		void onRunStrideData(RunStride.Data data);
	}

	/**
	 * Add a listener of run stride data
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a listener of run stride data
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);
}
