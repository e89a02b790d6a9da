/*
 * Validity of an optical reading: valid, rejected because ambient light is too high, or otherwise
 * invalid.
 */
package com.ralrevio.connector.capabilities;

public enum OpticalMeasurementState {
    VALID,
    AMBIENT_LIGHT_TOO_HIGH,
    INVALID
}
