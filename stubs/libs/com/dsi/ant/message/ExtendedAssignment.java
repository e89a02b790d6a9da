// Stand-in for the ANT radio SDK class ExtendedAssignment.
package com.dsi.ant.message;

/** Extra features asked for when a channel is assigned. */
public class ExtendedAssignment {

    private boolean backgroundScanning;

    public void enableBackgroundScanning() {
        backgroundScanning = true;
    }
}
