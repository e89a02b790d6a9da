/*
 * Response to the start command; it exposes only the response code parsed by the parent.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_StartDfuPacket extends DFUCPR_Packet {
    
    public DFUCPR_StartDfuPacket(byte[] payload) {
        super(Type.DFUCPR_StartDfuPacket, payload);
    }
    
    /**
     * Produces just the op code byte, with no parameters.
     */
    public static byte encodeRequest() {
        return DFUCP_OpCode.START_DFU.getCode();
    }
    
    @Override
    public String toString() {
        return "DFUCPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
    }

}
