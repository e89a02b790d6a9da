/*
 * Models the reply to a connection-confirm request and builds that request as two bytes: the
 * opcode, then the connection id truncated to its low 8 bits.
 */
package com.ralrevio.connector.packets.wccp;

public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {

    public WCCPR_ConnectionConfirmPacket(WCCPR_RspCode rspCode, int connectionId) {
        super(Type.WCCPR_ConnectionConfirmPacket, rspCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionConfirmPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }


    public static byte[] encodeRequest(int connectionId) {
        return new byte[] {
                WCCP_OpCode.CONNECTION_CONFIRM.getCode(),
                (byte) connectionId
        };
    }

}
