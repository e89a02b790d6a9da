// Stand-in for the ANT radio SDK class ChannelNotAvailableException.
package com.dsi.ant.channel;

/** No channel of the radio could be acquired. */
public class ChannelNotAvailableException extends Exception {

    public ChannelNotAvailableException(ChannelNotAvailableReason reason, String message) {
        super(reason + ": " + message);
    }
}
