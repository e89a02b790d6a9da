/*
 * Resistance request callback: success echoes a level, and failures cover send errors, no device
 * and an out-of-range level. The resistance views here answer onStartAgain by resending after 5 s.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Set resistance level listener callback
 */
@SuppressWarnings("javadoc")
public interface SetBasicResistanceListener {
    void onSuccess(int resistanceLevel);
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    void onErrorDeviceNotFound();
    void onErrorResistanceOutOfRange();
    void onStartAgain();
}
