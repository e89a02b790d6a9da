// Stand-in for the ANT radio SDK class BroadcastDataMessage.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** A broadcast data message. */
public class BroadcastDataMessage extends DataMessage {

    public BroadcastDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }
}
