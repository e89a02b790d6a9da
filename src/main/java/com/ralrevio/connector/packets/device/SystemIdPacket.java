/*
 * Keeps the bytes left in a Decoder as the system identifier. getSystemId returns a fresh copy on
 * each call, so changing the returned array does not alter the packet's stored bytes.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {

    private final byte[] systemId;

    public SystemIdPacket(Decoder decoder) {
        super(Type.SystemIdPacket);
        this.systemId = decoder.copyRemaining();
    }

    public byte[] getSystemId() {
        return Arrays.copyOf(systemId, systemId.length);
    }

    @Override
    public String toString() {
        return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
    }
}
