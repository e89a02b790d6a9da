/*
 * Parses a spindown result from the payload bytes after the opcode. The payload holds three 16-bit
 * values for time, temperature and offset, converted once in the constructor and exposed through
 * getters.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decode;

public class CPMCPW_SpindownResultPacket extends CPMCPW_Packet {

    private final float time;
    private final float temp;
    private final int offset;

    public CPMCPW_SpindownResultPacket(byte[] data) {
        super(Type.CPMCPW_SpindownResultPacket);

        int i = 0;
        // Needs at least six bytes; a shorter array throws ArrayIndexOutOfBoundsException.
        // Arguments are evaluated left to right, so data[0] and data[1] form the time.
        int timeInt = Decode.uint16(data[i++], data[i++]);
        int tempInt = Decode.uint16(data[i++], data[i++]);
        int offsetInt = Decode.uint16(data[i++], data[i++]);

        this.time = timeInt / 1000f;
        // Example: raw temp 32000 gives 320 - 300 = 20.0, and raw time 2500 gives 2.5.
        this.temp = (tempInt / 100f) - 300f;
        this.offset = offsetInt;

    }

    public int getResultOffset() {
        return offset;
    }

    public float getResultTemp() {
        return temp;
    }

    public float getResultTime() {
        return time;
    }

    @Override
    public String toString() {
        return "CPMCPW_SpindownResultPacket [offset=" + offset + ", temp=" + temp + ", time="
                + time + "]";
    }
}
