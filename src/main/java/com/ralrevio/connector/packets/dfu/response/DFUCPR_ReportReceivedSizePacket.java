/*
 * Response to the received-size query. The parent parses the response code first, and the
 * constructor reads the size only when that code is SUCCESS.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.common.codecs.Decode;

public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {
    
    private final long mReportedImageSize;
    
    public DFUCPR_ReportReceivedSizePacket(byte[] payload) {
        super(Type.DFUCPR_ReportReceivedSizePacket, payload);
        // On success the payload needs six bytes: op code, response code, and a 32-bit size
        // starting at the parameters offset.
        if (successfull()) {
            mReportedImageSize = Decode.uint32(payload[DFUCP_RESPONSE_PARAMS_OFFSET + 0],
                                               payload[DFUCP_RESPONSE_PARAMS_OFFSET + 1],
                                               payload[DFUCP_RESPONSE_PARAMS_OFFSET + 2],
                                               payload[DFUCP_RESPONSE_PARAMS_OFFSET + 3]);            
        } else {
            // -1 marks a failed response. No unsigned 32-bit value held in a long can equal it.
            mReportedImageSize = -1;
        }
    }
    
    public static byte encodeRequest() {
        return DFUCP_OpCode.REPORT_RECEIVED_SIZE.getCode();
    }
    
    public long getReportedImageSize() {
        return mReportedImageSize;
    }
    
    @Override
    public String toString() {
        return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize=" + mReportedImageSize
                + ", getRspCode()=" + getRspCode() + "]";
    }
    
}
