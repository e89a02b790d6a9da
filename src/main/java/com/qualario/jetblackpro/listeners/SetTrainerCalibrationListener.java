/*
 * Calibration callback: beyond the common success, send-error, no-device and start-again ends, it
 * reports in-progress speed conditions, a final success (mode) or failure (error code) each with
 * present speed and power, raw state bytes, and target-versus-present speed.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Set trainer calibration listener callback
 */
@SuppressWarnings("javadoc")
public interface SetTrainerCalibrationListener {
    void onSuccess();
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    void onErrorDeviceNotFound();
    void onStartAgain();
    void onCalibrationInProgress(FEControl.JBSpeedCondition speedCondition, double speed);
    void onCalibrationSuccess(int mode, float presentSpeed, int power);
    void onCalibrationFailed(int errorCode, float presentSpeed, int power);
    void onStateCalibrationChange(byte[] persistedSizedby4);
    void onResponseTargetSpeed(float targetSpeed, float presentSpeed);
}
