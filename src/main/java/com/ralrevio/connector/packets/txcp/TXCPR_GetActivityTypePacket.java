/*
 * Turns the device's reply to a get-activity-type request into an object holding the reported
 * ActivityType. It also builds the one-byte request that asks for that type. TXCPR_Packet.create
 * calls decodeRsp after it has consumed the op code and response code bytes.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetActivityTypePacket extends TXCPR_Packet {
    
    private static final Logger L = new Logger("TXCPR_GetActivityTypePacket");
    
    private final ActivityType activityType;
    
    private TXCPR_GetActivityTypePacket(TXCP_RspCode rspCode, ActivityType activityType) {
        super(Packet.Type.TXCPR_GetActivityTypePacket, rspCode);
        this.activityType = activityType;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    //************************************************************************
    // Object Overrides
    //************************************************************************
    
    @Override
    public String toString() {
        return "TXCPR_GetActivityTypePacket [" + activityType + " " + getRspCode() + "]";
    }
    
    /**
     * Reads one unsigned byte and maps it through ActivityType.fromCode. The byte is read whatever
     * the response code is, so failed replies have to carry it too. An unknown code is logged and
     * yields null, which create passes on to its own caller.
     */
    public static TXCPR_GetActivityTypePacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        final int activityTypeCode = decoder.uint8();
        
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        if (activityType == null) {
            L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }
        
        return new TXCPR_GetActivityTypePacket(rspCode, activityType);
    }

    public static byte encodeReq() {
        return TXCP_OpCode.GetActivityType.getCode();
    }
}
