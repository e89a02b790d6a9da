/*
 * Builds a set-device-time request and represents the reply, which carries only the response code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetDeviceTimePacket extends TXCPR_Packet {
    
    public TXCPR_SetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetDeviceTimePacket, rspCode);
    }

    public static byte[] encodeRequest(TimeInstant time) {
        // Seconds since the same reference that TimeInstant uses, which TXCPR_GetDeviceTimePacket
        // reads back as an unsigned 32-bit value.
        final long seconds = (long) time.asSecondsSinceRef();
        
        final byte[] data = new byte[10];
        int i = 0;
        data[i++] = TXCP_OpCode.SetDeviceTime.getCode();
        // The low 32 bits go out least significant byte first, so 0x01020304 becomes 04 03 02 01
        // after the op code. Indices 5 to 9 of the array are never written and stay zero.
        data[i++] = (byte) (seconds & 0xFF);
        data[i++] = (byte) ((seconds >> 8) & 0xFF);
        data[i++] = (byte) ((seconds >> 16) & 0xFF);
        data[i++] = (byte) ((seconds >> 24) & 0xFF);
        return data;
    }

    //************************************************************************
    // Object Overrides
    //************************************************************************
    
    @Override
    public String toString() {
        return "TXCPR_SetDeviceTimePacket [getRspCode()=" + getRspCode() + "]";
    }

}
