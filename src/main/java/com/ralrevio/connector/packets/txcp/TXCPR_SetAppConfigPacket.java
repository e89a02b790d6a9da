/*
 * Builds a set-app-config request that writes one numbered part of the app config, and decodes the
 * reply, which echoes the part number.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetAppConfigPacket extends TXCPR_Packet {
    
    private final int part;
    
    public TXCPR_SetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetAppConfigPacket, rspCode);
        // Read whatever the response code is.
        this.part = decoder.uint8();
    }
    
    public int getPart() {
        return part;
    }

    //************************************************************************
    // Object Overrides
    //************************************************************************
    
    @Override
    public String toString() {
        return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()=" + getRspCode() + "]";
    }
    
    public static byte[] encodeRequest(int part, byte[] data) {
        // Data of 1 to 16 bytes is accepted; any other length throws IllegalArgumentException. The
        // request is the op code, the part number and then the data, so 16 bytes of data give an
        // 18-byte array.
        if (1 <= data.length && data.length <= 16) {
            final byte[] allData = new byte[data.length + 2];
            
            int i = 0;
            allData[i++] = TXCP_OpCode.SetAppConfig.getCode();
            // Only the low 8 bits of part are kept.
            allData[i++] = (byte) part;
            for (final byte b : data)
                allData[i++] = b;
            
            return allData;
        } else {
            throw new IllegalArgumentException("TXCPR_SetAppConfigPacket.encodeRequest() data must be between 1-16 bytes long (inclusive)");
        }
    }

}
