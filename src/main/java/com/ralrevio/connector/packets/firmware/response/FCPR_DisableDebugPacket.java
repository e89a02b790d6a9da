/*
 * Reply to a disable-debug command, holding only the response code decoded by FCPR_Packet.
 * encodeRequest returns the one-byte command to send.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.firmware.FCP_Packet;

public class FCPR_DisableDebugPacket extends FCPR_Packet {

    public FCPR_DisableDebugPacket(byte[] payload) {
        super(Type.FCPR_DisableDebugPacket, payload);
    }
    
    @Override
    public String toString() {
        return "FCPR_DisableDebugPacket [successfull()=" + successfull() + "]";
    }
    
    public static byte encodeRequest() {
        return FCP_Packet.FCP_OpCode.DISABLE_DEBUG.getCode();
    }

}
