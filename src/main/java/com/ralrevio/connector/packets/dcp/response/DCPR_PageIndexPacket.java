/*
 * Holds the page index from a page response and builds the page requests: a one-byte get request,
 * and a three-byte set request of opcode, page index and auto-scroll time.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

/**
 * Decode a page index response.
 */
public class DCPR_PageIndexPacket extends DCPR_Packet {

    private final int pageIndex;

    public DCPR_PageIndexPacket(byte[] dcpr, int offset, DCPR_RspCode rspCode) {
        super(Type.DCPR_PageIndexPacket, rspCode);
        if (successfull()) {
            // Only a successful response is read. On failure the index is 0, which is also a real
            // page, so callers should check the response code.
            this.pageIndex = Decode.uint8(dcpr[offset]);
        } else {
            this.pageIndex = 0;
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public String toString() {
        return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()=" + getRspCode()
        + "]";
    }

    public static byte[] encodeGetRequest() {
        byte[] data = new byte[1];
        data[0] = DCP_OpCode.GET_PAGE.getCode();
        return data;
    }

    /**
     * Encode the set page request without auto scrolling.
     */
    public static byte[] encodeSetRequest(int pageIndex) {
        // Same layout as the two-argument form, with the auto-scroll time fixed at 0.
        byte[] data = new byte[3];
        data[0] = DCP_OpCode.SET_PAGE.getCode();
        data[1] = (byte) pageIndex;
        data[2] = 0;                    // auto advance time = 0
        return data;
    }

    /**
     * Encode the set page request.
     */
    public static byte[] encodeSetRequest(int pageIndex, int autoScrollTimeInSeconds) {
        byte[] data = new byte[3];
        data[0] = DCP_OpCode.SET_PAGE.getCode();
        // Only the low 8 bits are sent, so 256 becomes 0 and 257 becomes 1.
        data[1] = (byte) pageIndex;
        data[2] = (byte) autoScrollTimeInSeconds;
        return data;
    }
}
