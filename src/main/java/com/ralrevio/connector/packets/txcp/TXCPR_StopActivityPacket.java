/*
 * Decodes the reply to a stop-activity request into a format byte and, when data follows, a
 * summary built by TXCP_Summary.decodeSessionSummaryInfo. encodeRequest gives the single op-code
 * byte.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_StopActivityPacket extends TXCPR_Packet {
    
    private final int format;
    private final TXCP_Summary summary;
    
    public TXCPR_StopActivityPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_StopActivityPacket, rspCode);
        
        // Failed replies are not read; a format of -1 and a null summary mark them.
        if (success()) {
            this.format = decoder.uint8();
            // A successful reply can end right after the format byte, which leaves summary null.
            if (decoder.remaining() > 0) {
                this.summary = TXCP_Summary.decodeSessionSummaryInfo(format, decoder);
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
        return "TXCPR_StopActivityPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return TXCP_OpCode.StopActivity.getCode();
    }

}
