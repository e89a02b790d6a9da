package com.qualario.jetblackpro.utils.sensor.connector;

/**
 * Reasons a sensor connection attempt can fail, passed to connection listeners.
 */
public enum SensorConnectionError {
    /**
     * A particular required software dependency was not installed or too old
     */
    DEPENDENCY_NOT_INSTALLED,
    /**
     * User canceled the connection process
     */
    USER_CANCELLED,
    /**
     * Some other failure
     */
    OTHER_FAILURE
}
