// Stand-in for the ANT radio SDK class AntMessageParcel.
package com.dsi.ant.message.ipc;

/** A message from the radio as it crosses to the app: its content bytes, channel number first. */
public class AntMessageParcel {

    private final byte[] messageContent;

    public AntMessageParcel(byte[] messageContent) {
        this.messageContent = messageContent;
    }

    public byte[] getMessageContent() {
        return messageContent;
    }
}
