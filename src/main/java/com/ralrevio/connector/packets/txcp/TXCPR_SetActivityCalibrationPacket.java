/*
 * Handles one part of an activity calibration upload. encodeReq builds a request carrying the op
 * code, activity type, part number and a 1 to 15 byte chunk of data. decodeRsp reads the device's
 * reply, which echoes the activity type and the part. create calls decodeRsp after consuming the
 * header bytes.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityCalibrationPacket extends TXCPR_Packet {
    
    private final static Logger L = new Logger("TXCPR_SetActivityCalibrationPacket");

    private final ActivityType activityType;
    private final int part;
    
    private TXCPR_SetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType, int part) {
        super(Packet.Type.TXCPR_SetActivityCalibrationPacket, rspCode);
        this.activityType = activityType;
        this.part = part;
    }

    public ActivityType getActivityType() {
        return activityType;
    }
    
    public int getPart() {
        return part;
    }

    //************************************************************************
    // Object Overrides
    //************************************************************************

    @Override
    public String toString() {
        return "TXCPR_SetActivityCalibrationPacket [" + activityType + " " + part + " " + getRspCode() + "]";
    }
    
    public static TXCPR_SetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        // The type comes before the part. An unknown type is logged and null is returned without
        // the part byte being read.
        final int activityTypeCode = decoder.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        
        if (activityType == null) {
            L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }
        
        // Read regardless of the response code, like the type byte.
        final int part = decoder.uint8();
        
        return new TXCPR_SetActivityCalibrationPacket(rspCode, activityType, part);
    }
    
    /**
     * A null data array fails at data.length with a NullPointerException before anything is
     * encoded.
     */
    public static byte[] encodeReq(ActivityType activityType, int part, byte[] data) {
        // Chunks shorter than 1 byte or longer than 15 bytes throw IllegalArgumentException. The
        // op, type and part bytes come first, so a 15-byte chunk follows a three-byte header.
        if (1 <= data.length && data.length <= 15) {

            final Encoder encoder = new Encoder();
            {
                encoder.uint8(TXCP_OpCode.SetActivityCalibration.getCode());
                encoder.uint8(activityType.getCode());
                encoder.uint8(part);
                encoder.bytes(data);
            }
            return encoder.toByteArray();
        } else {
            throw new IllegalArgumentException("TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
        }
    }
}
