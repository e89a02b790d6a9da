/*
 * Adapts a HardwareConnector to the SensorConnector contract and relays its events to a single
 * HardwareConnectorListener. start() must run before discovery or connection calls do anything,
 * because each of them checks hardwareConnector for null; destroy() shuts the connector down and
 * drops the context and listener. Discovery callbacks wrap ConnectionParams in WahooSensorModel
 * objects, remove duplicates via discoveredSensors, and report only entries that are new or
 * removed. connectSensor() attaches a per-sensor listener that copies connection states into the
 * model and starts a capability-specific data calculation for each new capability. On a BTLE
 * connect it also opens a BleRawConnection, and calculations report back through
 * onWahooDataChanged.
 */
package com.qualario.jetblackpro.utils.sensor.connector;

import android.content.Context;

import com.qualario.jetblackpro.utils.sensor.HardwareConnectorListener;
import com.qualario.jetblackpro.utils.sensor.bluetoothfitnessconnection.BleRawConnection;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.qualario.jetblackpro.utils.sensor.wahoodatacalculation.BatteryDataCalculation;
import com.qualario.jetblackpro.utils.sensor.wahoodatacalculation.BatteryPercentageDataCalculation;
import com.qualario.jetblackpro.utils.sensor.wahoodatacalculation.CadenceDataCalculation;
import com.qualario.jetblackpro.utils.sensor.wahoodatacalculation.DeviceInfoDataCalculation;
import com.qualario.jetblackpro.utils.sensor.wahoodatacalculation.HeartRateDataCalculation;
import com.qualario.jetblackpro.utils.sensor.wahoodatacalculation.PowerDataCalculation;
import com.qualario.jetblackpro.utils.sensor.wahoodatacalculation.SpeedDataCalculation;
import com.qualario.jetblackpro.utils.sensor.wahoodatacalculation.WahooDataCalculation;
import com.qualario.jetblackpro.utils.sensor.wahoodatacalculation.WahooDataListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WahooConnector extends SensorConnector implements WahooDataListener {

    private HardwareConnector hardwareConnector;
    private Context ctx;
    private HardwareConnectorListener serviceListener;
    /**
     * Sensors reported during the current discovery pass; enableDiscovery swaps in a new list, so
     * entries from earlier passes are forgotten, and getDiscoveredSensors hands out copies.
     */
    private List<WahooSensorModel> discoveredSensors = new ArrayList<>();

    /**
     * The HardwareConnector is not built here; start() creates it.
     */
    public WahooConnector(Context ctx, HardwareConnectorListener serviceListener) {
        this.ctx = ctx;
        this.serviceListener = serviceListener;
    }

    static {
        // Static initializer: runs once when the class is first loaded, before any instance
        // exists.
        Logger.setLogLevel(2);
    }

    /**
     * Callback for the WahooDataCalculation objects created in onNewCapabilityDetected, which
     * receive this connector as their listener; forwards the updated model unless destroy() has
     * cleared the service listener.
     */
    @Override
    public void onWahooDataChanged(SensorModel sensor) {
        if (serviceListener != null)
            serviceListener.onSensorConnectionDataChanged(sensor);
    }

    /**
     * Passes adapter-level state changes, per network type, to the service listener; firmware
     * update notices are ignored.
     */
    private final HardwareConnector.Listener hardwareConnectorListener = new HardwareConnector.Listener() {
        @Override
        public void onHardwareConnectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState) {
            if (serviceListener != null)
                serviceListener.onConnectorStateChanged(networkType, hardwareConnectorState);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String s, String s1) {
        }
    };

    /**
     * The same instance is passed to startDiscovery and stopDiscovery, so it is kept in a final
     * field; getDiscoveryListener exposes it.
     */
    private final DiscoveryListener discoveryListener = new DiscoveryListener() {

        @Override
        public void onDeviceDiscovered(ConnectionParams connectionParams) {
            // Null comes back for null params, unaccepted sensor types and duplicates, so the
            // service listener hears about each sensor once per discovery pass.
            WahooSensorModel sensor = addToDiscoveredSensors(connectionParams);
            if (sensor != null && serviceListener != null) {
                serviceListener.onDeviceDiscovered(sensor);
            }
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int i) {
        }

        @Override
        public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
            WahooSensorModel sensor = removeFromDiscoveredSensors(connectionParams);
            if (sensor != null && serviceListener != null) {
                serviceListener.onDiscoveredDeviceLost(sensor);
            }
        }
    };

    /**
     * Builds a model from the params and appends it only if its type is accepted and no stored
     * entry matches by sameSensor; a second discovery of the same device returns null and leaves
     * the list size unchanged.
     */
    private WahooSensorModel addToDiscoveredSensors(ConnectionParams connectionParams) {
        if (connectionParams == null)
            return null;
        WahooSensorModel sensor = new WahooSensorModel(connectionParams);
        if (!sensor.isAcceptSensorType())
            return null;
        boolean isExist = false;
        for (WahooSensorModel s : discoveredSensors) {
            if (s.sameSensor(sensor)) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            discoveredSensors.add(sensor);
            return sensor;
        }
        return null;
    }

    private WahooSensorModel removeFromDiscoveredSensors(ConnectionParams connectionParams) {
        if (connectionParams == null)
            return null;
        // This model exists only for the sameSensor comparison; the stored instance is returned,
        // so the listener gets the same object it saw at discovery.
        WahooSensorModel removedSensor = new WahooSensorModel(connectionParams);
        // The iterator's own remove lets the list change during the walk, where removing through
        // the list in a for-each would throw ConcurrentModificationException; it stops at the
        // first match.
        for (Iterator<WahooSensorModel> iterator = discoveredSensors.iterator(); iterator.hasNext(); ) {
            WahooSensorModel s = iterator.next();
            if (removedSensor.sameSensor(s)) {
                iterator.remove();
                return s;
            }
        }
        return null;
    }

    @Override
    public void start() {
        // Until this runs, discovery and connection requests are skipped by their null checks and
        // getHardwareConnectorState reports HARDWARE_NOT_SUPPORTED.
        hardwareConnector = new HardwareConnector(ctx, hardwareConnectorListener);
    }

    @Override
    public void destroy() {
        // Context and listener are cleared only when a connector exists; callbacks arriving
        // afterwards find a null serviceListener and are dropped by the null checks.
        if (hardwareConnector != null) {
            hardwareConnector.shutdown();
            hardwareConnector = null;
            ctx = null;
            serviceListener = null;
        }
    }

    @Override
    public void enableDiscovery() {
        // Earlier results are cleared before discovery starts, so sensors seen again are reported
        // afresh.
        discoveredSensors = new ArrayList<>();

        if (hardwareConnector != null) {
            hardwareConnector.startDiscovery(discoveryListener);
        }
    }

    @Override
    public void disableDiscovery() {
        if (hardwareConnector != null) {
            hardwareConnector.stopDiscovery(discoveryListener);
        }
    }

    @Override
    public SensorConnection.Listener connectSensor(SensorModel sensor) {
        // Returns null with no side effects for a model of another type or once destroy() has
        // cleared the listener.
        if (!(sensor instanceof WahooSensorModel))
            return null;
        if (serviceListener == null)
            return null;

        WahooSensorModel wSensor = (WahooSensorModel) sensor;
        // CONNECTING is set and announced before the request is made, so the listener sees it
        // ahead of any callback from the connection.
        wSensor.setConnectState(SensorModel.ConnectState.CONNECTING);
        serviceListener.onSensorConnectionStateChanged(wSensor);

        // The returned listener is the same object given to requestSensorConnection, so the caller
        // holds what the connector will call.
        SensorConnection.Listener listener = createSensorConnectionListener(wSensor);
        if (hardwareConnector != null && wSensor.getConnectionParams() != null) {
            hardwareConnector.requestSensorConnection(wSensor.getConnectionParams(), listener);
            return listener;
        }
        return null;
    }

    /**
     * Each connection gets its own listener bound to one model; every callback first stores the
     * SensorConnection it carries, which disconnectSensor later prefers.
     */
    private SensorConnection.Listener createSensorConnectionListener(final WahooSensorModel wahooSensor) {
        return new SensorConnection.Listener() {
            @Override
            public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {
                wahooSensor.setSensorConnection(sensorConnection);
                WahooDataCalculation dataCalculation = null;
                // Maps each capability to one calculation class; a type not listed leaves
                // dataCalculation null, so nothing starts but the listener is still told about the
                // capability.
                switch (capabilityType) {
                    case Heartrate:
                        dataCalculation = new HeartRateDataCalculation(wahooSensor, WahooConnector.this);
                        break;
                    case CrankRevs:
                        dataCalculation = new CadenceDataCalculation(wahooSensor, WahooConnector.this);
                        break;
                    case WheelRevs:
                        dataCalculation = new SpeedDataCalculation(wahooSensor, WahooConnector.this);
                        break;
                    case BikePower:
                        dataCalculation = new PowerDataCalculation(wahooSensor, WahooConnector.this);
                        break;
                    case DeviceInfo:
                        dataCalculation = new DeviceInfoDataCalculation(wahooSensor, WahooConnector.this);
                        break;
                    case Battery:
                        dataCalculation = new BatteryDataCalculation(wahooSensor, WahooConnector.this);
                        break;
                    case BatteryPercent:
                        dataCalculation = new BatteryPercentageDataCalculation(wahooSensor, WahooConnector.this);
                        break;
                }
                if (dataCalculation != null) {
                    // calculate() runs once per detected capability; results come back through
                    // onWahooDataChanged because this connector is the calculation's listener.
                    dataCalculation.calculate();
                }

                if (serviceListener != null)
                    serviceListener.onSensorConnectionNewCapabilityDetected(wahooSensor);
            }

            @Override
            public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
                wahooSensor.setSensorConnection(sensorConnection);
                // Library states map one to one onto SensorModel.ConnectState; any value not
                // listed leaves the model's state as it was but still notifies the listener.
                switch (sensorConnectionState) {
                    case CONNECTING:
                        wahooSensor.setConnectState(SensorModel.ConnectState.CONNECTING);
                        break;
                    case DISCONNECTING:
                        wahooSensor.setConnectState(SensorModel.ConnectState.DISCONNECTING);
                        break;
                    case CONNECTED:
                        wahooSensor.setConnectState(SensorModel.ConnectState.CONNECTED);
                        //Check for Fitness Equipment
                        if (sensorConnection.getNetworkType() == HardwareConnectorTypes.NetworkType.BTLE) {
                            // Only BTLE connections get the extra raw BLE link opened by
                            // checkSensorIsFE.
                            checkSensorIsFE(wahooSensor);
                        }
                        break;
                    case DISCONNECTED:
                        wahooSensor.setConnectState(SensorModel.ConnectState.DISCONNECTED);
                        break;
                }
                if (serviceListener != null)
                    serviceListener.onSensorConnectionStateChanged(wahooSensor);
            }

            @Override
            public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {
                wahooSensor.setSensorConnection(sensorConnection);
                // Every error kind is treated as a disconnect.
                wahooSensor.setConnectState(SensorModel.ConnectState.DISCONNECTED);
                if (serviceListener != null)
                    serviceListener.onSensorConnectionStateChanged(wahooSensor);
            }
        };
    }

    /**
     * Opens a separate BleRawConnection to the same sensor, stores it on the model so
     * disconnectSensor can close it, and hands it the service listener directly; it uses ctx,
     * which destroy() clears.
     */
    private void checkSensorIsFE(WahooSensorModel sensor) {
        BleRawConnection ble = new BleRawConnection(ctx, sensor, serviceListener);
        sensor.setBleConnection(ble);
        ble.connect();
    }

    @Override
    public void disconnectSensor(SensorModel sensor) {
        if (!(sensor instanceof WahooSensorModel))
            return;
        WahooSensorModel wahooSensor = (WahooSensorModel) sensor;
        // DISCONNECTING is set and announced before the link is torn down; any later state arrives
        // through the connection listener.
        wahooSensor.setConnectState(SensorModel.ConnectState.DISCONNECTING);
        if (serviceListener != null)
            serviceListener.onSensorConnectionStateChanged(wahooSensor);

        // Prefers the connection captured by listener callbacks; if none was stored yet, asks the
        // connector for one matching the params.
        if (wahooSensor.getSensorConnection() != null) {
            wahooSensor.getSensorConnection().disconnect();
        } else if (wahooSensor.getConnectionParams() != null) {
            SensorConnection sensorConnection = hardwareConnector.getSensorConnection(wahooSensor.getConnectionParams());
            if (sensorConnection != null) {
                sensorConnection.disconnect();
            }
        }
        // The raw BLE link is closed on its own; getBleConnection is read only when the model
        // reports fitness equipment.
        if (wahooSensor.isFitnessEquipment()) {
            wahooSensor.getBleConnection().disconnect();
        }
    }

    @Override
    public List<SensorModel> getDiscoveredSensors() {
        // A new list is returned, so callers can change it without touching the internal one,
        // typed as SensorModel for the base contract.
        List<SensorModel> sensors = new ArrayList<>();
        sensors.addAll(discoveredSensors);
        return sensors;
    }

    /**
     * Without a started connector this reports HARDWARE_NOT_SUPPORTED instead of null.
     */
    public HardwareConnectorEnums.HardwareConnectorState getHardwareConnectorState(HardwareConnectorTypes.NetworkType networkType) {
        if (hardwareConnector != null) {
            return hardwareConnector.getHardwareConnectorState(networkType);
        }
        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }

    DiscoveryListener getDiscoveryListener() {
        return discoveryListener;
    }
}
