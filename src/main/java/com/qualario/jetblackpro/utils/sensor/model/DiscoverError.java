/*
 * Lists the reasons a sensor search can stop; OTHER_FAILURE covers any failure the other three do
 * not name.
 */
package com.qualario.jetblackpro.utils.sensor.model;

/**
 * Why a sensor search stopped. Sent in a Bundle under the key "error", so it stays Serializable.
 */
public enum DiscoverError {
    CHANNEL_NOT_AVAILABLE,
    ADAPTER_NOT_DETECTED,
    DEPENDENCY_NOT_INSTALLED,
    OTHER_FAILURE
}
