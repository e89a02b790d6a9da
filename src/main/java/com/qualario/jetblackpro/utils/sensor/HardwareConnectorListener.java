/*
 * Callback contract for BLE sensor events, in three groups: discovery of SensorModel devices
 * (found, RSSI change, lost, or an error from a SensorConnector), connection changes of a sensor
 * (state, new capability, new data), and the overall connector state for each network type.
 */
package com.qualario.jetblackpro.utils.sensor;

import com.qualario.jetblackpro.utils.sensor.connector.SensorConnector;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;

public interface HardwareConnectorListener {

    void onDeviceDiscovered(SensorModel device);
    void onDiscoveredDeviceRssiChanged(SensorModel device);
    void onDiscoveredDeviceLost(SensorModel device);
    void onDiscoveredError(SensorConnector sensorConnector, DiscoverError errorCodes);

    void onSensorConnectionStateChanged(SensorModel badge);
    void onSensorConnectionNewCapabilityDetected(SensorModel model);
    void onSensorConnectionDataChanged(SensorModel model);

    void onConnectorStateChanged(HardwareConnectorTypes.NetworkType network, HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState);
}
