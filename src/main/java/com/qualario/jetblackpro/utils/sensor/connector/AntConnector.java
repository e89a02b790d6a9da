/*
 * Discovers ANT+ fitness equipment and relays search and connection events to a
 * HardwareConnectorListener. enableDiscovery starts a MultiDeviceSearch whose callbacks build
 * sensor models, drop repeats by device number and report new ones. Search failures are mapped to
 * DiscoverError values. Connection requests go through createConnectionForSensor, and the
 * resulting connection reports back through the AntConnectionListener methods here, each of which
 * updates the sensor's connect state before forwarding it.
 */
package com.qualario.jetblackpro.utils.sensor.connector;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorListener;
import com.qualario.jetblackpro.utils.sensor.antconnection.AntConnection;
import com.qualario.jetblackpro.utils.sensor.antconnection.AntConnectionListener;
import com.qualario.jetblackpro.utils.sensor.antconnection.AntFitnessConnection;
import com.qualario.jetblackpro.utils.sensor.model.AntFitnessSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.AntSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AntConnector extends SensorConnector implements AntConnectionListener{

    private Context ctx;
    private HardwareConnectorListener serviceListener;

    /**
     * Device types passed to every search. The static block adds only FITNESS_EQUIPMENT, so other
     * ANT+ device types are not searched for.
     */
    private static EnumSet<DeviceType> antDeviceTypes
            = EnumSet.noneOf(DeviceType.class);

    /**
     * Sensors found in the current search. The list is reset on each enableDiscovery, and its
     * entries are unique by ANT device number.
     */
    private List<AntSensorModel> discoveredSensors = new ArrayList<>();

    private MultiDeviceSearch multiDeviceSearch;

	static {
        antDeviceTypes.add(DeviceType.FITNESS_EQUIPMENT);
    }

    public AntConnector(Context ctx, HardwareConnectorListener listener) {
        this.ctx = ctx;
        serviceListener = listener;
    }

    /**
     * These callbacks use serviceListener without a null check, so the search is expected to be
     * closed through disableDiscovery before destroy clears the listener.
     */
    private MultiDeviceSearch.SearchCallbacks searchCallbacks = new MultiDeviceSearch.SearchCallbacks() {
        @Override
        public void onDeviceFound(MultiDeviceSearch.MultiDeviceSearchResult result) {
            AntSensorModel sensor = makeAntSensor(result);
            // Repeat reports of a device already listed are ignored, so onDeviceDiscovered fires
            // once per device number per search.
            if (!isInDiscoveredSensors(sensor)) {
                discoveredSensors.add(sensor);
                serviceListener.onDeviceDiscovered(sensor);
            }
        }

        @Override
        public void onSearchStopped(RequestAccessResult requestAccessResult) {
            // Each stop reason becomes a discovery error; any result not named here is reported as
            // OTHER_FAILURE.
            switch(requestAccessResult) {
                case CHANNEL_NOT_AVAILABLE:
                    serviceListener.onDiscoveredError(AntConnector.this, DiscoverError.CHANNEL_NOT_AVAILABLE);
                    break;
                case ADAPTER_NOT_DETECTED:
                    serviceListener.onDiscoveredError(AntConnector.this, DiscoverError.ADAPTER_NOT_DETECTED);
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    serviceListener.onDiscoveredError(AntConnector.this, DiscoverError.DEPENDENCY_NOT_INSTALLED);
                    break;
                default:
                    serviceListener.onDiscoveredError(AntConnector.this, DiscoverError.OTHER_FAILURE);
                    break;
            }
        }

        @Override
        public void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport) {
        }
    };

    //
    //antplusservices listener
    //
    @Override
    public void onConnected(SensorModel sensor) {
        // Each state callback first records the new state on the sensor model and then passes the
        // same object on, so listeners read the updated state from it.
        sensor.setConnectState(SensorModel.ConnectState.CONNECTED);
        serviceListener.onSensorConnectionStateChanged(sensor);
    }

    @Override
    public void onConnecting(SensorModel sensor) {
        sensor.setConnectState(SensorModel.ConnectState.CONNECTING);
        serviceListener.onSensorConnectionStateChanged(sensor);
    }

    @Override
    public void onDisconnected(SensorModel sensor) {
        sensor.setConnectState(SensorModel.ConnectState.DISCONNECTED);
        serviceListener.onSensorConnectionStateChanged(sensor);
    }

    @Override
    public void onDisconnecting(SensorModel sensor) {
        sensor.setConnectState(SensorModel.ConnectState.DISCONNECTING);
        serviceListener.onSensorConnectionStateChanged(sensor);
    }

    @Override
    public void onConnectError(SensorModel sensor, SensorConnectionError code) {
        // A failed connection is recorded as DISCONNECTED, the same as a normal disconnect, and
        // the error code does not reach the listener.
        sensor.setConnectState(SensorModel.ConnectState.DISCONNECTED);
        serviceListener.onSensorConnectionStateChanged(sensor);
    }

    @Override
    public void onAntDataChanged(SensorModel sensor) {
        serviceListener.onSensorConnectionDataChanged(sensor);
    }

    //
    //Helper methods
    //
    private AntSensorModel makeAntSensor(MultiDeviceSearch.MultiDeviceSearchResult sensorInfo) {
        //stub for more devices
        switch (sensorInfo.getAntDeviceType()) {
            // Fitness equipment gets the specialised model, and other types fall back to the base
            // model. The search set holds only fitness equipment.
            case FITNESS_EQUIPMENT:
                return new AntFitnessSensorModel(sensorInfo.getAntDeviceType(),
                        sensorInfo.getAntDeviceNumber(),
                        sensorInfo.getDeviceDisplayName());
            default:
                return new AntSensorModel(sensorInfo.getAntDeviceType(),
                        sensorInfo.getAntDeviceNumber(),
                        sensorInfo.getDeviceDisplayName());
        }
    }

    private boolean isInDiscoveredSensors(AntSensorModel sensor) {
        for(AntSensorModel d: discoveredSensors) {
            // Identity is the ANT device number alone; display name and type are not compared.
            if (d.getAntDeviceNumber() == sensor.getAntDeviceNumber()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        // Callbacks that arrive after this find serviceListener null, so discovery and connections
        // are expected to end first.
        ctx = null;
        serviceListener = null;
    }

    @Override
    public void start() {
    }

    @Override
    public void enableDiscovery() {
        // A new list is made each time, so sensors from an earlier search are reported again as
        // new.
        discoveredSensors = new ArrayList<>();
        // The search object is kept so disableDiscovery can close it; results arrive through
        // searchCallbacks.
        multiDeviceSearch = new MultiDeviceSearch(ctx,
                antDeviceTypes,
                searchCallbacks,
                null);
    }

    @Override
    public void disableDiscovery() {
        if (multiDeviceSearch != null) {
            multiDeviceSearch.close();
        }
        // The field is cleared even when it was already null, so a second call skips close.
        multiDeviceSearch = null;
    }

    @Override
    public SensorConnection.Listener connectSensor(SensorModel sensor) {
        // Sensors that are not ANT models belong to another connector and are ignored.
        if (!(sensor instanceof AntSensorModel)) {
            return null;
        }
        AntSensorModel antSensor = (AntSensorModel) sensor;
        // A new connection is built on each call, and nothing happens when the type has no
        // connection class. Every path returns null.
        AntConnection conn = createConnectionForSensor(antSensor, this);
        if (conn != null) {
            conn.connect(sensor);
        }
        return null;
    }

    @Override
    public void disconnectSensor(SensorModel sensor) {
        if (!(sensor instanceof AntSensorModel)) {
            return;
        }
        AntSensorModel antSensor = (AntSensorModel) sensor;
        // A fresh connection object is also built for the disconnect, with this connector as its
        // listener.
        AntConnection conn = createConnectionForSensor(antSensor, this);
        if (conn != null) {
            conn.disconnect(sensor);
        }
    }

    //
    //Sensor Factory
    //
    public AntConnection createConnectionForSensor(AntSensorModel sensor, AntConnectionListener listener) {
        // Maps the sensor's ANT type to a connection class. Types other than FITNESS_EQUIPMENT
        // give null, which both callers treat as nothing to do.
        DeviceType sensorType = sensor.getAntSensorType();
        switch (sensorType) {
            case FITNESS_EQUIPMENT:
                return new AntFitnessConnection(ctx, listener);
            default:
                return null;
        }
    }

    @Override
    public List<SensorModel> getDiscoveredSensors() {
        // Copies the entries into a new SensorModel-typed list, so callers cannot change the
        // discovered set; the sensor objects themselves are shared.
        List<SensorModel> sensors = new ArrayList<>();
        sensors.addAll(discoveredSensors);
        return sensors;
    }

    /**
     * Package-level accessors expose the callbacks and the current search; the search is null
     * until enableDiscovery and after disableDiscovery.
     */
    MultiDeviceSearch.SearchCallbacks getSearchCallbacks() {
        return searchCallbacks;
    }

    MultiDeviceSearch getMultiDeviceSearch() {
        return multiDeviceSearch;
    }
}
