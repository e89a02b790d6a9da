/*
 * Response to the validate command; only the response code parsed by the parent is kept.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet {

    public DFUCPR_ValidateFirmwarePacket(byte[] payload) {
        super(Type.DFUCPR_ValidateFirmwarePacket, payload);
    }

    /**
     * Produces just the op code byte, with no parameters.
     */
    public static byte encodeRequest() {
        return DFUCP_OpCode.VALIDATE_FIRMWARE.getCode();
    }
    
    @Override
    public String toString() {
        return "DFUCPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
    }

}
