/*
 * Decodes the reply to a set-activity-type request, which reports both the type asked for and the
 * type the device actually selected. It also builds that request from the op-code byte and the
 * wanted type's code. create hands the decoder to decodeRsp after the op and response code bytes.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityTypePacket extends TXCPR_Packet {
    
    private final static Logger L = new Logger("TXCPR_SetActivityTypePacket");

    /**
     * Echo of the type code sent by encodeReq.
     */
    private final ActivityType requestedActivityType;
    /**
     * The type the device is using after the request. It can differ from requestedActivityType, so
     * the device's state comes from this field.
     */
    private final ActivityType actualActivityType;
    
    private TXCPR_SetActivityTypePacket(TXCP_RspCode rspCode, ActivityType requestedActivityType, ActivityType actualActivityType) {
        super(Packet.Type.TXCPR_SetActivityTypePacket, rspCode);
        this.requestedActivityType = requestedActivityType;
        this.actualActivityType = actualActivityType;
    }
    
    public static TXCPR_SetActivityTypePacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        // The requested byte comes first, then the actual one; both are read even when the
        // response code is a failure.
        final int requestedActivityTypeCode = decoder.uint8();
        final ActivityType requestedActivityType = ActivityType.fromCode(requestedActivityTypeCode);
        
        // Decoding stops at the first unknown code, which is logged before null is returned. If
        // the requested byte is bad, the actual byte is never read.
        if (requestedActivityType == null) {
            L.e("decodeRsp invalid requestedActivityTypeCode", requestedActivityTypeCode);
            return null;
        }
        
        final int actualActivityTypeCode = decoder.uint8();
        final ActivityType actualActivityType = ActivityType.fromCode(actualActivityTypeCode);
        
        if (actualActivityType == null) {
            L.e("decodeRsp invalid actualActivityTypeCode", actualActivityTypeCode);
            return null;
        }
        
        return new TXCPR_SetActivityTypePacket(rspCode, requestedActivityType, actualActivityType);
    }

    public ActivityType getRequestedActivityType() {
        return requestedActivityType;
    }

    public ActivityType getActualActivityType() {
        return actualActivityType;
    }

    //************************************************************************
    // Object Overrides
    //************************************************************************
    
    @Override
    public String toString() {
        return "TXCPR_SetActivityTypePacket [req=" + requestedActivityType + " act=" + actualActivityType + " " + getRspCode() + "]";
    }
    
    public static byte[] encodeReq(ActivityType activityType) {
        // Two bytes: the op code, then the type's code.
        final Encoder encoder = new Encoder();
        {
            encoder.uint8(TXCP_OpCode.SetActivityType.getCode());
            encoder.uint8(activityType.getCode());
        }
        return encoder.toByteArray();
    }

}
