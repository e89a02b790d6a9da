/*
 * Decodes a get-summaries reply into the summary format and the number of summaries, and builds
 * the single op-code byte that asks for them.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetSummariesPacket extends TXCPR_Packet {

    private final int format;
    
    private final int summaryCount;

    public TXCPR_GetSummariesPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetSummariesPacket, rspCode);
        if (success()) {
            // The field order is fixed: one byte of format, then two bytes of count. Both are read
            // only on success.
            this.format = decoder.uint8();
            this.summaryCount = decoder.uint16();
        } else {
            // Setting both to -1 marks a failed reply, since -1 lies outside the unsigned 8-bit
            // and 16-bit ranges a success can hold.
            this.format = -1;
            this.summaryCount = -1;
        }
    }
    
    public int getFormat() {
        return format;
    }
    
    public int getSummaryCount() {
        return summaryCount;
    }

    //************************************************************************
    // Object Overrides
    //************************************************************************
    
    @Override
    public String toString() {
        return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount + ", getRspCode()=" + getRspCode() + "]";
    }
    
    public static byte encodeRequest() {
        return TXCP_OpCode.GetSummaries.getCode();
    }

}
