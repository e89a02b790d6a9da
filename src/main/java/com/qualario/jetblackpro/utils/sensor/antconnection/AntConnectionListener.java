/*
 * Callbacks a connection uses to report its progress: connecting, connected or a typed error,
 * disconnecting and disconnected, plus each change to a sensor's readings.
 */
package com.qualario.jetblackpro.utils.sensor.antconnection;

import com.qualario.jetblackpro.utils.sensor.connector.SensorConnectionError;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

public interface AntConnectionListener {
    void onAntDataChanged(SensorModel sensor);

    void onConnecting(SensorModel sensor);

    void onConnected(SensorModel sensor);

    void onConnectError(SensorModel sensor, SensorConnectionError error);

    void onDisconnecting(SensorModel sensor);

    void onDisconnected(SensorModel sensor);
}
