/*
 * Base for one radio stack: subclasses report the network type, enabled and hardware state, and
 * discovery status, while this class keeps a SensorConnectionSet that holds the stack's sensor
 * connections. Connection requests, lookups and disconnects are passed straight to that set. The
 * set reports back through a private observer, which forwards discovery start and stop requests
 * and firmware-update notices to the stack's own Observer. Firmware notices gain this stack as the
 * source, so the owner of the Observer drives discovery for the set.
 */
package com.ralrevio.connector.conn.stacks;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnectionSet;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class Stack {

    /**
     * Implemented by the owner of the stack. As a DiscoveryListener it also receives discovery
     * results, and the connection set's discovery requests end up in its startDiscovery and
     * stopDiscovery.
     */
    public interface Observer extends DiscoveryListener {

        void onHardwareStateChanged(Stack stack, HardwareConnectorEnums.HardwareConnectorState state);

        void onFirmwareUpdateRequired(Stack stack, SensorConnection sensorConnection, String serialNumber,
                                      String fwVersion);

        DiscoveryResult startDiscovery(DiscoveryListener discoveryListener,
                                       HardwareConnectorTypes.NetworkType... networkTypes);

        void stopDiscovery(DiscoveryListener discoveryListener);
    }

    protected final Context mContext;

    protected final Observer mObserver;

    public Stack(Context context, Observer observer) {
        mContext = context;
        mObserver = observer;
        // L() is abstract and is called here before the subclass constructor body has run, so its
        // implementation must not depend on subclass instance fields. The tag it gives is handed
        // to the connection set for its logging.
        final String tag = L().getTag();
        // mSensorConnectionSetObserver is a field initializer, so it is already assigned when this
        // line runs and the set never receives null.
        mSensorConnectionSet = new SensorConnectionSet(mContext, tag, mSensorConnectionSetObserver);
    }

    public abstract HardwareConnectorTypes.NetworkType getNetworkType();

    public abstract boolean isEnabled();

    public abstract HardwareConnectorEnums.HardwareConnectorState getHardwareState();

    /**
     * Fills the caller's set rather than returning a new one.
     */
    public abstract void getDiscoveredConnectionParams(Set<ConnectionParams> discoveredConnectionParams);

    public abstract boolean isDiscovering();

    public abstract void refreshDiscoveryState(Set<HardwareConnectorTypes.NetworkType> supportedNetworkTypes,
                                               Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> resultCodes);

    // ================================================================================================================
    // SensorConnectionSet
    // ================================================================================================================

    private final SensorConnectionSet mSensorConnectionSet;

    /**
     * Adapts the set's observer interface to this stack's Observer. Discovery calls pass through
     * unchanged, and the firmware notice gains Stack.this so the owner knows which stack raised
     * it.
     */
    private final SensorConnectionSet.Observer mSensorConnectionSetObserver = new SensorConnectionSet.Observer() {
        @Override
        public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener,
                                              HardwareConnectorTypes.NetworkType... networkTypes) {
            return mObserver.startDiscovery(discoveryListener, networkTypes);
        }

        @Override
        public void stopDiscovery(DiscoveryListener discoveryListener) {
            mObserver.stopDiscovery(discoveryListener);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String serialNumber, String fwVersion) {
            L().d("<< onFirmwareUpdateRequired", fwVersion);
            mObserver.onFirmwareUpdateRequired(Stack.this, sensorConnection, serialNumber, fwVersion);
        }
    };

    public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener scl) {
        L().i("requestSensorConnection", connectionParams);
        return mSensorConnectionSet.requestSensorConnection(connectionParams, scl);
    }

    public void disconnectAll() {
        L().d("disconnectAll");
        mSensorConnectionSet.disconnectAll();
    }

    /**
     * Here this only disconnects every connection in the set, the same as disconnectAll;
     * subclasses that hold radio resources can extend it.
     */
    public void shutdown() {
        L().d("shutdown");
        mSensorConnectionSet.disconnectAll();
    }

    protected abstract Logger L();

    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        return mSensorConnectionSet.getSensorConnection(connectionParams);
    }

    /**
     * Looks a connection up by a text description instead of by params; the connection set
     * resolves both forms.
     */
    public SensorConnection getSensorConnection(String connectionDescr) {
        return mSensorConnectionSet.getSensorConnection(connectionDescr);
    }

    public Collection<SensorConnection> getSensorConnections() {
        return mSensorConnectionSet.getSensorConnections();
    }

    protected Context getContext() {
        return mContext;
    }

}
