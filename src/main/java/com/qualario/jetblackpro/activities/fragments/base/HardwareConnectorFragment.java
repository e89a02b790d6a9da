/*
 * Base fragment that gives a subclass access to the hardware connector service while the fragment
 * is started. onStart registers on the Otto bus and binds the service connection; onStop
 * unregisters and, once the connected callback has run, unbinds. Bus NotificationEvents are
 * dispatched by type string to empty hooks that subclasses override. The protected helpers fetch
 * the service from the connection on each call and fall back to false, empty lists, null,
 * NOT_SUPPORTED or no action when none is available. On top of these, the list helpers merge saved
 * and discovered sensors and filter the merged list by connection state.
 */
package com.qualario.jetblackpro.activities.fragments.base;

import android.os.Bundle;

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

public abstract class HardwareConnectorFragment extends BaseFragment {

    /**
     * Assigned in the connection callback and left null until then; the helpers do not read it but
     * query the connection each time.
     */
    protected HardwareConnectorService mSensorService;
    /**
     * Set to true only when a service has been delivered, which is what lets onStop decide whether
     * unbind is needed.
     */
    private boolean            isBound         = false;
    private final HardwareConnectorServiceConnection mServiceConnection = new HardwareConnectorServiceConnection() {
        @Override
        protected void onHardwareConnectorServiceConnected(final HardwareConnectorService sensorService) {
            isBound = true;
            mSensorService = sensorService;
            // Fields are updated before the subclass hook, so the hook can rely on mSensorService.
            HardwareConnectorFragment.this.onHardwareConnectorServiceConnected(sensorService);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus registration pairs with the unregister in onStop, limiting event delivery to the
        // started state.
        BusProvider.getInstance().register(this);
        // The host activity serves as the context for binding; the service itself is delivered
        // through onHardwareConnectorServiceConnected.
        mServiceConnection.bind(this.getActivity());
    }



    /**
     * Notify on event of HardwareConnector
     *
     * @param event Message to identify state of Hardware Connector
     */
    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {
        // Dispatch is by exact, case-sensitive string match; unlisted types fall through to
        // default and are dropped.
        switch (event.getType()) {
            case "onDeviceDiscovered":
                onDeviceDiscovered();
                break;
            case "onDeviceError":
                // Error events without data are dropped; with data, the "error" entry is cast to
                // DiscoverError, which throws ClassCastException if it holds another type.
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
        // Unbind only runs when the connected callback has run, so a fragment stopped before any
        // service arrived does not unbind.
        if (isBound)
        {
            mServiceConnection.unbind();
        }
    }

    /**
     * Runs after mSensorService is assigned; subclasses implement it to work with the new service.
     */
    protected abstract void onHardwareConnectorServiceConnected(HardwareConnectorService sensorService);

    /**
     * True means a service existed and discovery was requested; false means nothing was sent. The
     * other enable and disable helpers return the same way.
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
     * Returns a new empty list when no service is available, so callers never receive null from
     * this path.
     */
    protected List<SensorModel> getDiscoveredSensors() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            return sensorService.getDiscoveredSensors();
        }

        return new ArrayList<>();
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
     * Builds saved-first order: the saved list copied as is, then each discovered sensor that no
     * saved sensor matches through sameSensor. Example: saved [S1], discovered [S1b, S2] where
     * S1.sameSensor(S1b) is true yields [S1, S2], so the saved instance wins over the discovered
     * one.
     */
    protected final List<SensorModel> getSensors() {
        List<SensorModel> discoveredSensorList = getDiscoveredSensors();
        List<SensorModel> saved                = getSavedSensors();
        List<SensorModel> allSensorList;
        allSensorList = new ArrayList<>(saved);

        for (SensorModel perDiscovered : discoveredSensorList) {
            // alreadySaved re-reads the saved list from the service for every discovered sensor
            // rather than using the list already fetched above.
            if (null == alreadySaved(perDiscovered))
                allSensorList.add(perDiscovered);
        }

        return allSensorList;
    }

    /**
     * Filters the merged list by isConnected and keeps its order. Example: [S1 connected, S2 idle]
     * yields [S1]; with no service the merged list is empty and so is the result.
     */
    protected final List<SensorModel> getConnectedSensors() {
        List<SensorModel> allSensor       = getSensors();
        List<SensorModel> connectedSensor = new ArrayList<>();

        for (SensorModel perSensor : allSensor) {
            if (perSensor.isConnected())
                connectedSensor.add(perSensor);
        }
        return connectedSensor;
    }

    /**
     * Keeps a sensor when it is connected or connecting; each merged entry is checked once, so a
     * sensor reporting both is added only once.
     */
    protected final List<SensorModel> getConnectedOrConnectingSensors() {
        List<SensorModel> allSensor       = getSensors();
        List<SensorModel> connectedSensor = new ArrayList<>();

        for (SensorModel perSensor : allSensor) {
            if (perSensor.isConnected() || perSensor.isConnecting())
                connectedSensor.add(perSensor);
        }
        return connectedSensor;
    }

    protected final SensorModel getConnectedFitnessSensor() {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            return sensorService.getConnectedFitnessSensor();
        }
        return null;
    }

    /**
     * Returns the first saved sensor matching by sameSensor, or null when there is none or no
     * service is available.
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
     * Falls back to NOT_SUPPORTED without a service, which callers cannot distinguish from the
     * service reporting that state.
     */
    protected HardwareState getHardwareConnectorState(ProtocolType type) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            return sensorService.getHardwareConnectorState(type);
        }
        return HardwareState.NOT_SUPPORTED;
    }

    /**
     * Without a service the request is skipped and the caller gets no signal; disconnectSensor and
     * forgetSensor behave the same way.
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
     * The service's return value is discarded here; callers that need the stored model can read it
     * back through getSavedSensors.
     */
    protected void saveSensor(SensorModel sensor) {
        HardwareConnectorService sensorService = mServiceConnection.getHardwareConnectorService();
        if (sensorService != null) {
            sensorService.saveSensor(sensor);
        }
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
