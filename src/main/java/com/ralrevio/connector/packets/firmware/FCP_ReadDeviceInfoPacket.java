/*
 * Decodes a device-information payload made of fixed fields read by position. The fields are two
 * product id bytes, vendor id, hardware version, two model number bytes, two capability bytes and
 * four bootloader version bytes, 12 bytes in all. A 13th byte, when present, gives the platform
 * value; shorter payloads fall back to 2. Only toString exposes the fields.
 */
package com.ralrevio.connector.packets.firmware;

import java.util.Arrays;

public class FCP_ReadDeviceInfoPacket extends FCP_Packet {
    
    protected static final byte WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM = 2;

    private final byte productId[] = new byte[2];
    
    private final byte vendorId;

    private final byte hardwareVersion;

    private final byte modelNumber[] = new byte[2];

    private final byte deviceCapabilities[] = new byte[2];

    private final byte bootloaderVersion[] = new byte[4];

    private final byte wahooBluePlatform;
    
    public FCP_ReadDeviceInfoPacket(byte[] payload) {
        super(Type.FCP_ReadDeviceInfoPacket);
        
        productId[0] = payload[0];
        productId[1] = payload[1];
        vendorId = payload[2];
        hardwareVersion = payload[3];
        modelNumber[0] = payload[4];
        modelNumber[1] = payload[5];
        deviceCapabilities[0] = payload[6];
        deviceCapabilities[1] = payload[7];
        bootloaderVersion[0] = payload[8];
        bootloaderVersion[1] = payload[9];
        bootloaderVersion[2] = payload[10];
        bootloaderVersion[3] = payload[11];

        // A payload of exactly 12 bytes has no platform byte, so the default is used. Fewer than
        // 12 bytes throws ArrayIndexOutOfBoundsException at an earlier read.
        if (payload.length > 12) {
            wahooBluePlatform = payload[12];
        } else {
            wahooBluePlatform = WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM;
        }
    }

    @Override
    public String toString() {
        return "FCP_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId + ", hardwareVersion=" + hardwareVersion + ", modelNumber=" + Arrays.toString(modelNumber)
                + ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) + ", bootloaderVersion=" + Arrays.toString(bootloaderVersion) + ", wahooBluePlatform=" + wahooBluePlatform + "]";
    }
}
