/*
 * Reads the sleep-on-disconnect setting from a successful response's first parameter byte. Also
 * encodes a two-byte set request whose second byte is 1 for on and 0 for off.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

/**
 *  Packet sent by the peripheral in response to a sleep on disconnect request.
 */
public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

    private final int sleepOnDisconnect;

    public DCPR_SleepOnDisconnectPacket(byte[] dcpr, DCPR_RspCode rspCode) {
        super(Type.DCPR_SleepOnDisconnectPacket, rspCode);
        if (successfull()) {
            this.sleepOnDisconnect = Convert.decode1Byte(dcpr[2]);
        } else {
            // A failed response gives 0, which reads the same as the setting being off.
            this.sleepOnDisconnect = 0;
        }
    }

    public int getSleepOnDisconnect() {
        return sleepOnDisconnect;
    }

    /**
     * True only for exactly 1, so a value of 2 counts as off; getSleepOnDisconnect exposes the raw
     * number.
     */
    public boolean isSleepOnDisconnect() {
        return sleepOnDisconnect == 1;
    }

    @Override
    public String toString() {
        return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect=" + sleepOnDisconnect + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Encode the sleep on disconnect request.
     */
    public static byte[] encodeRequest(boolean sleepOnDisconnect) {
        byte[] data = new byte[2];
        data[0] = DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode();
        data[1] = (byte) (sleepOnDisconnect ? 1 : 0);
        return data;
    }
}
