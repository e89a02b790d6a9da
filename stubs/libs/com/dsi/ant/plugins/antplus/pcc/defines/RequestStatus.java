// Stand-in for the ANT radio SDK class RequestStatus.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Outcome of a command sent to a device. */
public enum RequestStatus {
    SUCCESS, FAIL_PLUGINS_SERVICE_VERSION
}
