/*
 * Base dialog that lets a subclass use the hardware connector service while the dialog is started.
 * onStart registers the fragment on the Otto bus and binds the service connection; onStop
 * unregisters it and, once the connected callback has run, unbinds. Bus NotificationEvents are
 * routed by their type string to empty protected hooks that subclasses override. Each protected
 * helper fetches the current service from the connection and forwards to it, falling back to
 * false, an empty list, null, NOT_SUPPORTED or no action when no service is available, so the
 * helpers can be called at any point in the lifecycle.
 */
package com.qualario.jetblackpro.activities.fragments.base;

import androidx.fragment.app.DialogFragment;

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

public abstract class HardwareConnectorDialogFragment extends DialogFragment {

    /**
     * Set by the connection callback for subclasses to use directly; it stays null until the
     * service connects, and the helpers below ask the connection each time instead of reading it.
     */
    protected HardwareConnectorService mSensorService;
    /**
     * Becomes true only in the connection callback, so onStop skips unbind when no service was
     * ever delivered.
     */
    private boolean            isBound         = false;
    private final HardwareConnectorServiceConnection mServiceConnection = new HardwareConnectorServiceConnection() {
        @Override
        protected void onHardwareConnectorServiceConnected(final HardwareConnectorService sensorService) {
            isBound = true;
            mSensorService = sensorService;
            // Both fields are assigned before the subclass hook runs, so the hook can already use
            // mSensorService.
            HardwareConnectorDialogFragment.this.onHardwareConnectorServiceConnected(sensorService);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the two bus calls paired, so hardware
        // events reach this dialog only while it is started.
        BusProvider.getInstance().register(this);
        mServiceConnection.bind(this.getActivity());
    }


    /**
     * Notify on event of HardwareConnector
     *
     * @param event Message to identify state of Hardware Connector
     */
    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {
        // Type strings are matched exactly and case-sensitively; any type not listed reaches
        // default and is ignored.
        switch (event.getType()) {
            case "onDeviceDiscovered":
                onDeviceDiscovered();
                break;
            case "onDeviceError":
                // An error event without data produces no callback; otherwise the value stored
                // under "error" is cast to DiscoverError, so a value of another type there throws
                // ClassCastException.
                if (event.getData() != null) {
                    onDiscoverError((DiscoverError) event.getData().getSerializable("error"));
                }
                break;
            case "onDiscoveredDeviceLost":
                onDiscoveredDeviceLost();
                break;
            case "onDiscoveredDeviceRssiChanged":
                onDiscoveredDeviceRssiChanged();
                break;
            case "onDiscoveredDeviceStateChanged":
                onDiscoveredDeviceStateChanged();
                break;
            case "onSensorConnectionNewCapabilityDetected":
                onNewCapabilityDetected();
                break;
            case "onSensorConnectionStateChanged":
                onSensorConnectionStateChanged();
                break;
            case "onConnectorStateChanged":
                onConnectorStateChanged();
                break;
            case "onSavedSensorsChanged":
                onSavedSensorsChanged();
                break;
            case "onSensorConnectionDataChanged":
                onSensorConnectionDataChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
        if (isBound)
        {
            mServiceConnection.unbind();
        }
    }

    /**
     * Subclasses implement this to act on the newly delivered service; mSensorService is already
     * set when it runs.
     */
    protected abstract void onHardwareConnectorServiceConnected(HardwareConnectorService sensorService);

    /**
     * Returns true when a service was available and the request was forwarded, false when nothing
     * was sent; the BLE enable and disable helpers follow the same contract.
     */
    protected boolean enableDiscovery() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            sensorService.enableDiscovery();
            return true;
        }
        return false;
    }

