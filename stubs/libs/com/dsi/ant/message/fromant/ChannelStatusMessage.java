// Stand-in for the ANT radio SDK class ChannelStatusMessage.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** A channel status: channel number, then the state in the two low bits (2 searching, 3 tracking). */
public class ChannelStatusMessage {

    private final byte[] content;

    public ChannelStatusMessage(AntMessageParcel parcel) {
        content = parcel.getMessageContent();
    }

    public ChannelState getChannelState() {
        // States 0 and 1 also give INVALID here, while the SDK reports them as UNASSIGNED and
        // ASSIGNED.
        switch (content[1] & 0x03) {
            case 2:
                return ChannelState.SEARCHING;
            case 3:
                return ChannelState.TRACKING;
            default:
                return ChannelState.INVALID;
        }
    }
}
