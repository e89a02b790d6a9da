/*
 * Holds the product id decoded once from the first two payload bytes of a product-id reply.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.util.Convert;

public class DFUCP_RequestProductIdPacket extends DFUCP_Packet {
    
    private final int mProductId;
    
    public DFUCP_RequestProductIdPacket(byte[] payload) {
        super(Type.DFUCP_RequestProductIdPacket);
        // The payload needs at least two bytes, or indexing throws.
        mProductId = Convert.decode2Bytes(payload[0], payload[1]);
    }

    public int getProductId() {
        return mProductId;
    }
    
    @Override
    public String toString() {
        return "DFUCP_RequestProductIdPacket [mProductId=" + mProductId + "]";
    }

}
