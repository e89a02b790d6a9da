package com.ralrevio.connector.capabilities;

/**
 * Represents the RunSmoothness data for a run operation
 */
public interface RunSmoothness extends Capability {

	/**
	 * Get RunSmoothness data
	 * 
	 * @return RunSmoothness.Data
	 */
	RunSmoothness.Data getRunSmoothnessData();

	/**
	 * One smoothness reading. It carries the RunMotion.Data it was computed from, so a listener
	 * can see the smoothness and its source motion together without also registering with
	 * RunMotion.
	 */
	public interface Data extends Capability.Data {

		/**
		 * Get the color
		 * 
		 * @return int
		 */
        int getColor();

		/**
		 * Get the smoothness
		 * 
		 * @return double
		 */
        double getSmoothness();

		/**
		 * Get the run motion data
		 * 
		 * @return RunMotion.Data
		 */
        RunMotion.Data getRunMotionData();
	}

	/**
	 * A Listener to process RunSmoothness updates
	 */
	public interface Listener {

		/**
		 * Dispatched when a new run smoothness event is available
		 * 
		 * @param data
		 */
		void onRunSmoothnessData(RunSmoothness.Data data);
	}

	/**
	 * Enable run smoothness even when no speed data is available
	 */
	void enableSmoothness();
	
	/**
	 * Enable run smoothness with the specified speed data provider
	 * 
	 * @param speedProvider
	 */
	void enableSmoothness(SpeedProvider speedProvider);

	/**
	 * Is run smoothness enabled?
	 * 
	 * @return boolean
	 */
	boolean isSmoothnessEnables();

	/**
	 * Disable run smoothness
	 */
	void disableSmoothness();

	/**
	 * Add a listener of run smoothness data
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a listener of run smoothness data
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);
}
