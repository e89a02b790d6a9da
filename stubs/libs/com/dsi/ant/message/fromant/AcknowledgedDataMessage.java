// Stand-in for the ANT radio SDK class AcknowledgedDataMessage.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** An acknowledged data message. */
public class AcknowledgedDataMessage extends DataMessage {

    public AcknowledgedDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }
}
