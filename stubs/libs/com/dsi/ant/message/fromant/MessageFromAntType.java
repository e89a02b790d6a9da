// Stand-in for the ANT radio SDK class MessageFromAntType.
package com.dsi.ant.message.fromant;

/** Kinds of message the radio sends on a channel. */
public enum MessageFromAntType {
    BROADCAST_DATA, ACKNOWLEDGED_DATA, BURST_TRANSFER_DATA, CHANNEL_EVENT, CHANNEL_STATUS
}
