/*
 * Only two radios exist here; WahooSensorModel maps every network type other than the two ANT ones
 * to BLE.
 */
package com.qualario.jetblackpro.utils.sensor.model;

/**
 * Radio a sensor is reached through.
 */
public enum ProtocolType {
    ANT,
    BLE
}
