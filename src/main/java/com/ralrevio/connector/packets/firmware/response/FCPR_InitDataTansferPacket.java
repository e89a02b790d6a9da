/*
 * Decodes the reply to an init-data-transfer command and builds that command. After the answered
 * op code and response code, byte 2 says whether encryption is supported and byte 3 gives the
 * bootloader command version. Both bytes are optional, and each has a Known flag that records
 * whether it was present. encodeRequest packs the op code, a 32-bit transfer length and the
 * encryption flags. When a successful device-info reply is supplied, it also appends eight of that
 * reply's identity bytes.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;

import java.util.Arrays;

public class FCPR_InitDataTansferPacket extends FCPR_Packet {

    private static final String TAG = "FCPR_InitDataTansferPacket";

    private static final Logger L = new Logger(TAG);

    private final boolean supportsEncryption;

    private final boolean supportsEncryptionKnown;

    private final boolean bootloaderCommandVersionKnown;

    private final byte bootloaderCommandVersion;
    
    public FCPR_InitDataTansferPacket(byte[] payload) {
        super(Type.FCPR_InitDataTansferPacket, payload);
        
        if (payload.length > WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET) {
            // The byte is signed, so only 1 to 127 count as supported. Zero, and bytes 0x80 and
            // above (read as negative), count as not supported.
            supportsEncryption = payload[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET] > 0;
            supportsEncryptionKnown = true;
        } else {
            L.e("construct failed to decode supportsEncryption");
            // A missing byte defaults to assuming encryption is supported; use
            // isSupportsEncryptionKnown to tell this default from a reported value.
            supportsEncryption = true;
            supportsEncryptionKnown = false;
        }
        
        // Needs at least 4 bytes; otherwise the version falls back to 0 and its Known flag is
        // false.
        if (payload.length > WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET) {
            bootloaderCommandVersion = payload[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET];
            bootloaderCommandVersionKnown = true;
        } else {
            L.e("construct failed to decode bootloaderCommandVersion");
            bootloaderCommandVersion = 0;
            bootloaderCommandVersionKnown = false;
        }
    }
    
    //
    // Getters
    //
    
    public boolean isSupportsEncryption() {
        return supportsEncryption;
    }
    
    public byte getBootloaderCommandVersion() {
        return bootloaderCommandVersion;
    }

    public boolean isSupportsEncryptionKnown() {
        return supportsEncryptionKnown;
    }

    public boolean isBootloaderCommandVersionKnown() {
        return bootloaderCommandVersionKnown;
    }

    @Override
    public String toString() {
        return "FCPR_InitDataTansferPacket [supportsEncryption=" + supportsEncryption + ", supportsEncryptionKnown=" + supportsEncryptionKnown  + ", bootloaderCommandVersionKnown=" + bootloaderCommandVersionKnown  + ", bootloaderCommandVersion=" + bootloaderCommandVersion + ", getRspCode()=" + getRspCode() + "]";
    }
    
    public static byte[] encodeRequest(long lengthBytes, byte encryptFlags, FCPR_ReadDeviceInfoPacket deviceInfo) {
        byte[] encodedPacket = new byte [WF_CONTROL_POINT_MAX_PACKET_SIZE];
        int length = 0;
        
        encodedPacket[length++] = FCP_OpCode.INIT_DATA_TRANSFER.getCode();
        // The transfer length goes low byte first in four bytes, and only the low 32 bits of the
        // long are kept. For example, 70000 (0x11170) becomes 0x70, 0x11, 0x01, 0x00.
        encodedPacket[length++] = (byte) (lengthBytes);
        encodedPacket[length++] = (byte) (lengthBytes >> 8);
        encodedPacket[length++] = (byte) (lengthBytes >> 16);
        encodedPacket[length++] = (byte) (lengthBytes >> 24);
        encodedPacket[length++] = encryptFlags;
        
        // Device info is appended only from a reply that reported success. Otherwise the request
        // stays at 6 bytes, against 14 with the device info.
        if ((deviceInfo != null) && (deviceInfo.successfull())) {
            L.i("sendInitTransferRequest add device info", deviceInfo);
            encodedPacket[length++] = deviceInfo.getProductId(0);
            encodedPacket[length++] = deviceInfo.getProductId(1);
            encodedPacket[length++] = deviceInfo.getVendorId();
            encodedPacket[length++] = deviceInfo.getHardwareVersion();
            encodedPacket[length++] = deviceInfo.getModelNumber(0);
            encodedPacket[length++] = deviceInfo.getModelNumber(1);
            encodedPacket[length++] = deviceInfo.getDeviceCapabilities(0);
            encodedPacket[length++] = deviceInfo.getDeviceCapabilities(1);
        }
        
       // Trims the 20-byte buffer to the bytes actually written.
       return Arrays.copyOfRange(encodedPacket, 0, length);
    }
}
