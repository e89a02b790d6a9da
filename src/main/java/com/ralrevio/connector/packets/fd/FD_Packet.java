/*
 * Wraps every byte left in the decoder as an opaque payload. The getter returns a fresh copy, so
 * changing the returned array does not touch the stored one.
 */
package com.ralrevio.connector.packets.fd;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class FD_Packet extends Packet {
    
    private final byte[] data;

    public FD_Packet(Decoder decoder) {
        super(Type.FD_Packet);
        data = decoder.copyRemaining();
    }
    
    public byte[] getData() {
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public String toString() {
        return "FD_Packet [data=" + Arrays.toString(data) + "]";
    }
}
