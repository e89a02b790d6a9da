/*
 * Represents a shutdown message decoded in this package, and encodes the shutdown request as the
 * single opcode byte.
 */
package com.ralrevio.connector.packets.wccp;

public class WCCP_ShutdownPacket extends WCCP_Packet {
    
    WCCP_ShutdownPacket() {
        super(Type.WCCP_ShutdownPacket);
    }


    public static byte encodeRequest() {
        return WCCP_OpCode.SHUTDOWN.getCode();
    }
    
    @Override
    public String toString() {
        return "WCCPR_ShutdownPacket []";
    }

}
