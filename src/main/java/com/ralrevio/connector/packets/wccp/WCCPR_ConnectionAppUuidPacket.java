/*
 * Models the reply to an app-UUID request and builds that request as an opcode byte, a
 * connection-id byte, and then the bytes Encode.uuid produces for the UUID.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.common.codecs.Encode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class WCCPR_ConnectionAppUuidPacket extends WCCPR_Packet {

    public WCCPR_ConnectionAppUuidPacket(WCCPR_RspCode rspCode, int connectionId) {
        super(Type.WCCPR_ConnectionAppUuidPacket, rspCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppUuidPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }


    public static byte[] encodeRequest(int connectionId, UUID uuid) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(WCCP_OpCode.CONNECTION_APP_UUID.getCode());

        baos.write((byte) connectionId);

        // write(byte[]) declares IOException, but a ByteArrayOutputStream does not throw it, so
        // the AssertionError marks a path that cannot be reached.
        try {
            baos.write(Encode.uuid(uuid));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

}
