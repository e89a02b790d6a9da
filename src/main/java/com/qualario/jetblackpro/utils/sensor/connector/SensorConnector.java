/*
 * Common contract for the ANT and BLE connectors. start and destroy are lifecycle hooks,
 * enableDiscovery and disableDiscovery start and stop a search, connectSensor and disconnectSensor
 * act on found sensors, and getDiscoveredSensors lists the results.
 */
package com.qualario.jetblackpro.utils.sensor.connector;

import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.List;

public abstract class SensorConnector {
    public abstract void start();
    public abstract void destroy();

    public abstract void enableDiscovery();
    public abstract void disableDiscovery();

    public abstract SensorConnection.Listener connectSensor(SensorModel sensor);
    public abstract void disconnectSensor(SensorModel sensor);

    public abstract List<SensorModel> getDiscoveredSensors();
}
