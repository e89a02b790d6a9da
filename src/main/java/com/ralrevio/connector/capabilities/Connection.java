/*
 * Exposes the link's state, how long it has held that state and its signal strength; state changes
 * reach listeners as new and old state pairs.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimePeriod;

/**
 * The state and signal strength of the link to a device.
 */
public interface Connection extends Capability {

    public enum State {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED;
    }

    public interface Listener {

        public void onRssi(int rssi);

        /**
         * Both states are given so a listener can react to a specific transition, such as
         * CONNECTED to DISCONNECTING.
         */
        public void onStateChanged(State newState, State oldState);

    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public State getConnectionState();

    /**
     * @return how long the link has been in its current state.
     */
    public TimePeriod getConnectionStateTime();

    /**
     * Asks for a new RSSI reading, which comes to Listener.onRssi.
     */
    public boolean sendGetRssi();

    /**
     * Read directly, without the request that sendGetRssi makes.
     */
    public int getRssi();

}
