/*
 * Converts the display's date between a Calendar and the device format, which counts seconds since
 * 2001-01-01 UTC and carries a time zone offset in seconds. The response constructor reads both
 * 4-byte values and builds a Calendar in a zone with that fixed offset. encodeSetRequest does the
 * reverse, writing both values with the low byte first after the op code and a zero byte.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.util.Convert;

import java.util.Calendar;
import java.util.TimeZone;

public class DCPR_DatePacket extends DCPR_Packet {

    /**
     * The number of milliseconds between the 1970 epoch and 2001-01-01 00:00:00 UTC.
     */
    public static final long OFFSET_MS_1970_2001 = 978307200L * 1000L;

    private final Calendar date;

    public DCPR_DatePacket(byte[] value, DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_DatePacket, rspCode);
        
        if (successfull()) {
            // In a successful response the seconds count is at bytes 3 to 6 and the offset is at
            // bytes 7 to 10.
            final long wKar001Sec = Convert.decode4Bytes(value[3], value[4], value[5], value[6]);
            final long tzOffsetSec = Convert.decode4Bytes(value[7], value[8], value[9], value[10]);

            final long wKarOMs = wKar001Sec * 1000;
            final long tzOffsetMs = tzOffsetSec * 1000;

            // The device's offset already includes daylight saving, so a zone without daylight
            // rules takes it as its raw offset before the Calendar is built from it.
            TimeZone tz = TimeZone.getTimeZone("GMT");
            tz.setRawOffset((int) tzOffsetMs);
            date = Calendar.getInstance(tz);
            // Adding the epoch gap turns device seconds into Java epoch milliseconds; a device
            // value of 86400 gives 2001-01-02 00:00 UTC.
            date.setTimeInMillis(wKarOMs + OFFSET_MS_1970_2001);
        } else {
            date = null;
        }
    }

    public Calendar getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "DCPR_DatePacket [date=" + date + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_DATE.getCode() };
    }

    public static byte[] encodeSetRequest(Calendar date) {
        final long dateAsMills = date.getTimeInMillis();
        // getOffset returns the zone's total offset at that instant, so daylight saving is
        // included.
        final long timezoneOffsetAsMills = date.getTimeZone().getOffset(dateAsMills);
        final long timestamp = (dateAsMills - OFFSET_MS_1970_2001) / 1000; // seconds since 2001-01-01 00:00:00 UTC
        final long timezoneOffset = timezoneOffsetAsMills / 1000;
        // For 2001-01-02 00:00 UTC in a zone at UTC+1, the timestamp 86400 is sent as 0x80, 0x51,
        // 0x01, 0x00 and the offset 3600 as 0x10, 0x0E, 0x00, 0x00.
        return new byte[] {DCP_Packet.DCP_OpCode.SET_DATE.getCode(),
                (byte) 0x00,
                (byte) (timestamp), 
                (byte) (timestamp >> 8),
                (byte) (timestamp >> 16), 
                (byte) (timestamp >> 24),
                (byte) (timezoneOffset),
                (byte) (timezoneOffset >> 8),
                (byte) (timezoneOffset >> 16),
                (byte) (timezoneOffset >> 24)};
    }
}
