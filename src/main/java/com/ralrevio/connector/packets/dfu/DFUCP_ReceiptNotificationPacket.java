/*
 * Holds the byte count reported by a receipt notification, decoded once from the first four
 * payload bytes in the constructor.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.util.Convert;

public class DFUCP_ReceiptNotificationPacket extends DFUCP_Packet {
    
    private final long mReportedBytesReceived;
    
    public DFUCP_ReceiptNotificationPacket(byte[] payload) {
        super(Type.DFUCP_ReceiptNotificationPacket);
        // The payload needs at least four bytes; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        mReportedBytesReceived = Convert.decode4Bytes(payload[0], payload[1], payload[2], payload[3]);
    }
    
    public long getReportedBytesReceived() {
        return mReportedBytesReceived;
    }
    
    @Override
    public String toString() {
        return "DFUCP_ReceiptNotificationPacket [mReportedBytesReceived=" + mReportedBytesReceived + "]";
    }
    
}
