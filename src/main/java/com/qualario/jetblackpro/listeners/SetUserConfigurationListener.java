/*
 * User configuration request callback: success returns a JBUserConfiguration object, and failures
 * report a send error together with the sensor involved, or that no device was found.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.JBUserConfiguration;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Set user configuration listener callback
 */
@SuppressWarnings("javadoc")
public interface SetUserConfigurationListener {
    void onSuccess(JBUserConfiguration userConfig);
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    void onErrorDeviceNotFound();
}
