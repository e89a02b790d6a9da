// Stand-in for the ANT radio SDK class ChannelNotAvailableReason.
package com.dsi.ant.channel;

/** Why no channel could be acquired. */
public enum ChannelNotAvailableReason {
    UNKNOWN,
    ALL_CHANNELS_IN_USE
}
