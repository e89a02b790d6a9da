/*
 * Wraps one BaseDevice built from ConnectionParams and relays its events to the connection's
 * listeners and to a single SensorConnection.Observer. The constructor creates the device through
 * BaseDeviceFactory with mDeviceObserver and calls init; after that, every device callback arrives
 * through mDeviceObserver. State changes are compared with the last state kept under lock, and
 * only real changes are reported. Listener callbacks are posted through mCallbackHandler, while
 * observer callbacks are made directly on the calling thread. Queries for name, id, state,
 * capabilities and rssi are delegated to the device or to its ConnectionParams. A disconnected
 * state empties the listener set, so listeners must be added again for later events.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.CapabilityStore;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.BaseDeviceFactory;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * SensorConnectionImplem interface to a BLE or ANT device.
 */
public final class SensorConnectionImplem implements SensorConnection {

    /**
     * Created per instance so that log lines carry the connection's name.
     */
    private final Logger logger;

    private final Context mContext;
    private final Handler mCallbackHandler = Handler.main("SensorConnectionImplem");
    private final SensorConnection.Observer mObserver;
    private final BaseDevice mDevice;

    /**
     * Copy-on-write, so listeners can be added or removed while a posted loop is iterating over
     * the set.
     */
    private final CopyOnWriteArraySet<SensorConnection.Listener> mListeners = new CopyOnWriteArraySet<SensorConnection.Listener>();

