// Stand-in for the ANT radio SDK class EventCode.
package com.dsi.ant.message;

/** Event reported by a channel. */
public enum EventCode {
    CHANNEL_CLOSED, RX_FAIL_GO_TO_SEARCH, TRANSFER_TX_COMPLETED, TRANSFER_TX_FAILED
}
