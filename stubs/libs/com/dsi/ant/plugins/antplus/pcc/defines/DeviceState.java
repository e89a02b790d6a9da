// Stand-in for the ANT radio SDK class DeviceState.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** State of the link between a plugin connection and its device. */
public enum DeviceState {
    /**
     * The real enum also has PROCESSING_REQUEST.
     */
    DEAD, CLOSED, SEARCHING, TRACKING, UNRECOGNIZED
}
