/*
 * Stop-scan outcome callback with three ends: success, a send error together with the sensor
 * involved, or no device found.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Listener to handle event stopScanHRM
 */
@SuppressWarnings("javadoc")
public interface StopScanHRMListener {
    void onSuccess();
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    void onErrorDeviceNotFound();
}
