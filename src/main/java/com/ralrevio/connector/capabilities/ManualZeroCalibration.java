package com.ralrevio.connector.capabilities;

/**
 * Starts a manual zero calibration on a strain-gauge sensor and returns its readings.
 */
public interface ManualZeroCalibration extends Capability {

	/***********************************************************
	 * The Result of the Last Manual Zero Calibration Operation
	 ***********************************************************/

	public interface ManualZeroCalibrationResult {
		/**
		 * @return the current torque offset reading.
		 */
		public int getTorqueOffset();
		
		/**
		 * @return the current number of ticks on the sensor.
		 */
		public int getStrainTicks();
		/**
		 * @return the current temperature of the strain gague in degrees Celsius.
		 */
		public int getTemperatureDegC();
	}
	
	public interface Listener {
		
		/**
		 * The result flag and the readings are delivered together in one callback.
		 */
		public void onManualZeroCalibrationResult(boolean result, ManualZeroCalibrationResult mzc);
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

    public ManualZeroCalibrationResult getManualZeroCalibrationResult();
	
	/**
	 * Returns whether the command could be sent; the outcome arrives through
	 * onManualZeroCalibrationResult.
	 */
	public boolean sendStartManualZeroCalibration();
}
