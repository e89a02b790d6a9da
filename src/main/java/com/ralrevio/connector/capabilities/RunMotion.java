package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents the RunMotion data for a run operation
 */
public interface RunMotion extends Capability {

	/**
	 * Get RunMotion data
	 * 
	 * @return RunMotion.Data
	 */
	RunMotion.Data getRunMotionData();

	/**
	 * Reset RunMotion data
	 */
	void resetRunMotionData();

	/**
	 * One reading of run motion. The step rate, oscillation and contact time are given in the
	 * common datatypes, so callers pick their own units. The three power values are plain doubles
	 * and carry no unit in their type.
	 */
	public interface Data extends Capability.Data {

		/**
		 * Get the motion device time.
		 * 
		 * @return TimeInstant
		 */
        TimeInstant getMotionDeviceTime();

		/**
		 * Get the motion count.
		 * 
		 * @return long
		 */
        long getMotionCount();

		/**
		 * Get the step rate.
		 * 
		 * @return Rate
		 */
        Rate getStepRate();

		/**
		 * Get the average vertical oscillation
		 * 
		 * @return Distance
		 */
        Distance getAvgVerticalOscillation();

		/**
		 * Get the average ground contact time
		 * 
		 * @return TimePeriod
		 */
        TimePeriod getAvgGroundContactTime();

		/**
		 * Get the motion power x
		 * 
		 * @return double
		 */
        double getMotionPowerX();

		/**
		 * Get the motion power y
		 * 
		 * @return double
		 */
        double getMotionPowerY();

		/**
		 * Get the motion power z
		 * 
		 * @return double
		 */
        double getMotionPowerZ();
	}

	/**
	 * A Listener to process RunMotion updates
	 */
	public interface Listener {

		/**
		 * Dispatched when a new run motion event is available
		 * 
		 * @param data
		 */
		void onRunMotionData(RunMotion.Data data);

		/**
		 * Dispatched when a reset of run motion data has been completed
		 * successfully
		 */
		void onRunMotionDataReset();
	}

	/**
	 * Add a listener of run motion data
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a listener of run motion data
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);
}
