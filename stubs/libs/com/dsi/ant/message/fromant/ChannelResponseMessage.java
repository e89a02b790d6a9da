// Stand-in for the ANT radio SDK class ChannelResponseMessage.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ResponseCode;

/** The radio's answer to a command. */
public class ChannelResponseMessage {

    private final ResponseCode responseCode;

    public ChannelResponseMessage(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }
}
