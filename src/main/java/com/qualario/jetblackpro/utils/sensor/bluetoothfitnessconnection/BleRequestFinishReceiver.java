/*
 * Completion callback for a BLE request: response bytes on success, otherwise failure.
 */
package com.qualario.jetblackpro.utils.sensor.bluetoothfitnessconnection;

public interface BleRequestFinishReceiver {
    void onSuccess(byte[] response);
    void onError();
}
