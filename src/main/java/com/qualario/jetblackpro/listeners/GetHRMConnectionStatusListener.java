/*
 * Connection-status query callback: success reports a boolean connected flag, and failures report
 * a send error with its sensor, or no device found.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Get heart rate monitor connection status listener callback
 */
@SuppressWarnings("javadoc")
public interface GetHRMConnectionStatusListener {
    void onSuccess(boolean isConnected);
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    void onErrorDeviceNotFound();
}
