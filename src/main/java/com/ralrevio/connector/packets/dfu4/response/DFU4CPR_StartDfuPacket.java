/*
 * Represents the device's reply to the start-DFU command, exposing the decoded response code, and
 * builds the two-byte request that opens a DFU session.
 */
package com.ralrevio.connector.packets.dfu4.response;

public class DFU4CPR_StartDfuPacket extends DFU4CPR_Packet {

    public DFU4CPR_StartDfuPacket(final byte[] value) {
        super(Type.DFU4CPR_StartDfuPacket, value);
    }

    @Override
    public String toString() {
        return "DFU4CPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * The request is the START_DFU opcode followed by the caller's image type byte.
     */
    public static byte[] encodeRequest(final byte imageType) {
        return new byte[]{
                DFU4CP_OpCode.START_DFU.getCode(),
                imageType
        };
    }
}
