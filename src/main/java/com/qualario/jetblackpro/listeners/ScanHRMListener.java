package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Listener for scanning the heart rate monitor from the smart trainer
 */
@SuppressWarnings("javadoc")
public interface ScanHRMListener {
    void onSuccess();
    /**
     * The sensor model is passed so the error message can name the device and its protocol.
     */
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    /**
     * Reported instead of onError when no fitness equipment is connected to scan from.
     */
    void onErrorDeviceNotFound();
}
