/*
 * Target power request callback: success echoes an int power value, and failures give a send error
 * with its sensor or no device, plus a start-again signal.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Set target power value callback
 */
public interface SetTargetPowerListener {
    void onSuccess(int targetPower);
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    void onErrorDeviceNotFound();
    void onStartAgain();
}
