// Stand-in for the ANT radio SDK class BurstState.
package com.dsi.ant.channel;

/** State of the adapter's burst transfers. */
public class BurstState {

    private final boolean transmitInProgress;

    public BurstState(boolean transmitInProgress) {
        this.transmitInProgress = transmitInProgress;
    }

    public boolean isTransmitInProgress() {
        return transmitInProgress;
    }
}
