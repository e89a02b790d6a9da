/*
 * Decodes the device's clock from a get-device-time reply and builds the one-byte request for it.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetDeviceTimePacket extends TXCPR_Packet {

    private final TimeInstant deviceTime;
    
    public TXCPR_GetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetDeviceTimePacket, rspCode);
        if (success()) {
            // The clock arrives as an unsigned 32-bit count of seconds from the reference that
            // TimeInstant.fromSecondsSinceRef uses. TXCPR_SetDeviceTimePacket encodes against the
            // same reference. On failure nothing is read and getDeviceTime returns null.
            this.deviceTime = TimeInstant.fromSecondsSinceRef(decoder.uint32());
        } else {
            this.deviceTime = null;
        }
    }

    public TimeInstant getDeviceTime() {
        return deviceTime;
    }

    //************************************************************************
    // Object Overrides
    //************************************************************************
    
    @Override
    public String toString() {
        return "TXCPR_GetDeviceTimePacket [deviceTime=" + deviceTime + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return TXCP_OpCode.GetDeviceTime.getCode();
    }

}
