package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Management of a Set of unique {@link com.ralrevio.connector.conn.connections.SensorConnection}.
 */
public class SensorConnectionSet {
    /**
     * Callbacks this set forwards from its SensorConnections; the discovery and firmware calls
     * pass straight through to it.
     */
    public interface Observer {

        void onFirmwareUpdateRequired(SensorConnection sensorConnection, String firmwareVersion, String requiredFirmwareVersion);

        DiscoveryResult startDiscovery(DiscoveryListener discoveryListener, NetworkType... networkTypes);

        void stopDiscovery(DiscoveryListener discoveryListener);

    }

    //---------
    // Members
    //
    private final Logger logger;

    private final Context mContext;

    private final Observer observer;

    /**
     * Every read or write of the connection set holds this lock, so lookups, adds and removes
     * never interleave.
     */
    private final MustLock state = new MustLock();

    public SensorConnectionSet(Context context, String loggerPrefix, Observer observer) {
        mContext = context;
        this.observer = observer;
        this.logger = new Logger(loggerPrefix + "-SensorConnectionSet");
    }

    /**
     * Search and remove a SensorConnection from the SensorConnectionSet.
     *
     * @param sensorConnection the SensorConnection to look for and remove.
     */
    private void removeSensorConnection(SensorConnection sensorConnection) {
        logger.d("removeSensorConnection", sensorConnection);

        synchronized (state) {
            // Both DISCONNECTING and DISCONNECTED call this, so the second call on the same
            // connection lands here and only logs.
            if (state.sensorConnections.remove(sensorConnection))
                logger.setPrefix(Integer.toString(state.sensorConnections.size()));
            else
                logger.i("removeSensorConnection SensorConnection already removed", sensorConnection);
        }
    }

    /**
     * @param params the params used to create the target SensorConnection
     * @return the SensorConnection that was created using the following params
     */
    public SensorConnection getSensorConnection(ConnectionParams params) {
        // Iterates a copy, so a connection removed concurrently may still be returned; under the
        // state lock the answer is exact because the lock is reentrant.
        for (SensorConnection sensorConnection : getSensorConnections()) {
            if (sensorConnection.getConnectionParams().equals(params))
                return sensorConnection;
        }
        return null;
    }

    /**
     * @param sensorConnectionId the id of the target SensorConnection
     * @return the SensorConnection that matches the following id
     */
    public SensorConnection getSensorConnection(String sensorConnectionId) {
        for (SensorConnection sensorConnection : getSensorConnections()) {
            // Returns the first match in set order; ids are assumed unique across connections.
            if (sensorConnection.getId().equals(sensorConnectionId))
                return sensorConnection;
        }
        return null;
    }

    /**
     * Centralised request for a SensorConnection based on the provided Connection Params.
     *
     * <li>If the SenorConnection is already in the SensorConnectionSet it will be returned.
     * <li> Otherwise a new SensorConnection is created and registered for callbacks.
     *
     * @param params   required connection parameters for the new SensorConnection
     * @param listener required registered listener for events relating to the SensorConnection
     * @return the existing or newly created SensorConnection.
     */
    public SensorConnection requestSensorConnection(ConnectionParams params, SensorConnection.Listener listener) {
        logger.i("requestSensorConnection", params);

        // Lookup and add happen under one lock so two concurrent requests for equal params never
        // create two connections.
        synchronized (state) {
            SensorConnection sensorConnection = getSensorConnection(params);
            if (sensorConnection == null) {
                logger.i("requestSensorConnection not found, creating");
                // The new connection reports back through mSensorConnectionObserver, which is how
                // it later removes itself from the set.
                sensorConnection = new SensorConnectionImplem(mContext, params, mSensorConnectionObserver, listener);
                state.sensorConnections.add(sensorConnection);
                logger.setPrefix(state.sensorConnections.size() + "");
            } else {
                logger.i("requestSensorConnection already exists", sensorConnection);
            }
            return sensorConnection;
        }
    }

    /**
     * <li>Disconnect all SensorConnections in the SensorConnectionSet.
     * <li>Clear the SensorConnectionSet.
     */
    public void disconnectAll() {
        logger.d("disconnectAll");

        // The set is copied and cleared under the lock, then disconnect() runs outside it, so
        // state callbacks that reenter removeSensorConnection cannot deadlock and simply find the
        // connection already gone.
        Collection<SensorConnection> toDisconnect;
        synchronized (state) {
            toDisconnect = new HashSet<>(state.sensorConnections);
            state.sensorConnections.clear();
        }

        for (SensorConnection sensorConnection : toDisconnect) {
            sensorConnection.disconnect();
        }

        logger.setPrefix("0");
    }

    /**
     * Get a copy of all the SensorConnections currently in the SensorConnectionSet.
     */
    public Collection<SensorConnection> getSensorConnections() {
        // Callers get a snapshot; changes to it never affect the set.
        synchronized (state) {
            return new HashSet<>(state.sensorConnections);
        }
    }

    private final SensorConnection.Observer mSensorConnectionObserver = new SensorConnection.Observer() {

        @Override
        public void onSensorConnectionStateChanged(SensorConnection sensorConnection, SensorConnectionState state) {
            logger.d("<< onSensorConnectionStateChanged", sensorConnection, state);
            // Other states leave the set unchanged.
            switch (state) {
                case DISCONNECTING:
                    // Remove now, without waiting for DISCONNECTED. Once removed from the set, any
                    // future connection request results in a new SensorConnection being created.
                    removeSensorConnection(sensorConnection);
                    break;
                case DISCONNECTED:
                    // Ensure that the SensorConnection is definitely removed from the set.
                    removeSensorConnection(sensorConnection);
                    break;
            }
        }

        @Override
        public void onDeviceDisconnectRequested(SensorConnection sensorConnection) {
            logger.d("<< onDeviceDisconnectRequested", sensorConnection);

            removeSensorConnection(sensorConnection);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentFirmwareVersion, String requiredFirmwareVersion) {
            logger.d("<< onFirmwareUpdateRequired", currentFirmwareVersion, requiredFirmwareVersion);
            observer.onFirmwareUpdateRequired(sensorConnection, currentFirmwareVersion, requiredFirmwareVersion);
        }

        @Override
        public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener, NetworkType... networkTypes) {
            return observer.startDiscovery(discoveryListener, networkTypes);
        }

        @Override
        public void stopDiscovery(DiscoveryListener discoveryListener) {
            observer.stopDiscovery(discoveryListener);
        }

    };

    private static class MustLock {

        final Set<SensorConnection> sensorConnections = new HashSet<>();

    }

}
