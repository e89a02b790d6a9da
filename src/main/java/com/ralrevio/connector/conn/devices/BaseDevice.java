/*
 * Abstract base for a sensor device. It holds the context, the ConnectionParams that identify the
 * device, and an Observer that receives state, error, firmware and capability events and can also
 * start or stop discovery. Subclasses register CharacteristicHelper instances in a concurrent map,
 * at most one per concrete class. Each incoming packet is handed to every helper, and capability
 * queries are answered by merging or searching the helpers' capabilities. Subclasses supply the
 * logger, init, the connection state and disconnect.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseDevice {

    /**
     * Callbacks through which a device reports upward. It also exposes discovery, so a device can
     * start or stop a scan itself.
     */
    public interface Observer {
        void onDeviceConnectionStateChanged(BaseDevice device, HardwareConnectorEnums.SensorConnectionState newState);

        void onDeviceError(BaseDevice device, HardwareConnectorEnums.SensorConnectionError error);

        void onFirmwareUpdateRequired(BaseDevice device, String current, String required);

        void onNewCapabilityDetected(BaseDevice device, Capability.CapabilityType type);

        DiscoveryResult startDiscovery(DiscoveryListener listener, HardwareConnectorTypes.NetworkType... networkTypes);

        void stopDiscovery(DiscoveryListener listener);
    }

    private final Context mContext;

    // ConnectionParams can be thought of as a device address.
    private final ConnectionParams mConnectionParams;

    private final Observer mObserver;

    /**
     * Keyed by each helper's concrete class. ConcurrentHashMap iterators do not throw
     * ConcurrentModificationException, so a helper can be registered while packets or capability
     * queries iterate the map.
     */
    protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelpers
        = new ConcurrentHashMap<Class<? extends CharacteristicHelper>, CharacteristicHelper>();

    protected BaseDevice(Context context, ConnectionParams connectionParams, Observer observer) {
        mContext = context;
        mConnectionParams = connectionParams;
        mObserver = observer;
    }

    protected abstract Logger L();

    public abstract void init();

    public final Context getContext() {
        return mContext;
    }

    public String getName() {
        return getConnectionParams().getName();
    }

    public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();

    public int getRssi() {
        HardwareConnectorEnums.SensorConnectionState state = getConnectionState();
        // Returns 0 whenever the device is not connected, even if the params still hold a value
        // such as the -55 set for simulated params.
        return state.isConnected() ? mConnectionParams.getRssi() : 0;
    }

    public ConnectionParams getConnectionParams() {
        return mConnectionParams;
    }

    public final ProductType getProductType() {
        return getConnectionParams().getProductType();
    }

    public final Observer getObserver() {
        return mObserver;
    }

    public abstract void disconnect();

    public Collection<Capability.CapabilityType> getCurrentCapabilities() {
        // A set, so a capability offered by more than one helper appears only once.
        HashSet<Capability.CapabilityType> caps = new HashSet<Capability.CapabilityType>();

        Collection<CharacteristicHelper> helpers = mHelpers.values();
        for (CharacteristicHelper helper : helpers) {
            caps.addAll(helper.getCapabilities());
        }

        return caps;
    }

    public Capability getCurrentCapability(Capability.CapabilityType ct) {
        Collection<CharacteristicHelper> helpers = mHelpers.values();

        // ConcurrentHashMap has no fixed iteration order. If two helpers offer the same type,
        // which helper's capability is returned is not defined.
        for (CharacteristicHelper helper : helpers) {
            Capability c = helper.getCapability(ct);
            if (c != null) {
                return c;
            }
        }

        return null;
    }

    protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
        // A snapshot copy, so later registrations do not change the returned map.
        return new HashMap<Class<? extends CharacteristicHelper>, CharacteristicHelper>(mHelpers);
    }

    public <T extends CharacteristicHelper> T getCharacteristicHelper(Class<T> clazz) {
        // The lookup uses the exact class. A helper registered as a subclass is not found through
        // its superclass, and cast returns null when nothing is registered.
        return clazz.cast(mHelpers.get(clazz));
    }

    protected void registerHelper(CharacteristicHelper helper) {
        // The map is updated before the duplicate check. If a helper of the same class was already
        // present, the new one has already replaced it when the AssertionError is thrown.
        CharacteristicHelper old = mHelpers.put(helper.getClass(), helper);
        String name = helper.getClass().getSimpleName();

        if (old != null) {
            throw new AssertionError("Helper already registered for type " + name);
        }
        
        L().i("registerHelper", name);
    }

    protected void processPacket(Packet p) {
        Collection<CharacteristicHelper> helpers = mHelpers.values();
        // Packets are not filtered here; every registered helper receives every packet.
        for (CharacteristicHelper helper : helpers) {
            helper.processPacket(p);
        }
    }

}
