/*
 * Represents the device's reply to CONFIG_HASH. It keeps only the response code already decoded by
 * DTCPR_Packet.create.
 */
package com.ralrevio.connector.packets.dtcp.response;

public class DTCPR_ConfigHashPacket extends DTCPR_Packet {

    public DTCPR_ConfigHashPacket(byte[] resParams, DTCPR_RspCode rspCode) {
        super(Type.DTCPR_ConfigHashPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_ConfigHashPacket [getRspCode()=" + getRspCode() + "]";
    }
}
