/*
 * Models the reply to a device-name request and builds that request: the opcode byte, the
 * connection id as one byte, then the device name's bytes with no length prefix or terminator, so
 * the name runs to the end of the array.
 */
package com.ralrevio.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {
    public WCCPR_ConnectionDeviceNamePacket(WCCPR_RspCode rspCode, int connectionId) {
        super(Type.WCCPR_ConnectionDeviceNamePacket, rspCode, connectionId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionDeviceNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }


    public static byte[] encodeRequest(int connectionId, String deviceName) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(WCCP_OpCode.CONNECTION_DEVICE_NAME.getCode());

        baos.write((byte) connectionId);

        if (deviceName.length() > 18) {
            deviceName = deviceName.substring(0, 17);
        }

        // The catch only satisfies the IOException that write(byte[]) declares; an in-memory
        // stream does not throw it.
        try {
            baos.write(deviceName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

}
