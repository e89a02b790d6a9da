// Stand-in for the ANT radio SDK class BackgroundScanState.
package com.dsi.ant.channel;

/** State of the adapter's background scan. */
public class BackgroundScanState {

    private final boolean configured;
    private final boolean inProgress;

    public BackgroundScanState(boolean configured, boolean inProgress) {
        this.configured = configured;
        this.inProgress = inProgress;
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isInProgress() {
        return inProgress;
    }
}
