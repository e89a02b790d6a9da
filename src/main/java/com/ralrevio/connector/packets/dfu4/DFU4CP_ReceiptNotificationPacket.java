/*
 * Holds the byte count from a receipt notification, decoded once from the first four payload
 * bytes.
 */
package com.ralrevio.connector.packets.dfu4;

import com.ralrevio.connector.util.Convert;

public class DFU4CP_ReceiptNotificationPacket extends DFU4CP_Packet {
    
    private final long mReportedBytesReceived;
    
    public DFU4CP_ReceiptNotificationPacket(byte[] payload) {
        super(Type.DFU4CP_ReceiptNotificationPacket);
        // The payload needs at least four bytes; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        mReportedBytesReceived = Convert.decode4Bytes(payload[0], payload[1], payload[2], payload[3]);
    }
    
    public long getReportedBytesReceived() {
        return mReportedBytesReceived;
    }
    
    @Override
    public String toString() {
        return "DFU4CP_ReceiptNotificationPacket [mReportedBytesReceived=" + mReportedBytesReceived + "]";
    }
    
}
