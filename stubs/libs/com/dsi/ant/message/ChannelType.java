// Stand-in for the ANT radio SDK class ChannelType.
package com.dsi.ant.message;

/** Direction and role of a channel. */
public enum ChannelType {
    BIDIRECTIONAL_SLAVE
}
