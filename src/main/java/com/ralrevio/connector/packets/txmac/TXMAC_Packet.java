/*
 * Holds one decoded motion report: three ma_ axis values, a motion count with its time value, and
 * up to three optional readings whose presence a leading flags byte controls. The Decoder
 * constructor reads the fixed fields first and then the optional ones in flag-bit order. The other
 * constructor takes values that are already decoded, with null meaning absent. Getters map an
 * absent optional value to 0, so callers use the matching has method to tell an absent value from
 * a real zero.
 */
package com.ralrevio.connector.packets.txmac;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXMAC_Packet extends Packet {

    private final int        ma_x;
    private final int        ma_y;
    private final int        ma_z;
    private final int      motionCount;
    private final int      motionCountTime1024;
    /**
     * Null when the report carried no value; each optional field is null exactly when its has
     * method returns false.
     */
    private final Integer     gctMs;
    private final Integer     tapCount;
    private final Integer verticalOsc;

    public TXMAC_Packet(long timestamp, int ma_x, int ma_y, int ma_z, int motionCount, int motionCountTime1024,
            Integer gctMs, Integer tapCount, Integer verticalOsc) {
        super(Type.TXMAC_Packet, timestamp);
        this.ma_x = ma_x;
        this.ma_y = ma_y;
        this.ma_z = ma_z;
        this.motionCount = motionCount;
        this.motionCountTime1024 = motionCountTime1024;

        this.gctMs = gctMs;
        this.tapCount = tapCount;
        this.verticalOsc = verticalOsc;
    }

    /**
     * Fields are consumed in wire order, so reordering these reads shifts every later value; no
     * timestamp is set on this path. Example: flags 0x05 reads tapCount and verticalOsc, leaves
     * gctMs null, and consumes 16 bytes in all.
     */
    public TXMAC_Packet(Decoder dec) {
        super(Type.TXMAC_Packet);

        int flags = dec.uint8();
        motionCountTime1024 = dec.uint16();
        motionCount = dec.uint8();
        ma_x = dec.uint24();
        ma_y = dec.uint24();
        ma_z = dec.uint24();

        // Optional fields follow only when their flag bit is set
        if ((flags & 0x01) > 0) {
            tapCount = dec.uint8();
        } else {
            tapCount = null;
        }
        if ((flags & 0x02) > 0) {
            gctMs = dec.uint16();
        } else {
            gctMs = null;
        }
        if ((flags & 0x04) > 0) {
            verticalOsc = dec.uint16();
        } else {
            verticalOsc = null;
        }
    }

    /**
     * Returns 0 when the value is absent; hasGct tells that case apart from a decoded zero.
     */
    public int getGctMs() {
        if (gctMs != null) {
            return gctMs;
        } else {
            return 0;
        }
    }

    public int getMa_x() {
        return ma_x;
    }

    public int getMa_y() {
        return ma_y;
    }

    public int getMa_z() {
        return ma_z;
    }

    public int getMotionCount() {
        return motionCount;
    }

    public int getMotionCountTime1024() {
        return motionCountTime1024;
    }

    public int getTapCount() {
        if (tapCount != null) {
            return tapCount;
        } else {
            return 0;
        }
    }

    public int getVerticalOsc() {
        if (verticalOsc != null) {
            return verticalOsc;
        } else {
            return 0;
        }
    }

    public boolean hasGct() {
        return gctMs != null;
    }

    public boolean hasTapCount() {
        return tapCount != null;
    }

    public boolean hasVerticalOsc() {
        return verticalOsc != null;
    }
    
    @Override
    public String toString() {
        return "TXMAC_Packet [ma_x=" + ma_x + ", ma_y=" + ma_y + ", ma_z=" + ma_z + ", motionCount=" + motionCount
                + ", motionCountTime1024=" + motionCountTime1024 + ", gctMs=" + gctMs + ", tapCount=" + tapCount
                + ", verticalOsc=" + verticalOsc + "]";
    }

}
