// Stand-in for the ANT radio SDK class DataMessage.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

/** A data message: channel number, eight payload bytes, then optional extended data. */
public abstract class DataMessage {

    private static final int PAYLOAD_END = 9;

    private final byte[] content;

    DataMessage(AntMessageParcel parcel) {
        content = parcel.getMessageContent();
    }

    public byte[] getPayload() {
        return Arrays.copyOfRange(content, 1, PAYLOAD_END);
    }

    public boolean hasExtendedData() {
        return content.length > PAYLOAD_END;
    }

    public ExtendedData getExtendedData() {
        return hasExtendedData() ? new ExtendedData(Arrays.copyOfRange(content, PAYLOAD_END, content.length)) : null;
    }
}
