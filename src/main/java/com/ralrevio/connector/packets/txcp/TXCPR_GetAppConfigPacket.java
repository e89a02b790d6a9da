/*
 * Holds the reply to a get-app-config request, which names the config part and, on success, the
 * bytes of that part. encodeRequest builds the matching two-byte request. The constructor reads
 * from the decoder after create has taken the op and response codes.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class TXCPR_GetAppConfigPacket extends TXCPR_Packet {
    
    private final int part;
    private final byte[] data;
    
    public TXCPR_GetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetAppConfigPacket, rspCode);
        // The part byte is read even on failure. Only a successful reply has its remaining bytes
        // copied, so getData returns null for a failed reply.
        this.part = decoder.uint8();
        if (success()) {
            this.data = decoder.copyRemaining();
        } else {
            this.data = null;
        }
    }
    
    public int getPart() {
        return part;
    }
    
    public byte[] getData() {
        return data;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TXCPR_GetAppConfigPacket [part=");
        builder.append(part);
        builder.append(", data=");
        builder.append(Arrays.toString(data));
        builder.append(", getRspCode()=");
        builder.append(getRspCode());
        builder.append("]");
        return builder.toString();
    }

    /**
     * The cast keeps only the low 8 bits of part, so 260 is sent as 4.
     */
    public static byte[] encodeRequest(int part) {
        return new byte[] {
            TXCP_OpCode.GetAppConfig.getCode(),
            (byte) part
        };
    }

}
