/*
 * Runs an automatic calibration: a start method returns a Result at once, and listeners are then
 * told of the start, of progress with the reference, current and calibrated speeds, and of the end
 * with its Result. Reset and reading the stored calibration work the same way, reporting to
 * onResetCalibration and onGetCalibration.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.connector.conn.characteristics.CalibrationDataRun;

/**
 * Calibrates a running sensor's speed against a reference speed (GPS by default).
 */
public interface RunCalibration extends Capability {

    /**
     * The same values answer the start and send calls and close a calibration through
     * onCalibrationStopped.
     */
    public enum Result {
        SUCCESS,
        BUSY,
        CONNECTION_ERROR,
        DEVICE_ERROR,
        TIMEOUT,
        USER_CANCELLED;
    }

    public interface Listener {

        public void onCalibrationSent(ActivityControl.CalibrationData calibrationData);

        public void onCalibrationProgress(int progress, Speed referenceSpeed, Speed currentSpeed, Speed calibratedSpeed);

        public void onResetCalibration(boolean success);

        public void onCalibrationStarted();

        public void onGetCalibration(boolean success, CalibrationDataRun calibrationData);

        public void onCalibrationStopped(Result result);

    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * @return the result of the last finished calibration, or null.
     */
    public Result getLastCalibrationResult();

    /**
     * @return 0-100 while calibrating, else -1.
     */
    public int getProgress();

    public boolean isCalibrating();

    /**
     * Starts with the phone's GPS as the reference speed.
     */
    public Result startAutoCalibration();

    /**
     * The SpeedProvider takes the place of GPS as the source of the reference speed.
     */
    public Result startAutoCalibration(SpeedProvider speedProvider);

    public void stopAutoCalibration();

    public Speed getLastReferenceSpeed();

    public Speed getLastCurrentSpeed();

    public Speed getLastCalibratedSpeed();

    public Result sendResetCalibration();

    public Result sendGetCalibration();

}
