// Stand-in for the ANT radio SDK class ChannelEventMessage.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** A channel event: channel number, message id 1, event code; codes without a constant give null. */
public class ChannelEventMessage {

    private final byte[] content;

    public ChannelEventMessage(AntMessageParcel parcel) {
        content = parcel.getMessageContent();
    }

    public EventCode getEventCode() {
        // Only four codes are mapped here, while the SDK's EventCode covers many more channel
        // events.
        switch (content[2]) {
            case 0x05:
                return EventCode.TRANSFER_TX_COMPLETED;
            case 0x06:
                return EventCode.TRANSFER_TX_FAILED;
            case 0x07:
                return EventCode.CHANNEL_CLOSED;
            case 0x08:
                return EventCode.RX_FAIL_GO_TO_SEARCH;
            default:
                return null;
        }
    }
}
