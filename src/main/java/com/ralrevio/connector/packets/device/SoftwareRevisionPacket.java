/*
 * Holds the software revision read from a Decoder's utf8() string and trimmed of surrounding
 * whitespace. The value is set once at construction and only read afterwards.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SoftwareRevisionPacket extends Packet {

    private final String softwareRevision;

    public SoftwareRevisionPacket(Decoder decoder) {
        super(Type.SoftwareRevisionPacket);
        this.softwareRevision = decoder.utf8().trim();
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public String toString() {
        return "SoftwareRevisionPacket [softwareRevision=" + softwareRevision + "]";
    }
}
