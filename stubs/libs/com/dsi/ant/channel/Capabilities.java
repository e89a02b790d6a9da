// Stand-in for the ANT radio SDK class Capabilities.
package com.dsi.ant.channel;

/** Features a channel must support to be acquired. */
public class Capabilities {

    private boolean backgroundScanning;

    public void supportBackgroundScanning(boolean backgroundScanning) {
        this.backgroundScanning = backgroundScanning;
    }
}
