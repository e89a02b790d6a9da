/*
 * Decodes the device's acknowledgement of a reset-activity-calibration request, which echoes the
 * activity type. It also builds that request from an op-code byte and the type's code byte.
 * TXCPR_Packet.create calls decodeRsp once the two header bytes have been consumed.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_ResetActivityCalibrationPacket extends TXCPR_Packet {
    
    private final static Logger L = new Logger("TXCPR_ResetActivityCalibrationPacket");

    private final ActivityType activityType;
    
    private TXCPR_ResetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType) {
        super(Packet.Type.TXCPR_ResetActivityCalibrationPacket, rspCode);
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
        return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + getRspCode() + "]";
    }
    
    public static TXCPR_ResetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        // The type byte is read whatever the response code is, so failed replies also have to
        // carry it.
        final int activityTypeCode = decoder.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        
        // An unknown code is logged and null is returned instead of a packet; create passes that
        // null on to its caller.
        if (activityType == null) {
            L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }
        
        return new TXCPR_ResetActivityCalibrationPacket(rspCode, activityType);
    }

    /**
     * Produces two bytes, the op code followed by the activity type's code. There is no part
     * number or payload, unlike the set-calibration request.
     */
    public static byte[] encodeReq(ActivityType activityType) {
        final Encoder encoder = new Encoder();
        {
            encoder.uint8(TXCP_OpCode.ResetActivityCalibration.getCode());
            encoder.uint8(activityType.getCode());
        }
        return encoder.toByteArray();
    }
}
