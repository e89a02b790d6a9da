/*
 * Holds one cycling speed and cadence measurement, built either from given values or by parsing a
 * decoder. The decoding constructor reads a flags byte, then a wheel block if bit 0 is set and a
 * crank block if bit 1 is set, and leaves any absent block null. The getters return -1 for an
 * absent value, and hasCrankRevs and hasWheelRevs tell callers which blocks exist. The tick-rate
 * and rollover getters return constants that callers use to turn tick differences into elapsed
 * time.
 */
package com.ralrevio.connector.packets.cpm_csc.cscm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

// Cycling speed and cadence measurement
public class CSCM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

    private final Integer mCrankRevs;

    private final Integer mCrankRevsTicks_1_1024Sec;

    private final Long mWheelRevs;

    private final Integer mWheelRevsTicks_1_1024Sec;

    /**
     * Any argument may be null to mark that value as absent; the getters then return -1 for it.
     */
    public CSCM_Packet(long timestamp, Integer crankRevs, Integer crankRevsTicks_1_1024Sec, Long wheelRevs, Integer wheelRevsTicks_1_1024Sec) {
        super(Type.CSCM_Packet, timestamp);
        mCrankRevs = crankRevs;
        mCrankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
        mWheelRevs = wheelRevs;
        mWheelRevsTicks_1_1024Sec = wheelRevsTicks_1_1024Sec;
    }

    /**
     * The reads must stay in this order, wheel block before crank block, because each read
     * consumes bytes from the decoder.
     */
    public CSCM_Packet(Decoder decoder) {
        super(Type.CSCM_Packet);

        final int flags = decoder.uint8();

        // Flags 0x03 set both bits, so 4 + 2 bytes of wheel data and then 2 + 2 bytes of crank
        // data are read after the flags byte.
        final boolean wheelRevs = (flags & 0x01) > 0;
        final boolean crankRevs = (flags & 0x02) > 0;

        if (wheelRevs) {
            mWheelRevs = decoder.uint32();
            mWheelRevsTicks_1_1024Sec = decoder.uint16();
        } else {
            mWheelRevs = null;
            mWheelRevsTicks_1_1024Sec = null;
        }

        if (crankRevs) {
            mCrankRevs = decoder.uint16();
            mCrankRevsTicks_1_1024Sec = decoder.uint16();

        } else {
            mCrankRevs = null;
            mCrankRevsTicks_1_1024Sec = null;
        }
    }

    @Override // CrankRevsPacket
    public int getCrankRevs() {
        if (mCrankRevs != null) {
            // Masking keeps the low 16 bits, so a count of 70000 passed to the first constructor
            // returns 4464; the result is never negative, so it cannot be confused with the -1
            // absent value.
            return mCrankRevs & 0x0000FFFF; // CSC gives a INT16U wrapping 0xFFFF -> 0x0000;
        } else {
            return -1;
        }
    }

    @Override // CrankRevsPacket
    public int getCrankRevsTicks() {
        if (mCrankRevsTicks_1_1024Sec != null) {
            return mCrankRevsTicks_1_1024Sec;
        } else {
            return -1;
        }
    }

    @Override // CrankRevsPacket
    public int getCrankRevsTickRolloverMs() {
        // 65536 ticks at 1024 ticks per second wrap after 64 seconds, which is 64000 ms.
        return 64 * 1000; // CSC gives a INT16U wrapping 0xFFFF -> 0x0000;
    }

    @Override // CrankRevsPacket
    public int getCrankRevsTicksPerSecond() {
        return 1024; // CSC gives a INT16U 0x0400 (1024/sec)
    }

    @Override // WheelRevsPacket
    public long getWheelRevs() {
        if (mWheelRevs != null) {
            // The mask keeps the value in the unsigned 32-bit range, so the result is never
            // negative and stays distinct from the -1 absent value.
            return mWheelRevs & 0x00000000FFFFFFFFL; // CSC gives a INT32U wrapping 0xFFFFFFFF -> 0x00000000;
        } else {
            return -1L;
        }
    }

    @Override // WheelRevsPacket
    public int getWheelRevsTicks() {
        if (mWheelRevsTicks_1_1024Sec != null) {
            return mWheelRevsTicks_1_1024Sec;
        } else {
            return -1;
        }
    }

    @Override // WheelRevsPacket
    public int getWheelRevsTickRolloverMs() {
        return 64 * 1000; // wheel rev times wrap every 1/1024 = 976 uSec x 65536 ie every 64 seconds
    }

    @Override // WheelRevsPacket
    public int getWheelRevsTicksPerSecond() {
        return 1024; // CSC gives a INT16U 0x0400 (1024/sec)
    }

    @Override // CrankRevsPacket
    public boolean hasCrankRevs() {
        return mCrankRevs != null;
    }

    @Override // WheelRevsPacket
    public boolean hasWheelRevs() {
        return mWheelRevs != null;
    }

    @Override
    public String toString() {
        return "CSCM_Packet [crankRevs=" + mCrankRevs + ", crankRevsTicks_1_1024Sec=" + mCrankRevsTicks_1_1024Sec + ", wheelRevs=" + mWheelRevs
                + ", wheelRevsTicks_1_1024Sec=" + mWheelRevsTicks_1_1024Sec + "]";
    }
}
