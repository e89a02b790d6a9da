package com.qualario.jetblackpro.activities.base;

import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorServiceConnection;
import com.qualario.jetblackpro.utils.sensor.model.BleSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.model.HardwareState;
import com.qualario.jetblackpro.utils.sensor.model.ProtocolType;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that binds the hardware connector service and forwards its notifications.
 */
public abstract class HardwareConnectorActivity extends BaseActionBarActivity {

    protected HardwareConnectorService mSensorService;

    private boolean isBound = false;
    private final HardwareConnectorServiceConnection mServiceConnection = new HardwareConnectorServiceConnection() {
        @Override
        protected void onHardwareConnectorServiceConnected(
                HardwareConnectorService sensorService) {
            // isBound is set only here and never reset in the code shown, so after the first
            // connection every later onStop calls unbind.
            HardwareConnectorActivity.this.isBound = true;

            HardwareConnectorActivity.this.mSensorService = sensorService;

            HardwareConnectorActivity.this.onHardwareConnectorServiceConnected(sensorService);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        BusProvider.getInstance().register(this);
        // The bus is registered before binding so that notifications sent while the connection is
        // forming still reach onNotificationAvailable.
        mServiceConnection.bind(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering in onStop balances the register call in onStart; the bus receives each
        // registration and removal exactly once per start and stop.
        BusProvider.getInstance().unregister(this);

        // unbind is called only once the connection callback has fired; a bind that never
        // connected is not unbound here.
        if (isBound) {
            mServiceConnection.unbind();
        }
    }

    protected abstract void onHardwareConnectorServiceConnected(HardwareConnectorService service);

    /**
     * Dispatches a bus event by its type string to the matching empty hook; subclasses override
     * only the hooks they need, and unknown types are ignored.
     */
    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {

        switch (event.getType()) {
            case "onSensorConnectionStateChanged":
                onSensorConnectionStateChanged();
                break;
            case "onDeviceDiscovered":
                onDeviceDiscovered();
                break;
            case "onSensorConnectionNewCapabilityDetected":
                onNewCapabilityDetected();
                break;
            case "onDeviceError":
                // For onDeviceError the error is read from the event data under the key "error";
                // with no data, onDiscoverError is not called.
                if (event.getData() != null) {
                    onDiscoverError((DiscoverError) event.getData().getSerializable("error"));
                }
                break;
            case "onSensorConnectionDataChanged":
                onSensorConnectionDataChanged();
                break;
            case "onDiscoveredDeviceLost":
                onDiscoveredDeviceLost();
                break;
            case "onDiscoveredDeviceStateChanged":
                onDiscoveredDeviceStateChanged();
                break;
            case "onConnectorStateChanged":
                onConnectorStateChanged();
                break;
            case "onDiscoveredDeviceRssiChanged":
                onDiscoveredDeviceRssiChanged();
                break;
            case "onSavedSensorsChanged":
                onSavedSensorsChanged();
                break;
        }
    }

    protected void onDiscoveredDeviceLost() {

    }

    protected void onSavedSensorsChanged() {

    }

    protected void onDiscoveredDeviceStateChanged() {

    }

    protected void onDiscoveredDeviceRssiChanged() {

    }

    protected void onDeviceDiscovered() {

    }

    protected void onSensorConnectionStateChanged() {

    }

    protected void onSensorConnectionDataChanged() {

    }

    protected void onDiscoverError(DiscoverError error) {

    }

    protected void onConnectorStateChanged() {
    }

    protected void onNewCapabilityDetected() {

    }

    /**
     * Start/enable the sensor discovery.
     *
     * @return false if the service is not connected.
     */
    protected boolean enableDiscovery() {
        // Every helper below reads the service from the connection, not from mSensorService, and
        // degrades when it is null: false, an empty list, NOT_SUPPORTED, null, or no action.
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            sensorService.enableDiscovery();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stop/disable the discovery started by {@link #enableDiscovery()}.
     *
     * @return false if the service is not connected.
     */
    protected boolean disableDiscovery() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            sensorService.disableDiscovery();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the sensors discovered by the service.
     *
     * @return The discovered sensors, or an empty list if the service is not connected.
     */
    protected List<SensorModel> getDiscoveredSensors() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            return sensorService.getDiscoveredSensors();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the BLE sensors discovered by the service.
     *
     * @return The discovered BLE sensors, or an empty list if the service is not connected.
     */
    protected List<BleSensorModel> getBleDiscoveredSensors() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            return sensorService.getBleDiscoveredSensors();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the saved sensors.
     *
     * @return The saved sensors, or an empty list if the service is not connected.
     */
    protected List<SensorModel> getSavedSensors() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            return sensorService.getSavedSensors();
        } else {
            return new ArrayList<>();
        }
    }


    protected boolean enableBleDiscovery() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            sensorService.enableBleDiscovery();
            return true;
        } else {
            return false;
        }
    }

