/*
 * Holds the manufacturer name as text, either passed in directly or read from a Decoder's utf8()
 * and trimmed of surrounding whitespace. The Decoder constructor delegates to the string one, so
 * both paths set the same field.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

@SuppressWarnings("unused")
public class ManufacturerNamePacket extends Packet {

    private final String mManufacturerName;

    public ManufacturerNamePacket(String manufacturerName) {
        super(Type.ManufacturerNamePacket);
        mManufacturerName = manufacturerName;
    }

    public ManufacturerNamePacket(Decoder decoder) {
        this(decoder.utf8().trim());
    }

    public String getManufacturerName() {
        return mManufacturerName;
    }

    @Override
    public String toString() {
        return "ManufacturerNamePacket [manufacturerName=" + mManufacturerName + "]";
    }
}
