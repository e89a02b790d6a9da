/*
 * Converts between a TimeInstant and a signed millisecond offset from a fixed reference moment,
 * parsed once at class load in the default time zone. decode adds the offset and encode subtracts
 * it, so 0 decodes to the reference itself and 86,400,000 to one day later.
 */
package com.ralrevio.connector.util;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class to encode and decode a Time_20000102 value in a BT message.
 */
public class Time_20000102 {

    private final static String TAG = "Time_20000102";
    private final static Logger L = new Logger(TAG);

    private static final long firstSundayMsSinceRef;

    static {
        final SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());

        try {
            // The literal always matches the pattern, so the checked exception becomes an
            // AssertionError. A later change of the default time zone does not move the stored
            // reference.
            firstSundayMsSinceRef = format.parse("01/02/2000 00:00:00").getTime();
        } catch (ParseException e) {
            throw new AssertionError(e.getMessage());
        }
    }

    public static TimeInstant decode(long timeValue) {
        TimeInstant timeInstant = TimeInstant.fromMillisecondsSinceRef(firstSundayMsSinceRef + timeValue);
        L.v("decode", timeValue, ">>", timeInstant);
        return timeInstant;
    }

    public static long encode(TimeInstant timeInstant) {
        long timeLong = (timeInstant.asMillisecondsSinceRef() - firstSundayMsSinceRef);
        L.v("encode", timeLong, "<<", timeInstant);
        return timeLong;
    }

}
