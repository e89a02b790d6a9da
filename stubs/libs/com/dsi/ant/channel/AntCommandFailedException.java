// Stand-in for the ANT radio SDK class AntCommandFailedException.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;

/** A command to the radio failed; the response message is set when the radio answered with an error. */
public class AntCommandFailedException extends Exception {

    private final MessageFromHostType attemptedMessageType;
    private final AntCommandFailureReason failureReason;
    private final ChannelResponseMessage responseMessage;

    public AntCommandFailedException(MessageFromHostType attemptedMessageType, AntCommandFailureReason failureReason,
            ChannelResponseMessage responseMessage) {
        super(attemptedMessageType + " failed: " + failureReason);
        this.attemptedMessageType = attemptedMessageType;
        this.failureReason = failureReason;
        this.responseMessage = responseMessage;
    }

    public MessageFromHostType getAttemptedMessageType() {
        return attemptedMessageType;
    }

    public AntCommandFailureReason getFailureReason() {
        return failureReason;
    }

    public ChannelResponseMessage getResponseMessage() {
        return responseMessage;
    }
}