    protected boolean disableDiscovery() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            sensorService.disableDiscovery();
            return true;
        }
        return false;
    }

    /**
     * Without a service a fresh empty list is returned rather than null, so callers can iterate
     * without a check.
     */
    protected List<SensorModel> getDiscoveredSensors() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            return sensorService.getDiscoveredSensors();
        }

        return new ArrayList<>();
    }

    protected boolean enableBleDiscovery() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            sensorService.enableBleDiscovery();
            return true;
        }
        return false;
    }

    protected boolean disableBleDiscovery() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            sensorService.disableBleDiscovery();
            return true;
        }
        return false;
    }

    /**
     * Saved sensors come first in their own order, then each discovered sensor that no saved
     * sensor matches via sameSensor. Example: saved [A] and discovered [A2, B] with
     * A.sameSensor(A2) true gives [A, B], keeping the saved instance A. Without a service both
     * inputs are empty, so the result is empty.
     */
    protected final List<SensorModel> getSensors() {
        List<SensorModel> discoveredSensorList = getDiscoveredSensors();
        List<SensorModel> saved                = getSavedSensors();
        List<SensorModel> allSensorList;
        allSensorList = new ArrayList<>(saved);

        for (SensorModel perDiscovered : discoveredSensorList) {
            // alreadySaved asks the service for the saved list again on every call rather than
            // reusing the list read above.
            if (null == alreadySaved(perDiscovered))
                allSensorList.add(perDiscovered);
        }

        return allSensorList;
    }

    protected List<BleSensorModel> getBleDiscoveredSensors() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            return sensorService.getBleDiscoveredSensors();
        }

        return new ArrayList<>();
    }

    protected List<SensorModel> getSavedSensors() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            return sensorService.getSavedSensors();
        }

        return new ArrayList<>();
    }

    /**
     * Returns the first saved sensor for which perSaved.sameSensor(sensor) is true, or null when
     * none matches or no service is available.
     */
    private SensorModel alreadySaved(SensorModel sensor) {
        List<SensorModel> savedSensor = getSavedSensors();
        for (SensorModel perSaved : savedSensor) {
            if (perSaved.sameSensor(sensor))
                return perSaved;
        }
        return null;
    }

    /**
     * Without a service this reports NOT_SUPPORTED, so a caller cannot tell an unavailable service
     * from a real NOT_SUPPORTED state.
     */
    protected HardwareState getHardwareConnectorState(ProtocolType type) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            return sensorService.getHardwareConnectorState(type);
        }
        return HardwareState.NOT_SUPPORTED;
    }

    protected final SensorModel getConnectedFitnessSensor() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            return sensorService.getConnectedFitnessSensor();
        }
        return null;
    }
    /**
     * Connect, disconnect and forget are skipped without notice when no service is available,
     * leaving the caller no result to check.
     */
    protected void connectSensor(SensorModel sensor) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            sensorService.connectSensor(sensor);
        }
    }
    protected void disconnectSensor(SensorModel sensor) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            sensorService.disconnectSensor(sensor);
        }
    }
    /**
     * Returns the service's result, or null when no service is available.
     */
    protected SensorModel saveSensor(SensorModel sensor) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            return sensorService.saveSensor(sensor);
        }
        return null;
    }
    protected void forgetSensor(SensorModel sensor) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            sensorService.forgetSensor(sensor);
        }
    }

    /* Enable respective method per requirement */
    protected void onDeviceDiscovered() {
        /* Do your implementation */
    }

    protected void onDiscoverError(DiscoverError error) {
        /* Do your implementation */
    }

    protected void onDiscoveredDeviceLost() {
        /* Do your implementation */
    }

    protected void onDiscoveredDeviceRssiChanged() {
        /* Do your implementation */
    }

    protected void onDiscoveredDeviceStateChanged() {
        /* Do your implementation */
    }

    protected void onNewCapabilityDetected() {
        /* Do your implementation */
    }

    protected void onSensorConnectionStateChanged() {
        /* Do your implementation */
    }

    protected void onConnectorStateChanged() {
        /* Do your implementation */
    }

    protected void onSavedSensorsChanged() {
        /* Do your implementation */
    }

    protected void onSensorConnectionDataChanged() {
        /* Do your implementation */
    }
}
