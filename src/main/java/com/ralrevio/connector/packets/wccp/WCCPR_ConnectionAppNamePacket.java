/*
 * Models the peer's reply to an app-name request and builds that request: one opcode byte, one
 * connection-id byte, then the name's bytes.
 */
package com.ralrevio.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {
    

    public WCCPR_ConnectionAppNamePacket(WCCPR_RspCode rspCode, int connectionId) {
        super(Type.WCCPR_ConnectionAppNamePacket, rspCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }


    public static byte[] encodeRequest(int connectionId, String appName) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(WCCP_OpCode.CONNECTION_APP_NAME.getCode());

        // The cast keeps only the low 8 bits, so an id of 300 is sent as 44.
        baos.write((byte) connectionId);

        if (appName.length() > 18) {
            appName = appName.substring(0, 17);
        }
        // A ByteArrayOutputStream does not throw here; the catch only satisfies the checked
        // exception declared by write(byte[]).
        try {
            baos.write(appName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

}
