/*
 * Formats durations as clock strings and dates by pattern, builds today's start and end instants,
 * and counts whole years between two dates. The duration formats use Locale.US, so their digits
 * are always ASCII, while the date patterns use the device's default locale and time zone.
 */
package com.qualario.jetblackpro.utils.text;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration formatting.
 */
public class DateUtil {

    /**
     * Style of IRC_timeFormatedStringWithTimeInterval without hours: "mm:ss".
     */
    private static final int STYLE_MINUTES_SECONDS = 1;

    /**
     * Whole years between two dates, negative when the second comes first (unless absolute).
     */
    public static class DateDistance {
        public final int years;

        DateDistance(int years) {
            this.years = years;
        }
    }

    /**
     * A duration in milliseconds as "HH:mm:ss", e.g. 3723000 gives "01:02:03"; parts below a
     * second are dropped.
     */
    public static String IRC_timeFormatedStringWithTimeInterval(long milliseconds) {
        // Integer division drops the part below a second, and hours are not wrapped, so 90000000
        // ms gives "25:00:00".
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * With STYLE_MINUTES_SECONDS the duration is shown as "mm:ss" in whole minutes, e.g. 3723000
     * gives "62:03"; any other style gives "HH:mm:ss".
     */
    public static String IRC_timeFormatedStringWithTimeInterval(long milliseconds, int style) {
        if (style != STYLE_MINUTES_SECONDS) {
            return IRC_timeFormatedStringWithTimeInterval(milliseconds);
        }
        long seconds = milliseconds / 1000;
        // %02d only pads, so 100 or more minutes show three digits, e.g. 6000000 ms gives
        // "100:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A duration in seconds as "HH:mm:ss", e.g. 125 gives "00:02:05".
     */
    public static String getIntervalTimeHHMMSS(long seconds) {
        // Delegates with the seconds scaled to milliseconds, so the same unwrapped hours apply,
        // e.g. 90000 gives "25:00:00".
        return IRC_timeFormatedStringWithTimeInterval(seconds * 1000);
    }

    /**
     * The day and the time of day, e.g. "Mar 07, 2024 02:05 PM".
     */
    public static String getTimeHHMMa(Date date) {
        // hh is the 12-hour clock and a is the AM/PM marker, both rendered in the default locale
        // and time zone; a new formatter is built on every call.
        return new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault()).format(date);
    }

    public static String convertMilisecondsToString(long milliseconds, String format) {
        // The instant is rendered in the default time zone, so the same milliseconds give
        // different text on devices in different zones.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * Today at 00:00:00.000.
     */
    public static Date begginingOfDay() {
        return today(0, 0, 0, 0);
    }

    /**
     * Today at 23:59:59.999.
     */
    public static Date endOfDay() {
        return today(23, 59, 59, 999);
    }

    private static Date today(int hour, int minute, int second, int millisecond) {
        // getInstance starts from now in the default zone; only the time fields are overwritten,
        // so the date stays today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTime();
    }

    public static DateDistance dateDistance(Date from, Date to) {
        return dateDistance(from, to, false);
    }

    /**
     * Counts whole years from one date to the other, e.g. from 2000-06-15 to 2024-06-14 is 23
     * years. With absolute the order of the dates does not matter.
     */
    public static DateDistance dateDistance(Date from, Date to, boolean absolute) {
        // The earlier date always goes into start, so the year difference below is never negative.
        boolean backwards = to.before(from);
        Calendar start = Calendar.getInstance();
        start.setTime(backwards ? to : from);
        Calendar end = Calendar.getInstance();
        end.setTime(backwards ? from : to);
        int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        // If start, moved forward by that many years, lies past end, the last anniversary has not
        // been reached and one year is taken off; e.g. a year-field difference of 24 with the end
        // one day short of the anniversary gives 23.
        start.add(Calendar.YEAR, years);
        if (start.after(end)) {
            years--;
        }
        // The sign is restored only when the dates came reversed and absolute is false; equal
        // dates give 0.
        return new DateDistance(backwards && !absolute ? -years : years);
    }
}
