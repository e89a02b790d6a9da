/*
 * Parses a firmware revision string into a version name and a FirmwareLocation taken from an
 * optional ".a" or ".b" suffix. The string constructor takes the name as given and always reports
 * UNKNOWN.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

/**
 * Packet encoding the firmware revision so clients can determine what version the box's firmware is at.
 */
public class FirmwareRevisionPacket extends Packet {

    private final String mFirmwareRevisionName;

    private final FirmwareLocation mFirmwareLocation;

    public FirmwareRevisionPacket(String firmwareRevionName) {
        super(Type.FirmwareRevisionPacket);
        mFirmwareLocation = FirmwareLocation.UNKNOWN;
        mFirmwareRevisionName = firmwareRevionName;
    }

    public FirmwareRevisionPacket(Decoder decoder) {
        super(Type.FirmwareRevisionPacket);
        // Stripping leading zeros also removes the zero of a "0." version, so "0.5.b" becomes
        // ".5.b" here.
        String firmwareRevisionString = decoder.utf8().trim().replaceFirst("^0*", "");
        if (firmwareRevisionString.toLowerCase(Locale.US).endsWith(".a")) {
            mFirmwareLocation = FirmwareLocation.A_SIDE;
        } else if (firmwareRevisionString.toLowerCase(Locale.US).endsWith(".b")) {
            mFirmwareLocation = FirmwareLocation.B_SIDE;
        } else {
            mFirmwareLocation = FirmwareLocation.UNKNOWN;
        }
        // Continuing the example, ".5.b" becomes ".5", and the next line puts the zero back to
        // give "0.5". Likewise "001.2.a" ends as "1.2" with A_SIDE.
        firmwareRevisionString = firmwareRevisionString.replaceAll("\\.a$", "").replaceAll("\\.b$", "");
        mFirmwareRevisionName = firmwareRevisionString.replaceAll("^\\.", "0.");
    }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [name=" + mFirmwareRevisionName + " location=" + mFirmwareLocation + "]";
    }

    /**
     * Firmware revision name with any ".a" or ".b" location suffix removed.
     */
    public String getFirmwareRevisionName() {
        return mFirmwareRevisionName;
    }

    public FirmwareLocation getCurrentFirmwareLocation() {
        return mFirmwareLocation;
    }

}
