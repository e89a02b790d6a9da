/*
 * Address-query callback: success delivers the address as raw bytes, and failures report a send
 * error with its sensor, or no device found.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Get heart rate monitor address listener callback
 */
@SuppressWarnings("javadoc")
public interface GetHRMAddressListener {
    void onSuccess(byte[] bytesAddress);
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    void onErrorDeviceNotFound();
}
