/*
 * Tracks a device's link state, the uptime at which that state was last set, and the latest signal
 * strength reading, and reports them to registered Connection listeners. Each connection hook
 * inherited from the base class calls setState. setState records the new state and time under the
 * lock and, only when the state actually changes, posts onStateChanged to the callback handler.
 * onRssi stores the value and calls listeners directly on the calling thread. The state starts as
 * CONNECTING, with the time taken at construction.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Connection;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class Conn_Helper extends CharacteristicHelper implements Connection {

    private static final Logger L = new Logger("Conn_Helper");

    public interface Observer extends CharacteristicHelper.Observer {

        boolean sendGetRssi();

    }

    private static class MustLock {

        Connection.State state = Connection.State.CONNECTING;

        long timeMs = TimePeriod.upTimeMs();

        int rssi = 0;
    }

    /**
     * A copy-on-write set, so iteration in onRssi and in the posted runnable works on a snapshot
     * while listeners are added or removed concurrently. A listener added twice is kept once.
     */
    private final CopyOnWriteArraySet<Connection.Listener> mListeners = new CopyOnWriteArraySet<Connection.Listener>();

    private final MustLock ML = new MustLock();

    public Conn_Helper(Observer observer) {
        super(observer);
    }

    // //////////////////////////////////////////////
    // Instance Methods
    // //////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        // Not used
    }

    @Override
    public void addListener(Connection.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Connection.State getConnectionState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    /**
     * Reports this helper's own tracked state rather than asking the observer, as the base class
     * method does.
     */
    @Override
    public boolean isConnected() {
        synchronized (ML) {
            return (ML.state == Connection.State.CONNECTED);
        }
    }

    public void onRssi(int rssi) {
        L.i("onRssi", rssi);
        synchronized (ML) {
            ML.rssi = rssi;
            // Listeners run synchronously while ML is held, so a slow listener delays getRssi,
            // getConnectionState and setState on other threads.
            for (Connection.Listener listener : mListeners) {
                listener.onRssi(rssi);
            }
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        setState(Connection.State.CONNECTED);
    }

    @Override
    public void onDeviceConnecting() {
        super.onDeviceConnecting();
        setState(Connection.State.CONNECTING);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        setState(Connection.State.DISCONNECTED);
    }

    @Override
    public void onDeviceDisconnecting() {
        super.onDeviceDisconnecting();
        setState(Connection.State.DISCONNECTING);
    }

    @Override
    public void removeListener(Connection.Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyStateChanged(final Connection.State newState, final Connection.State oldState) {
        L.i("notifyStateChanged", newState, oldState);
        if (mListeners.isEmpty())
            return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Connection.Listener listener : mListeners)
                    listener.onStateChanged(newState, oldState);
            }
        });
    }

    private void setState(Connection.State newState) {
        synchronized (ML) {
            final Connection.State oldState = ML.state;
            ML.state = newState;
            // The timestamp is refreshed even when the state is unchanged, so
            // getConnectionStateTime restarts on a repeated state, while listeners hear only of
            // real changes.
            ML.timeMs = TimePeriod.upTimeMs();
            if (newState != oldState)
                notifyStateChanged(newState, oldState);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public TimePeriod getConnectionStateTime() {
        synchronized (ML) {
            return TimePeriod.upTimeElapsed(ML.timeMs);
        }

    }

    @Override
    public boolean sendGetRssi() {
        // The cast holds because the constructor accepts only a Conn_Helper.Observer.
        return ((Observer) getObserver()).sendGetRssi();
    }

    @Override
    public int getRssi() {
        synchronized (ML) {
            return ML.rssi;
        }

    }

    // ////////////////////////////////////////
    // Capability
    // ////////////////////////////////////////

    public void registerCapability() {
        // The base class stores each type once and notifies the observer only on the first call,
        // so repeated calls have no further effect.
        registerCapability(Capability.CapabilityType.Connection);
    }
}
