/*
 * Holds bootloader details decoded from an 8-byte payload as four unsigned 16-bit values.
 */
package com.ralrevio.connector.packets.dfu4;

public class DFU4CP_RequestDfuInfoPacket extends DFU4CP_Packet {
    
    private final int mBootLoaderVersionNumber;
    private final int mBootLoaderVendor;
    private final int mBootLoaderDeviceCfg;
    private final int mBootLoaderRevision;
    
    public DFU4CP_RequestDfuInfoPacket(byte[] payload) {
        super(Type.DFU4CP_RequestDfuInfoPacket);
        // Four little-endian 16-bit fields
        mBootLoaderVersionNumber = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
        // Each field is masked so that sign extension cannot leak in. For example, bytes 34 12
        // give 0x1234. The payload needs at least eight bytes.
        mBootLoaderVendor = (payload[2] & 0xFF) | ((payload[3] & 0xFF) << 8);
        mBootLoaderDeviceCfg = (payload[4] & 0xFF) | ((payload[5] & 0xFF) << 8);
        mBootLoaderRevision = (payload[6] & 0xFF) | ((payload[7] & 0xFF) << 8);
    }
    
    /**
     * Returns only the version number; vendor, configuration and revision appear only in toString.
     */
    public int getBootloaderInfo() {
        return mBootLoaderVersionNumber;
    }
    
    @Override
    public String toString() {
        return "DFU4CP_RequestDfuInfoPacket [mBootLoaderVersionNumber=" + mBootLoaderVersionNumber
        										+ " mBootLoaderVendor=" + mBootLoaderVendor
        										+ " mBootLoaderDeviceCfg=" + mBootLoaderDeviceCfg
        										+ " mBootLoaderRevision=" + mBootLoaderRevision
        										+ "]";
    }
}