    protected boolean disableBleDiscovery() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            sensorService.disableBleDiscovery();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Convenience method that merges the list of discovered and saved sensors.
     * Saved sensors come first, followed by discovered sensors that are not saved.
     *
     * @return the merged list of discovered and saved sensors.
     */
    protected final List<SensorModel> getSensors() {
        List<SensorModel> discoveredSensors = getDiscoveredSensors();
        List<SensorModel> savedSensors = getSavedSensors();

        // Saved sensors go first; each discovered sensor is added only if no saved sensor matches
        // it by sameSensor. For example, saved [A, B] with discovered [B', C] gives [A, B, C],
        // where B' matches B.
        List<SensorModel> combinedSensorList = new ArrayList<>(savedSensors);
        for (SensorModel discovered : discoveredSensors) {

            // alreadySaved fetches the saved list again for each discovered sensor, so the merge
            // costs saved × discovered sameSensor calls.
            SensorModel alreadySavedSensor = alreadySaved(discovered);

            //We have not encountered this device in our saved sensors
            if (alreadySavedSensor == null) {
                combinedSensorList.add(discovered);
            }
        }

        return combinedSensorList;

    }


    protected final List<SensorModel> getConnectedSensors() {
        // Built from the merged list, so a saved sensor's state is the one reported, never its
        // discovered duplicate.
        List<SensorModel> combinedSensorList = getSensors();

        List<SensorModel> connectedSensors = new ArrayList<>();

        for (SensorModel sensor : combinedSensorList) {
            if (sensor.isConnected()) {
                connectedSensors.add(sensor);
            }
        }

        return connectedSensors;
    }

    protected final List<SensorModel> getConnectedOrConnectingSensors() {
        List<SensorModel> combinedSensorList = getSensors();

        List<SensorModel> connectedSensors = new ArrayList<>();

        for (SensorModel sensor : combinedSensorList) {
            if (sensor.isConnected() || sensor.isConnecting()) {
                connectedSensors.add(sensor);
            }
        }

        return connectedSensors;
    }

    /**
     * Returns null when the service is not connected; callers must check for it.
     */
    protected final SensorModel getConnectedFitnessSensor() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            return sensorService.getConnectedFitnessSensor();
        }

        return null;
    }

    private SensorModel alreadySaved(SensorModel discoverModel) {
        for (SensorModel model : getSavedSensors()) {
            if (model.sameSensor(discoverModel)) {
                return model;
            }
        }

        return null;
    }


    protected HardwareState getHardwareConnectorState(ProtocolType protocolType) {

        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            return sensorService.getHardwareConnectorState(protocolType);
        } else {
            // With no service, every protocol is reported as NOT_SUPPORTED, not as off.
            return HardwareState.NOT_SUPPORTED;
        }

    }

    /**
     * Attempts to establish a connection to the specified sensor.
     *
     * @param sensor the sensor to be connected
     */
    protected void connectSensor(SensorModel sensor) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            sensorService.connectSensor(sensor);
        }
    }

    /**
     * Attempts to disconnect the specified sensor.
     *
     * @param sensor the sensor to be disconnected
     */
    protected void disconnectSensor(SensorModel sensor) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            sensorService.disconnectSensor(sensor);
        }
    }

    /**
     * Will attempt to save the passed in sensor.
     *
     * @param sensor the sensor to be saved
     */
    protected void saveSensor(SensorModel sensor) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            sensorService.saveSensor(sensor);
        }
    }

    /**
     * Attempts to remove the passed in sensor from the saved sensors.
     *
     * @param sensor the sensor to be removed
     */
    protected void forgetSensor(SensorModel sensor) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();

        if (sensorService != null) {
            sensorService.forgetSensor(sensor);
        }
    }
}
