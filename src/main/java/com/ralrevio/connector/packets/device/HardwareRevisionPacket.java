/*
 * Holds a hardware revision as text. It can be given as a string, as an int converted with
 * String.valueOf, or read from a Decoder's utf8() and trimmed. The int and Decoder constructors
 * both delegate to the string constructor.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class HardwareRevisionPacket extends Packet {

    private final String mHardwareRevision;

    public HardwareRevisionPacket(String hardwareRevision) {
        super(Type.HardwareRevisionPacket);
        mHardwareRevision = hardwareRevision;
    }

    public HardwareRevisionPacket(int hardwareRevision) {
        this(String.valueOf(hardwareRevision));
    }

    public HardwareRevisionPacket(Decoder decoder) {
        this(decoder.utf8().trim());
    }

    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    @Override
    public String toString() {
        return "HardwareRevisionPacket [" + mHardwareRevision + "]";
    }
}
