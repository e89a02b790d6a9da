/*
 * Decodes the reply to a get-current-summary request into a format byte and, when the reply
 * carries more data, a TXCP_Summary built by decodeCurrentSessionInfo for that format.
 * encodeRequest gives the single op-code byte that asks for it.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetCurrentSummaryPacket extends TXCPR_Packet {
    
    private final int format;
    private final TXCP_Summary summary;
    
    public TXCPR_GetCurrentSummaryPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetCurrentSummaryPacket, rspCode);
        
        // Nothing is read on failure, and format becomes -1. A uint8 can never produce -1, so that
        // value marks a failed reply.
        if (success()) {
            this.format = decoder.uint8();
            // A successful reply may end right after the format byte, in which case summary stays
            // null.
            if (decoder.remaining() > 0) {
                this.summary = TXCP_Summary.decodeCurrentSessionInfo(format, decoder);
            } else {
                this.summary = null;
            }
        } else {
            this.format = -1;
            this.summary = null;
        }
    }
    
    public int getFormat() {
        return format;
    }
    
    public TXCP_Summary getSummary() {
        return summary;
    }

    //************************************************************************
    // Object Overrides
    //************************************************************************
    
    @Override
    public String toString() {
        return "TXCPR_GetCurrentSummaryPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return TXCP_OpCode.GetCurrentSummary.getCode();
    }

}
