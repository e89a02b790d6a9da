// Stand-in for the ANT radio SDK class MessageFromHostType.
package com.dsi.ant.message.fromhost;

/** Kinds of message the host sends to the radio. */
public enum MessageFromHostType {
    CHANNEL_PERIOD
}
