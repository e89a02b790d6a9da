package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base class for BLE specific classes that implement {@link Capability}s.
 */
public abstract class CharacteristicHelper {

    private static final Logger L = new Logger("CharacteristicHelper");

    /**
     * This should be used to communicate with the owning device.
     */
    public interface Observer {

        /** The device which owns this CharacteristicHelper is connected */
        boolean isConnected();

        /** The type of product this is BLE device */
        ProductType getProductType();

        /** Called when a new capability has been registered */
        void onNewCapabilityDetected(CapabilityType capabilityType);

        /** Called to find another CharacteristicHelper */
        Capability getCurrentCapability(CapabilityType capabilityType);
    }

    /**
     * Groups the state that must only be read or written while holding the lock on ML.
     */
    private static final class MustLock {

        final Set<CapabilityType> capabilities = new HashSet<CapabilityType>();

        boolean enabled = true;
    }

    private final MustLock ML = new MustLock();

    /**
     * Used to callback into the device that owns this {@link CharacteristicHelper}.
     */
    private final Observer mObserver;

    /** Utility used by concrete classes */
    protected final Handler mCallbackHandler = Handler.main("CharacteristicHelper");

    /**
     * Handles a packet received for this helper.
     */
    public abstract void processPacket(Packet packet);

    /**
     * Implemented by concrete classes to clear out any listeners. Called when {@link #onDeviceConnectionStateChanged(SensorConnectionState)} is called with
     * DISCONNECTING or DISCONNECTED.
     */
    protected abstract void clearListeners();

    /**
     * Construct a new {@link CharacteristicHelper} and register the {@link Observer observer}.
     * 
     * @param observer
     */
    public CharacteristicHelper(Observer observer) {
        mObserver = observer;
    }

    // ////////////////////////////////////////
    // Capability Implementation
    // ////////////////////////////////////////

    public void disable() {
        final boolean wasEnabled;
        synchronized (ML) {
            wasEnabled = ML.enabled;
            ML.enabled = false;
        }
        // Logs only on an actual transition, so repeated disable calls stay quiet.
        if (wasEnabled)
            L.i("disable", getClass().getSimpleName());
    }

    public void enable() {
        final boolean wasEnabled;
        synchronized (ML) {
            wasEnabled = ML.enabled;
            ML.enabled = true;
        }
        if (!wasEnabled)
            L.i("enable", getClass().getSimpleName());
    }

    public Collection<CapabilityType> getCapabilities() {
        synchronized (ML) {
            // Returns a copy so callers can iterate without holding the lock while capabilities
            // are added.
            return new ArrayList<CapabilityType>(ML.capabilities);
        }
    }

    public Capability getCapability(CapabilityType capabilityType) {
        // Returns this helper itself when the type is registered, or null otherwise.
        if (getCapabilities().contains(capabilityType)) {
            return (Capability) this;
        } else {
            return null;
        }
    }

    public boolean isEnabled() {
        synchronized (ML) {
            return ML.enabled;
        }
    }

    // ////////////////////////////////////////
    // Subclass utilities
    // ////////////////////////////////////////

    /**
     * @return the owner which implements {@link Observer}
     */
    protected Observer getObserver() {
        return mObserver;
    }

    /**
     * This can be called by the CharacteristicHelper when the a 'feature' packet has been received with this capability set.
     * <p>
     * Can be called more than once but only the first added is stored and will prompt the device to notify of a new capability.
     */
    protected void registerCapability(CapabilityType capabilityType) {
        // The contains check and the add happen under one lock, so a type is reported only once
        // even if several threads register it at the same time.
        synchronized (ML) {
            if (!ML.capabilities.contains(capabilityType)) {
                ML.capabilities.add(capabilityType);
                L.i("registerCapability", capabilityType.name());
                // The observer is called later on the callback handler, not under the lock and not
                // on the caller's thread.
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getObserver().onNewCapabilityDetected(capabilityType);
                    }
                });
            }
        }
    }

    /**
     * @return the connection state of the device that created this helper
     */
    protected boolean isConnected() {
        return mObserver.isConnected();
    }

    /**
     * Called when a device's state is changed. A {@link CharacteristicHelper} may implement {@link #onDeviceConnected()},
     * {@link #onDeviceConnecting()} or {@link #onDeviceDisconnected()} to manage internal state.
     * 
     * @param state
     */
    public final void onDeviceConnectionStateChanged(HardwareConnectorEnums.SensorConnectionState state) {
        // For every non-connected state, onDeviceNotConnected runs first, then the specific hook.
        // On the two disconnect states clearListeners runs last, so the hooks can still notify
        // listeners.
        switch (state) {
        case DISCONNECTED:
            onDeviceNotConnected();
            onDeviceDisconnected();
            clearListeners();
            break;
        case CONNECTING:
            onDeviceNotConnected();
            onDeviceConnecting();
            break;
        case CONNECTED:
            onDeviceConnected();
            break;
        case DISCONNECTING:
            onDeviceNotConnected();
            onDeviceDisconnecting();
            clearListeners();
            break;
        }
    }

    /**
     * Called by {@link #onDeviceConnectionStateChanged(SensorConnectionState)} when the state is changed to connected.
     */
    protected void onDeviceConnected() {
    }

    /**
     * Called by {@link #onDeviceConnectionStateChanged(SensorConnectionState)} when the state is changed to connecting.
     */
    protected void onDeviceConnecting() {
    }

    /**
     * This is called when the state is CONNECTING, DISCONNECTING or DISCONNECTED.
     */
    protected void onDeviceNotConnected() {
    }

    /**
     * Called by {@link #onDeviceConnectionStateChanged(SensorConnectionState)} when the state is changed to disconnecting.
     */
    protected void onDeviceDisconnecting() {
    }

    /**
     * Called by {@link #onDeviceConnectionStateChanged(SensorConnectionState)} when the state is changed to disconnected.
     */
    protected void onDeviceDisconnected() {
    }
}
