/*
 * Reply to an enable-debug command, holding only the response code decoded by FCPR_Packet.
 * encodeRequest yields the one-byte request for it.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.firmware.FCP_Packet;

public class FCPR_EnableDebugPacket extends FCPR_Packet {

    public FCPR_EnableDebugPacket(byte[] payload) {
        super(Type.FCPR_EnableDebugPacket, payload);
    }
    
    @Override
    public String toString() {
        return "FCPR_EnableDebugPacket [successfull()=" + successfull() + "]";
    }
    
    public static byte encodeRequest() {
        return FCP_Packet.FCP_OpCode.ENABLE_DEBUG.getCode();
    }

}
