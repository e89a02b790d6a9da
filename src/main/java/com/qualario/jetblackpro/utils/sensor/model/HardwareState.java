/*
 * Has three states, so a radio that is missing (NOT_SUPPORTED) can be told apart from one that is
 * switched off.
 */
package com.qualario.jetblackpro.utils.sensor.model;

/**
 * State of a radio (ANT or BLE) as the sensor screens see it.
 */
public enum HardwareState {
    ENABLE,
    DISABLE,
    NOT_SUPPORTED
}
