/*
 * Keeps the network type it was given, and otherwise answers every query with nothing. It reports
 * HARDWARE_NOT_SUPPORTED, not enabled and not discovering. It lists no discoveries, hands out no
 * connections and records no refresh result.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Used as a placeholder for when the device does not support a stack.
 */
public class StubStack extends Stack {

    private static final Logger L = new Logger("StubStack");

    /**
     * The only state, set once in the constructor, so one class can stand for any network type.
     */
    private final HardwareConnectorTypes.NetworkType mNetworkType;

    public StubStack(Context context, HardwareConnectorTypes.NetworkType networkType, Observer observer) {
        super(context, observer);
        mNetworkType = networkType;
    }

    //
    // Stack API
    //

    
    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return mNetworkType;
    }

    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }

    //
    // Stack Impl
    //

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    /**
     * Adds nothing to the caller's set. The refresh method likewise writes no entry into its
     * results map, so this network type never appears there.
     */
    @Override
    public void getDiscoveredConnectionParams(Set<ConnectionParams> set) {
    }
    
    /**
     * Returns null for every request, so a caller asking this stack for a connection has to cope
     * with getting none back.
     */
    @Override
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams,
            SensorConnection.Listener sensorConnectionListener) {
        return null;
    }

    //
    // Impl Stack
    //

    @Override
    public void refreshDiscoveryState(Set<HardwareConnectorTypes.NetworkType> networkTypes,
            Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> refreshResults) {
    }

    @Override
    protected Logger L() {
        return L;
    }
}
