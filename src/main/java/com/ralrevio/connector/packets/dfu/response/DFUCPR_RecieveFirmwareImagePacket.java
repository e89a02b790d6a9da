/*
 * Response to the firmware-image command; it carries only the parsed response code.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_RecieveFirmwareImagePacket extends DFUCPR_Packet {
    
    public DFUCPR_RecieveFirmwareImagePacket(byte[] payload) {
        super(Type.DFUCPR_RecieveFirmwareImagePacket, payload);
    }
    
    /**
     * Yields only the op code byte, with no image data.
     */
    public static byte encodeRequest() {
        return DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
    }
    
    @Override
    public String toString() {
        return "DFUCPR_RecieveFirmwareImagePacket [getRspCode()=" + getRspCode() + "]";
    }
    
}
