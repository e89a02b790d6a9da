/*
 * Address-set callback: success returns the address bytes, and failures report a send error with
 * the sensor involved, or no device found.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Set heart rate monitor address listener callback
 */
@SuppressWarnings("javadoc")
public interface SetHRMAddressListener {
    void onSuccess(byte[] bytesAddress);
    void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel);
    void onErrorDeviceNotFound();
}
