/*
 * Represents the device's reply reporting how much image data it has received. On success, the
 * size is read from the parameters after the response code.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.common.codecs.Decode;

public class DFU4CPR_ReportReceivedSizePacket extends DFU4CPR_Packet {

    /**
     * Holds the decoded size, or -1 when the reply was not SUCCESS.
     */
    private final long mReportedImageSize;

    public DFU4CPR_ReportReceivedSizePacket(final byte[] value) {
        super(Type.DFU4CPR_ReportReceivedSizePacket, value);

        // successfull() is usable here because the super constructor has already set the response
        // code. A successful reply must hold at least six bytes: opcode, code, and four size bytes
        // at offsets 2 to 5.
        if (successfull())
            mReportedImageSize = Decode.uint32(
                    value[DFU4CP_RESPONSE_PARAMS_OFFSET],
                    value[DFU4CP_RESPONSE_PARAMS_OFFSET+1],
                    value[DFU4CP_RESPONSE_PARAMS_OFFSET+2],
                    value[DFU4CP_RESPONSE_PARAMS_OFFSET+3]
                    );
        else {
            // Marks that no size was reported, so callers should check successfull() or test for
            // -1 before trusting the value.
            mReportedImageSize = -1;
        }
    }

    public long getReportedImageSize() {
        return mReportedImageSize;
    }

    @Override
    public String toString() {
        return "DFU4CPR_ReportReceivedSizePacket [mReportedImageSize=" + mReportedImageSize + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return DFU4CP_OpCode.REPORT_RECEIVED_SIZE.getCode();
    }

}