    /**
     * Receives every callback from mDevice; it is handed to the factory in the constructor.
     */
    private final BaseDevice.Observer mDeviceObserver = new BaseDevice.Observer() {

        @Override
        public void onDeviceConnectionStateChanged(BaseDevice device, HardwareConnectorEnums.SensorConnectionState newSensorConnectionState) {
            // Only a real change notifies anyone. For example, a DISCONNECTED report while
            // lastConnectionState is already DISCONNECTED returns false and is dropped.
            if (setConnectionState(newSensorConnectionState)) {
                // The listeners are copied here because a disconnected state clears mListeners
                // just below. The copy keeps them for the posted runnable, so they still receive
                // that final state change.
                final Array<SensorConnection.Listener> listeners = new Array<>(mListeners.iterator());
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SensorConnection.Listener listener : listeners) {
                            listener.onSensorConnectionStateChanged(SensorConnectionImplem.this, newSensorConnectionState);
                        }
                    }
                });
                // The observer is called directly rather than through the handler.
                mObserver.onSensorConnectionStateChanged(SensorConnectionImplem.this, newSensorConnectionState);
            }
            // Checked even when the state is unchanged, so every disconnected report clears the
            // listeners.
            if (newSensorConnectionState.isDisconnected()) {
                mListeners.clear();
            }
        }

        @Override
        public void onDeviceError(BaseDevice device, final HardwareConnectorEnums.SensorConnectionError error) {
            logger.w("<< onDeviceError", error);
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (SensorConnection.Listener listener : mListeners)
                        listener.onSensorConnectionError(SensorConnectionImplem.this, error);
                }
            });
            // The error is reported with the device's product type after the listener callback has
            // been posted.
            GoogleAnalytics.deviceError(getContext(), mDevice.getProductType(), error);
        }

        @Override
        public void onFirmwareUpdateRequired(BaseDevice device, String firmwareRevisionString, String softwareRevisionString) {
            logger.d("<< onFirmwareUpdateRequired", firmwareRevisionString, softwareRevisionString);
            mObserver.onFirmwareUpdateRequired(SensorConnectionImplem.this, firmwareRevisionString, softwareRevisionString);
        }

        @Override
        public void onNewCapabilityDetected(BaseDevice device, final Capability.CapabilityType capabilityType) {
            logger.d("<< onNewCapabilityDetected", capabilityType);

            ConnectionParams connectionParams = getConnectionParams();

            // A capability that is not yet among the parameters' capabilities is registered with
            // CapabilityStore for these parameters.
            if (!connectionParams.getCapabilities(mContext).contains(capabilityType)) {
                logger.i("onNewCapabilityDetected adding dynamic CapabilityType", capabilityType);
                CapabilityStore.register(mContext, connectionParams, capabilityType);
            }

            // Listeners are told about the capability whether or not it was already known.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (SensorConnection.Listener listener : mListeners)
                        listener.onNewCapabilityDetected(SensorConnectionImplem.this, capabilityType);
                }
            });
        }

        // Discovery requests from the device are passed to the observer unchanged.
        @Override
        public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener, HardwareConnectorTypes.NetworkType ... requestedNetworkTypes) {
            return mObserver.startDiscovery(discoveryListener, requestedNetworkTypes);
        }

        @Override
        public void stopDiscovery(DiscoveryListener discoveryListener) {
            mObserver.stopDiscovery(discoveryListener);
        }

        // The comparison and the update happen under the lock, so two concurrent reports of the
        // same state produce only one notification.
        private boolean setConnectionState(HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
            synchronized (lock) {
                if (lock.lastConnectionState != sensorConnectionState) {
                    logger.d("setConnectionState from", lock.lastConnectionState, "to", sensorConnectionState);
                    lock.lastConnectionState = sensorConnectionState;
                    return true;
                }
                return false;
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so this exists before the device is
     * created and can call back into setConnectionState.
     */
    private final MustLock lock = new MustLock();

    /**
     * Creates a SensorConnectionImplem from a ConnectionParams
     *
     * @param context Context
     * @param connectionParams ConnectionParams
     * @param observer SensorConnection.Observer
     * @param initialSensorConnectionListener SensorConnection.Listener
     */
    public SensorConnectionImplem(Context context, ConnectionParams connectionParams, SensorConnection.Observer observer, SensorConnection.Listener initialSensorConnectionListener) {
        logger = new Logger("SensorConnectionImplem " + connectionParams.getName());
        mContext = context;
        mObserver = observer;
        // The initial listener is added before the device is created, so it is already registered
        // when init runs.
        if (initialSensorConnectionListener != null)
            addListener(initialSensorConnectionListener);

        logger.v("<<Construct>> Creating device", connectionParams);
        // The device is created last, after mObserver and mListeners are ready, because the device
        // calls back through mDeviceObserver.
        mDevice = BaseDeviceFactory.create(context, connectionParams, mDeviceObserver);
        mDevice.init();
    }

    @Override
    public void addListener(SensorConnection.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void disconnect() {
        logger.i("disconnect");
        // The device is asked to disconnect before the observer is told about the request.
        mDevice.disconnect();
        mObserver.onDeviceDisconnectRequested(SensorConnectionImplem.this);
    }

    @Override
    public ConnectionParams getConnectionParams() {
        return mDevice.getConnectionParams();
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Read from the device rather than from lastConnectionState, so it can differ from the
        // last state sent to listeners.
        return mDevice.getConnectionState();
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Collection<Capability.CapabilityType> getCurrentCapabilities() {
        return mDevice.getCurrentCapabilities();
    }

    @Override
    public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
        return mDevice.getCurrentCapability(capabilityType);
    }

    @Override
    public BaseDevice getDevice() {
        return mDevice;
    }

    @Override
    public String getDeviceName() {
        // Name, id, network type and expected capabilities are all read from the device's current
        // ConnectionParams.
        return getConnectionParams().getName();
    }

    @Override
    public Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return getConnectionParams().getCapabilities(mContext);
    }

    @Override
    public String getId() {
        return getConnectionParams().getId();
    }

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return getConnectionParams().getNetworkType();
    }

    @Override
    public ProductType getProductType() {
        return mDevice.getProductType();
    }

    @Override
    public int getRssi() {
        return mDevice.getRssi();
    }

    @Override
    public boolean isConnected() {
        // Only CONNECTED counts as connected; every other state returns false.
        return getConnectionState() == HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    public void removeListener(SensorConnection.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public String toString() {
        return "SensorConnection [name=" + getDeviceName() + "]";
    }

    private static class MustLock {
        /**
         * Starts at DISCONNECTED, so an initial DISCONNECTED report from the device notifies no
         * one.
         */
        HardwareConnectorEnums.SensorConnectionState lastConnectionState = HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

}
