package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;

/**
 * SensorConnection interface to a sensor device
 */
public interface SensorConnection {

    /**
     * Used to observe the events of a SensorConnection.
     *
     */
    public interface Observer {

        /**
         * Called when this SensorConnection requires being disconnected
         *
         * @param sensorConnection SensorConnection
         */
        public void onDeviceDisconnectRequested(SensorConnection sensorConnection);

        /**
         * Called when the device of this SensorConnection requires a firmware update
         *
         * @param sensorConnection SensorConnection device
         * @param firmwareRevisionString firmware revision
         * @param softwareRevisionString software revision
         */
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String firmwareRevisionString, String softwareRevisionString);

        /**
         * Called when this SensorConnection's state changes
         *
         * @param sensorConnection SensorConnection device
         * @param newSensorConnectionState Connection state
         */
        public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState newSensorConnectionState);

        /**
         * Start looking for a device on the requested network types
         *
         * @param discoveryListener DiscoveryListener
         * @return DiscoveryResult
         */
        public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener, HardwareConnectorTypes.NetworkType ... requestedNetworkTypes);

        /**
         * Stop looking for a device
         *
         * @param discoveryListener DiscoveryListener
         */
        public void stopDiscovery(DiscoveryListener discoveryListener);
    }

    /**
     * Registers a Listener for receiving callbacks
     *
     * @param listener SensorConnection.Listener
     */
    public void addListener(Listener listener);

    /**
     * Disconnects this SensorConnection
     */
    public void disconnect();

    /**
     * Returns the ConnectionParams this SensorConnection connects to
     *
     * @return ConnectionParams
     */
    ConnectionParams getConnectionParams();

    /**
     * Returns the state of this SensorConnection
     *
     * @return SensorConnectionState
     */
    public HardwareConnectorEnums.SensorConnectionState getConnectionState();

    /**
     * Returns the application Context
     *
     * @return Context
     */
    public Context getContext();

    /**
     * Returns a Collection of CapabilityType which represents the CapabilityTypes this SensorConnection
     * is currently capable of sourcing.
     *
     * @return Collection of CapabilityType
     */
    public Collection<Capability.CapabilityType> getCurrentCapabilities();

    /**
     * Return a Capability instance for the specified CapabilityType
     *
     * @param capabilityType CapabilityType
     * @return Capability
     */
    public Capability getCurrentCapability(Capability.CapabilityType capabilityType);

    /**
     * Returns the device which is being connected to
     * @return BaseDevice
     */
    public BaseDevice getDevice();

    /**
     * Returns the name of the device that this SensorConnection represents
     *
     * @return String name
     */
    public String getDeviceName();

    /**
     * Returns a Collection of CapabilityType which represents the CapabilityTypes this SensorConnection
     * should be capable of sourcing.
     *
     * @return Collection of CapabilityType
     */
    public Collection<Capability.CapabilityType> getExpectedCapabilities();

    /**
     * Returns the id of the device that this SensorConnection represents
     *
     * @return String id
     */
    public String getId();

    /**
     * Returns the NetworkType this devices uses
     *
     * @return NetworkType
     */
    public HardwareConnectorTypes.NetworkType getNetworkType();

    /**
     * Returns the relavant ProductType
     *
     * @return ProductType
     */
    public ProductType getProductType();

    /**
     * Returns the current rssi of this SensorConnection
     *
     * @return int rssi
     */
    public int getRssi();

    /**
     * Returns true if this SensorConnection is connected
     *
     * @return boolean true = connected
     */
    public boolean isConnected();

    /**
     * Remove a SensorConnection.Listener previously registered via addListener
     *
     * @param listener SensorConnection.Listener
     */
    public void removeListener(Listener listener);

    /********************************************************************************************
     *
     * SensorConnection.Listener
     *
     *******************************************************************************************/

    /**
     * Listener used to monitor the state of a connection
     *
     */
    public interface Listener {

        /**
         * Called when a new Capability is detected which means when this SensorConnection
         * should have access to a new Capability.
         *
         * @param sensorConnection SensorConnection
         * @param capabilityType CapabilityType
         */
        public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType);

        /**
         * Called when the device of this SensorConnection reports an error.
         *
         * @param sensorConnection SensorConnection
         * @param sensorConnectionError Reason
         */
        public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError sensorConnectionError);

        /**
         * Called when SensorConnection.connectionState changes.
         *
         * @param sensorConnection SensorConnection
         * @param sensorConnectionState SensorConnectionState
         */
        public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState);
    }

}
