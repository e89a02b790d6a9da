/*
 * Static codec pairs that read or write one config value at the Decoder's or Encoder's current
 * position. Each decoder consumes exactly what its encoder writes, so fields must be read back in
 * the order they were written.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Codecs for config values: times as text in a given pattern, a time zone as its current UTC
 * offset in seconds (sint32), a locale as text such as "en_US".
 */
public class BCfgPacketUtils {

    /**
     * Null when the text does not match the pattern.
     */
    public static TimeInstant decodeTimeInstant(Decoder decoder, SimpleDateFormat format) {
        return TimeInstant.fromString(format, decoder.string());
    }

    public static void encodeTimeInstant(Encoder encoder, TimeInstant timeInstant, SimpleDateFormat format) {
        encoder.string(timeInstant.format(format));
    }

    /**
     * A zone with the received fixed offset, e.g. 3600 gives GMT+01:00.
     */
    public static TimeZone decodeTimezone(Decoder decoder) {
        // Integer division drops leftover seconds and rounds toward zero, so -5430 s gives -90
        // min, printed below as GMT-01:30.
        final int offsetMin = decoder.sint32() / 60;
        final int absMin = Math.abs(offsetMin);
        // Locale.US keeps the digits ASCII so the custom ID parses; TimeZone.getTimeZone falls
        // back to GMT for an ID it cannot parse.
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", offsetMin < 0 ? "-" : "+", absMin / 60, absMin % 60));
    }

    /**
     * The offset in force now, daylight saving included.
     */
    public static void encodeTimeZone(Encoder encoder, TimeZone timeZone) {
        // getOffset returns milliseconds, so dividing by 1000 sends seconds: UTC+05:30 sends
        // 19800.
        encoder.sint32(timeZone.getOffset(System.currentTimeMillis()) / 1000);
    }

    public static Locale decodeLocale(Decoder decoder) {
        // Splits at the first underscore only, so "zh_TW_x" keeps "TW_x" as the country; text
        // without an underscore gives a locale with an empty country.
        final String[] parts = decoder.string().split("_", 2);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }

    public static void encodeLocale(Encoder encoder, Locale locale) {
        encoder.string(locale.toString());
    }

}
