/*
 * Grade request callback: success echoes the grade as a float, and failures report a send error
 * with its sensor or no device, plus a start-again signal.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Set grade value listener callback
 */
@SuppressWarnings("javadoc")
public interface SetGradeListener {
    void onSuccess(float grade);

    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);

    void onErrorDeviceNotFound();

    void onStartAgain();
}
