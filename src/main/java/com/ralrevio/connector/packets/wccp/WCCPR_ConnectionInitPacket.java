/*
 * Models the reply to a connection-init request and builds that request from a role alone, as the
 * opcode byte followed by the role's code; unlike the other requests it carries no connection id.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.capabilities.ConfirmConnection;

public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {

    public WCCPR_ConnectionInitPacket(WCCPR_RspCode rspCode, int connectionId) {
        super(Type.WCCPR_ConnectionInitPacket, rspCode, connectionId);
    }
    
    @Override
    public String toString() {
        return "WCCPR_ConnectionInitPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }


    public static byte[] encodeRequest(ConfirmConnection.Role role) {
        return new byte[] {
                WCCP_OpCode.CONNECTION_INIT.getCode(),
                role.getCode()
        };
    }

}
