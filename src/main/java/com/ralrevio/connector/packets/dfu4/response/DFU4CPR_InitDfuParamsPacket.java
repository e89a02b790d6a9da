/*
 * Represents the device's reply to the init-DFU-params command, carrying only the response code
 * that the base class decodes, and builds the matching request.
 */
package com.ralrevio.connector.packets.dfu4.response;

public class DFU4CPR_InitDfuParamsPacket extends DFU4CPR_Packet {

    public DFU4CPR_InitDfuParamsPacket(final byte[] value) {
        super(Type.DFU4CPR_InitDfuParamsPacket, value);
    }

    @Override
    public String toString() {
        return "DFU4CPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * The request is two bytes: the INIT_DFU_PARAMS opcode, then the caller's image type byte,
     * sent unchanged.
     */
    public static byte[] encodeRequest(final byte imageType) {
        return new byte[]{
                DFU4CP_OpCode.INIT_DFU_PARAMS.getCode(),
                imageType
        };
    }

}
