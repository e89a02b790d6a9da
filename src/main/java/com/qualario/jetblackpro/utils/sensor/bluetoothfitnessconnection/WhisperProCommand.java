/*
 * Holder for one queued write and its pending outcome.
 */
package com.qualario.jetblackpro.utils.sensor.bluetoothfitnessconnection;

class WhisperProCommand {
    byte[] data;
    String uuidCharacteristic;
    BleRequestFinishReceiver receiver;
    long timeStamp;
}
