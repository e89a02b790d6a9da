// Stand-in for the ANT radio SDK class ChannelState.
package com.dsi.ant.message;

/** State of a channel; INVALID covers a channel that is neither searching nor tracking. */
public enum ChannelState {
    INVALID, SEARCHING, TRACKING
}
