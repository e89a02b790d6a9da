// Stand-in for the ANT radio SDK class AntMessageFromHost.
package com.dsi.ant.message.fromhost;

/** A message the host sends to the radio. */
public abstract class AntMessageFromHost {

    public abstract byte[] getMessageContent(int channelNumber, int networkNumber);

    public abstract MessageFromHostType getMessageType();

    protected String toStringHeader() {
        return getMessageType().toString();
    }
}
