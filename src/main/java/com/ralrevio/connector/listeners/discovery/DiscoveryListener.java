/*
 * Callbacks that a discovery reports to, each naming the device by its ConnectionParams; the RSSI
 * callback also carries the measured value as an int.
 */
package com.ralrevio.connector.listeners.discovery;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Receives the devices found, lost and re-measured during a discovery.
 */
public interface DiscoveryListener {

    void onDeviceDiscovered(ConnectionParams connectionParams);

    void onDiscoveredDeviceLost(ConnectionParams connectionParams);

    void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi);

}
