// Stand-in for the ANT radio SDK class RequestAccessResult.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Outcome of a request for access to a device or of a device search. */
public enum RequestAccessResult {
    /**
     * Fewer codes than the real enum, which also has SEARCH_TIMEOUT.
     */
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, ADAPTER_NOT_DETECTED, DEPENDENCY_NOT_INSTALLED
}
