/*
 * Holds the serial number as text. It can be a string given directly, a long converted with
 * String.valueOf, or a Decoder's utf8() result trimmed of whitespace; the long and Decoder
 * constructors delegate to the string one.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

@SuppressWarnings("unused")
public class SerialNumberPacket extends Packet {

    private final String mSerialNumber;

    public SerialNumberPacket(String serialNumber) {
        super(Type.SerialNumberPacket);
        mSerialNumber = serialNumber;
    }

    /**
     * Taking a long keeps numbers beyond the int range, such as 3000000000, intact.
     */
    public SerialNumberPacket(long serialNumber) {
        this(String.valueOf(serialNumber));
    }

    public SerialNumberPacket(Decoder decoder) {
        this(decoder.utf8().trim());
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String toString() {
        return "SerialNumberPacket [serialNumber=" + mSerialNumber + "]";
    }
}
