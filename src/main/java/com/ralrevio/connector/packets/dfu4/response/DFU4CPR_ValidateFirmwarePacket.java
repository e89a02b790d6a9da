/*
 * Represents the device's reply to the validate-firmware command, carrying only the response code,
 * and builds its single-byte request.
 */
package com.ralrevio.connector.packets.dfu4.response;

public class DFU4CPR_ValidateFirmwarePacket extends DFU4CPR_Packet {

    public DFU4CPR_ValidateFirmwarePacket(final byte[] value) {
        super(Type.DFU4CPR_ValidateFirmwarePacket, value);
    }

    @Override
    public String toString() {
        return "DFU4CPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * The request has no parameters, so only the VALIDATE_FIRMWARE opcode byte is returned.
     */
    public static byte encodeRequest() {
        return DFU4CP_OpCode.VALIDATE_FIRMWARE.getCode();
    }

}
