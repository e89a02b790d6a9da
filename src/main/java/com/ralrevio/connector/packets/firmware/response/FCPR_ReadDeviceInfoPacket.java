/*
 * Decodes the reply to a read-device-info command and builds that command. It also exposes the
 * identity fields that FCPR_InitDataTansferPacket copies into its request. On success the 12 fixed
 * bytes follow the answered op code and response code, so each field sits two places later than in
 * FCP_ReadDeviceInfoPacket. An optional 15th byte supplies the platform value. On failure every
 * field, the platform byte included, is zero.
 */
package com.ralrevio.connector.packets.firmware.response;

import java.util.Arrays;

public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {

    /**
     * Sent after the op code, low byte first; its value is fixed and never read from a reply.
     */
    private static final int WF_WFCP_PASSCODE = 0xFCEE;
    
    private static final byte WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM = 2;

    private final byte productId[] = new byte[2];
    
    private final byte vendorId;

    private final byte hardwareVersion;

    private final byte modelNumber[] = new byte[2];

    private final byte deviceCapabilities[] = new byte[2];

    private final byte bootloaderVersion[] = new byte[4];

    private final byte wahooBluePlatform;

    public FCPR_ReadDeviceInfoPacket(byte[] payload) {
        super(Type.FCPR_ReadDeviceInfoPacket, payload);
        
        if (successfull()) {
            productId[0] = payload[2];
            productId[1] = payload[3];
            vendorId = payload[4];
            hardwareVersion = payload[5];
            modelNumber[0] = payload[6];
            modelNumber[1] = payload[7];
            deviceCapabilities[0] = payload[8];
            deviceCapabilities[1] = payload[9];
            bootloaderVersion[0] = payload[10];
            bootloaderVersion[1] = payload[11];
            bootloaderVersion[2] = payload[12];
            bootloaderVersion[3] = payload[13];
            
            // A successful payload of exactly 14 bytes takes the default of 2. One shorter than 14
            // throws ArrayIndexOutOfBoundsException at an earlier read.
            if (payload.length > 14) {
                wahooBluePlatform = payload[14];
            } else {
                wahooBluePlatform = WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM;
            }
        } else {
            productId[0] = 0;
            productId[1] = 0;
            vendorId = 0;
            hardwareVersion = 0;
            modelNumber[0] = 0;
            modelNumber[1] = 0;
            deviceCapabilities[0] = 0;
            deviceCapabilities[1] = 0;
            bootloaderVersion[0] = 0;
            bootloaderVersion[1] = 0;
            bootloaderVersion[2] = 0;
            bootloaderVersion[3] = 0;
            // Zero here, unlike the successful short-payload case, which uses 2.
            wahooBluePlatform = 0;
        }
    }

    @Override
    public String toString() {
        return "FCPR_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId + ", hardwareVersion=" + hardwareVersion + ", modelNumber="
                + Arrays.toString(modelNumber) + ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) + ", bootloaderVersion=" + Arrays.toString(bootloaderVersion)
                + ", wahooBluePlatform=" + wahooBluePlatform + ", successfull()=" + successfull() + "]";
    }
    
    /**
     * Builds a 3-byte request: the op code, then the passcode's low byte and high byte.
     */
    public static byte[] encodeRequest() {
        byte[] encodedPacket = new byte [3];
        
        encodedPacket[0] = FCP_OpCode.READ_DEVICE_INFO.getCode();
        encodedPacket[1] = (byte) WF_WFCP_PASSCODE;
        encodedPacket[2] = (byte) (WF_WFCP_PASSCODE >> 8);
        
        return encodedPacket;
    }

    /**
     * index must be 0 or 1, as for the model number and capability getters; other values throw
     * ArrayIndexOutOfBoundsException.
     */
    public byte getProductId(int index) {
        return productId[index];
    }

    public byte getVendorId() {
        return vendorId;
    }

    public byte getHardwareVersion() {
        return hardwareVersion;
    }

    public byte getModelNumber(int index) {
        return modelNumber[index];
    }

    public byte getDeviceCapabilities(int index) {
        return deviceCapabilities[index];
    }

    /**
     * index ranges from 0 to 3.
     */
    public byte getBootloaderVersion(int index) {
        return bootloaderVersion[index];
    }
    
    public byte getWahooBluePlatform() {
        return wahooBluePlatform;
    }
}
