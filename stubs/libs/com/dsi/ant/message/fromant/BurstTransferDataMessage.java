// Stand-in for the ANT radio SDK class BurstTransferDataMessage.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** One packet of a burst transfer. */
public class BurstTransferDataMessage extends DataMessage {

    public BurstTransferDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }
}
