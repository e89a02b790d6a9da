/*
 * Response to the init-params command; the response code is parsed by the parent constructor.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet {
    
    public DFUCPR_InitDfuParamsPacket(byte[] payload) {
        super(Type.DFUCPR_InitDfuParamsPacket, payload);
    }
    
    /**
     * Produces only the one-byte op code, with no parameters attached.
     */
    public static byte encodeRequest() {
        return DFUCP_OpCode.INIT_DFU_PARAMS.getCode();
    }
    
    @Override
    public String toString() {
        return "DFUCPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
    }
    
}
