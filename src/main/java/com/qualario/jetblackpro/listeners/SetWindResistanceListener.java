/*
 * Wind resistance request callback: success echoes the coefficient as a float, and failures report
 * a send error with its sensor, or no device found.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Set wind resistance listener callback
 */
@SuppressWarnings("javadoc")
public interface SetWindResistanceListener {
    void onSuccess(float windCoEfficient);
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    void onErrorDeviceNotFound();
}
