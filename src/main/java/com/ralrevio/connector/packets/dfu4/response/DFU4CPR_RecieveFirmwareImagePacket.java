/*
 * Represents the device's reply to the receive-firmware-image command, carrying only the response
 * code, and builds the request, which is that single opcode byte.
 */
package com.ralrevio.connector.packets.dfu4.response;

public class DFU4CPR_RecieveFirmwareImagePacket extends DFU4CPR_Packet {

    public DFU4CPR_RecieveFirmwareImagePacket(final byte[] value) {
        super(Type.DFU4CPR_RecieveFirmwareImagePacket, value);
    }

    @Override
    public String toString() {
        return "DFU4CPR_RecieveFirmwareImagePacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Returns a lone byte rather than an array because this request has no parameters.
     */
    public static byte encodeRequest() {
        return DFU4CP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
    }
}
