/*
 * Holds the product id and hardware version decoded from a 4-byte payload as two unsigned 16-bit
 * values.
 */
package com.ralrevio.connector.packets.dfu4;

public class DFU4CP_RequestProductInfoPacket extends DFU4CP_Packet {
    
    private final int mProductId;
    private final int mHardwareVersion;
    
    public DFU4CP_RequestProductInfoPacket(byte[] payload) {
        super(Type.DFU4CP_RequestProductInfoPacket);
        // Two little-endian 16-bit fields
        mProductId = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
        // The payload needs at least four bytes. For example, bytes 02 01 give 0x0102, which is
        // 258.
        mHardwareVersion = (payload[2] & 0xFF) | ((payload[3] & 0xFF) << 8);
    }

    public int getProductId() {
        return mProductId;
    }
    
    @Override
    public String toString() {
        return "DFU4CP_RequestProductInfoPacket [mProductId=" + mProductId + " mHardwareVersion=" + mHardwareVersion + "]";
    }

}
