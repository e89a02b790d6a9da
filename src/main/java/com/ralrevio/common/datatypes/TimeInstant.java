package com.ralrevio.common.datatypes;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Represents a specific instant in time, stored as milliseconds since the
 * Unix epoch.
 * <p>
 * Instances are created via the static factory methods, e.g.
 * {@link #fromMs(long)}, {@link #fromDaysSinceRef(double)},
 * {@link #fromSecondsSinceRef(double)}, {@link #fromSecondsSinceRef(long)}, or
 * {@link #now()}, which uses {@link System#currentTimeMillis()}.
 * <p>
 * Immutable
 */
public class TimeInstant implements Comparable<TimeInstant> {

    /**
     * This is the number of seconds from 1970-01-01 to 2001-01-01 UTC: 31 years of 365 days plus 8
     * leap days, which is 978307200.
     */
    private final static long UNIX_SEC_2001 = (31 * 365 + 8) * 60 * 60 * 24; // for converting unix timestamp sec to secs since 2001

    /**
     * SimpleDateFormat is not thread-safe, so toString locks this shared instance while it
     * formats. It formats in the default time zone.
     */
    private final static SimpleDateFormat TO_STRING_FMT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    private final long mMillisecondsSinceRef;

    private TimeInstant(long nowTsSince1970Ms) {
        mMillisecondsSinceRef = nowTsSince1970Ms;
    }

    /**
     * Returns a new {@code TimeInstant} that is {@code duration} from this one.
     */
    public TimeInstant add(TimePeriod duration) {
        return fromMs(mMillisecondsSinceRef + duration.asMs());
    }

    /**
     * Returns a new {@code TimeInstant} that is {@code duration} milliseconds
     * from this one.
     */
    public TimeInstant addMs(long durationMs) {
        return fromMs(mMillisecondsSinceRef + durationMs);
    }

    /**
     * Converts this {@code TimeInstant} to a {@link Calendar} instance.
     */
    public Calendar asCalandar() {
        return TimeInstant.convertTimeInstantToCalendar(this);
    }

    public Date asDate() {
        return new Date(mMillisecondsSinceRef);
    }

    /**
     * Converts this {@code TimeInstant} to the number of days since the Linux
     * epoch time.
     */
    public double asDaysSinceRef() {
        return mMillisecondsSinceRef / (1000d * 60 * 60 * 24);
    }

    /**
     * Converts this {@code TimeInstant} to the number of hours since the Linux
     * epoch time.
     */
    public double asHoursSinceRef() {
        return mMillisecondsSinceRef / (1000d * 60 * 60);
    }

    /**
     * @return the milliseconds representing this {@code TimeInstant}
     */
    public long asMillisecondsSinceRef() {
        return mMillisecondsSinceRef;
    }

    /**
     * Converts this {@code TimeInstant} to the number of minutes since the
     * Linux epoch time.
     */
    public double asMinutesSinceRef() {
        return mMillisecondsSinceRef / (1000d * 60);
    }

    /**
     * @return the milliseconds representing this {@code TimeInstant}
     */
    public long asMs() {
        return mMillisecondsSinceRef;
    }

    /**
     * Converts this {@code TimeInstant} to seconds since 2001 referenced to UTC
     * time.
     */
    public double asSecondsSince2001Ref() {
        return TimeInstant.ms1970_to_sec2001(mMillisecondsSinceRef);
    }

    /**
     * Converts this {@code TimeInstant} to the number of seconds since the
     * Linux epoch time.
     */
    public double asSecondsSinceRef() {
        return mMillisecondsSinceRef / 1000d;
    }

    @Override
    public int compareTo(TimeInstant other) {
        // This orders instants by milliseconds. Equal milliseconds compare as 0, which is
        // consistent with equals.
        return Long.valueOf(this.mMillisecondsSinceRef).compareTo(other.mMillisecondsSinceRef);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TimeInstant other = (TimeInstant) obj;
        return mMillisecondsSinceRef == other.mMillisecondsSinceRef;
    }

    public String format(SimpleDateFormat fmt) {
        return fmt.format(new Date(mMillisecondsSinceRef));
    }

    /**
     * Formats this {@code TimeInstant} as a string using the default Locale.
     */
    public String format(String fmtStr) {
        return new SimpleDateFormat(fmtStr, Locale.getDefault()).format(new Date(mMillisecondsSinceRef));
    }

    /**
     * Formats this {@code TimeInstant} as a string using the default Locale and
     * DateTimeStyle values.
     * 
     * @see DateFormat#FULL
     * @see DateFormat#LONG
     * @see DateFormat#MEDIUM
     * @see DateFormat#SHORT
     */
    public String format(DateTimeStyle dateStyle, DateTimeStyle timeStyle) {
        if ((dateStyle != null) && (timeStyle != null)) {
            // The style codes are the DateFormat constants stored in DateTimeStyle. A null style
            // drops that part of the output, and if both are null the result is an empty string.
            return DateFormat.getDateTimeInstance(dateStyle.code, timeStyle.code).format(asDate());
        } else if (dateStyle != null) {
            return DateFormat.getDateInstance(dateStyle.code).format(asDate());
        } else if (timeStyle != null) {
            return DateFormat.getTimeInstance(timeStyle.code).format(asDate());
        } else {
            return "";
        }
    }

    /**
     * Formats this {@code TimeInstant} as a string using the default Locale and
     * the provided TimeZone.
     */
    public String format(String fmtStr, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat(fmtStr, Locale.getDefault());
        sdf.setTimeZone(tz);
        return sdf.format(new Date(mMillisecondsSinceRef));
    }

    /**
     * @return the period from this TimeInstant to now
     */
    public TimePeriod getAge() {
        return TimePeriod.fromMilliseconds(getAgeMs());
    }

    /**
     * @return the number of midnights between now and this TimeInstant
     */
    public long getAgeInMidnights() {
        TimeInstant now = TimeInstant.now();
        return getAgeInMidnights(now);
    }

    /**
     * @return the number of midnights between the reference and this TimeInstant
     */
    public long getAgeInMidnights(TimeInstant reference) {
        TimeZone tz = TimeZone.getDefault();

        int utcOffsetMs = tz.getOffset(reference.asMs());
        // Adding the local UTC offset before truncating gives local calendar days, so midnights
        // are counted in the default zone. Each end uses its own offset so that daylight-saving
        // changes are handled.
        long refDays = (long) (reference.asDaysSinceRef() + (utcOffsetMs / (1000d * 60 * 60 * 24)));

        utcOffsetMs = tz.getOffset(asMs());
        long thisDays = (long) (asDaysSinceRef() + (utcOffsetMs / (1000d * 60 * 60 * 24)));

        // The result is positive when this instant is before the reference. An instant just before
        // local midnight and one just after it are 1 midnight apart, even if they are only minutes
        // apart.
        return refDays - thisDays;
    }

    /**
     * @return the age of the specified date in years
     */
    public int getAgeInYears() {
        Calendar dob = asCalandar();
        Calendar today = Calendar.getInstance();

        // A date in the future gives an age of 0 rather than a negative number.
        if (dob.after(today)) {
            return 0;
        }

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        int todayMonth = today.get(Calendar.MONTH);
        int dobMonth = dob.get(Calendar.MONTH);

        // One year is subtracted when this year's birthday month or day has not yet been reached.
        // A birthday on the same day counts as the full year.
        if (dobMonth > todayMonth) {
            age--;

        } else if (dobMonth == todayMonth) {
            int todayDay = today.get(Calendar.DAY_OF_MONTH);
            int dobDay = dob.get(Calendar.DAY_OF_MONTH);
            if (dobDay > todayDay) {
                age--;
            }
        }

        return age;
    }

    /**
     * @return the age of this TimeInstant in milliseconds
     */
    public long getAgeMs() {
        final long nowSince1970 = System.currentTimeMillis();
        // The result is negative for an instant in the future.
        long sinceTsMs = nowSince1970 - mMillisecondsSinceRef;
        return sinceTsMs;
    }

    /**
     * @deprecated Use the more abstract {@link #asMs()} method.
     */
    @Deprecated
    public long getMillisecondsSinceRef() {
        return mMillisecondsSinceRef;
    }

    /**
     * @return the offset from UTC in seconds
     */
    public int getOffsetFromUtcSecs() {
        // This uses the offset in effect at this instant, including daylight saving, in whole
        // seconds.
        return TimeZone.getDefault().getOffset(mMillisecondsSinceRef) / 1000;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mMillisecondsSinceRef ^ (mMillisecondsSinceRef >>> 32));
        return result;
    }

    public boolean isInFuture() {
        return mMillisecondsSinceRef > TimeInstant.now().asMillisecondsSinceRef();
    }

    public TimeInstant nearestSecond() {
        // The value is rounded to the nearest whole second; a value exactly halfway, such as 0.5
        // s, rounds up.
        return fromSecondsSinceRef(Math.round(asSecondsSinceRef()));
    }

    /**
     * Returns a new {@code TimeInstant} that is {@code t} before this
     * one.
     */
    public TimeInstant subtract(TimePeriod t) {
        return fromMs(asMs() - t.asMs());
    }

    /**
     * Returns a new {@code TimeInstant} that is {@code durationMs} milliseconds
     * before this one.
     */
    public TimeInstant subtractMs(long durationMs) {
        return fromMs(asMs() - durationMs);
    }

    /**
     * @return this TimeInstant in a human-readable string (yyyy/MM/dd
     *         HH:mm:ss), and long.
     */
    @Override
    public String toString() {
        synchronized (TimeInstant.TO_STRING_FMT) {
            return format(TimeInstant.TO_STRING_FMT) + " (" + mMillisecondsSinceRef + ")";
        }
    }

    /**
     * Convenience function to convert a {@code TimeInstant} to a
     * {@link Calendar} instance
     * 
     * @param tsSince1970
     * @return a Calendar instance representing the same instant
     */
    public static Calendar convertTimeInstantToCalendar(TimeInstant tsSince1970) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tsSince1970.asMs());
        return cal;
    }

    /**
     * Instantiates a {@code TimeInstant} from a {@link Calendar}
     * 
     * @param calendar
     *            a {@link Calendar} instance representing an instant in time
     * @return a new {@code TimeInstant}
     */
    public static TimeInstant fromCalendar(Calendar calendar) {
        return TimeInstant.fromMs(calendar.getTimeInMillis());
    }

    /**
     * Instantiates a {@code TimeInstant} relative to the linux epoch time
     * 
     * @param daysSinceRef
     * @return a new {@code TimeInstant}
     */
    public static TimeInstant fromDaysSinceRef(double daysSinceRef) {
        // Casting to long truncates toward zero, so fractions of a millisecond are dropped.
        long ms = (long) (daysSinceRef * (1000l * 60l * 60l * 24l));
        return new TimeInstant(ms);
    }

    public static TimeInstant fromMillisecondsSinceRef(long tsMs) {
        return new TimeInstant(tsMs);
    }

    /**
     * Instantiates a {@code TimeInstant} relative to the linux epoch time
     * 
     * @param tsMs
     *            the number of milliseconds since the ref
     * @return a new {@code TimeInstant}
     */
    public static TimeInstant fromMs(long tsMs) {
        return new TimeInstant(tsMs);
    }

    /**
     * Instantiates a {@code TimeInstant} relative to the linux epoch time
     * 
     * @param secondsSinceRef
     *            the number of seconds since the ref
     * @return a new {@code TimeInstant}
     */
    public static TimeInstant fromSecondsSinceRef(double secondsSinceRef) {
        // Casting to long truncates toward zero, for example 1.9999 s becomes 1999 ms.
        return new TimeInstant((long) (secondsSinceRef * 1000l));
    }

    /**
     * Instantiates a {@code TimeInstant} relative to the linux epoch time
     * 
     * @param secondsSinceRef
     *            the number of seconds since the ref
     * @return a new {@code TimeInstant}
     */
    public static TimeInstant fromSecondsSinceRef(long secondsSinceRef) {
        return new TimeInstant(secondsSinceRef * 1000l);
    }

    /**
     * Instantiates a {@code TimeInstant} by parsing the provided {@code date}
     * string according to the specified format string.
     * 
     * @param fmt
     *            the format string
     * @param date
     *            the date string to parse
     * @return a new {@code TimeInstant}, or null if parsing fails
     */
    public static TimeInstant fromString(String fmt, String date) {
        return fromString(new SimpleDateFormat(fmt, Locale.US), date);
    }

    /**
     * Instantiates a {@code TimeInstant} by parsing the provided {@code date}
     * string with the given format.
     * 
     * @param date
     *            the date string to parse
     * @return a new {@code TimeInstant}, or null if parsing fails
     */
    public static TimeInstant fromString(SimpleDateFormat sdf, String date) {
        try {
            // Any exception, including a parse failure or a null argument, gives null rather than
            // being thrown.
            return fromDate(sdf.parse(date));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Instantiates a {@code TimeInstant} by parsing the provided {@code date}
     * string according to the specified format string and TimeZone.
     * 
     * @param fmt
     *            the format string
     * @param dateStr
     *            the date string to parse
     * @param tz
     *            the TimeZone referenced by dateStr
     * @return a new {@code TimeInstant}, or null if parsing fails
     */
    public static TimeInstant fromString(String fmt, String dateStr, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);

        sdf.setTimeZone(tz);

        return fromString(sdf, dateStr);
    }

    /**
     * Converts milliseconds since 1970 to seconds since 2001.
     * 
     * @param tsSince1970Ms
     *            milliseconds since 1970 referenced to UTC time
     * @return seconds since 2001 referenced to UTC time
     */
    public static double ms1970_to_sec2001(final long tsSince1970Ms) {
        // For example, 978307200000 ms, which is the start of 2001 UTC, gives 0.0.
        return (tsSince1970Ms / 1000.0) - UNIX_SEC_2001;
    }

    /**
     * Instantiates a {@code TimeInstant} based on {@link System#currentTimeMillis()}
     * 
     * @return a new {@code TimeInstant} based on NOW
     */
    public static TimeInstant now() {
        return new TimeInstant(System.currentTimeMillis());
    }

    /**
     * @return {@link System#currentTimeMillis()}
     */
    public static long nowMs() {
        return System.currentTimeMillis();
    }

    /**
     * Converts seconds since 2001 to milliseconds since 1970.
     */
    public static long sec2001_to_ms1970(long sinceSec2001) {
        long sec1970 = sinceSec2001 + UNIX_SEC_2001;
        // Seconds are added before scaling, so the result is always a whole number of seconds in
        // ms.
        return sec1970 * 1000l;
    }

    public static TimeInstant fromDate(Date parsed) {
        return TimeInstant.fromMs(parsed.getTime());
    }

    /**
     * @see DateFormat#FULL
     * @see DateFormat#LONG
     * @see DateFormat#MEDIUM
     * @see DateFormat#SHORT
     */
    public enum DateTimeStyle {

        FULL(DateFormat.FULL),

        LONG(DateFormat.LONG),

        MEDIUM(DateFormat.MEDIUM),

        SHORT(DateFormat.SHORT);

        private final int code;

        DateTimeStyle(int code) {
            this.code = code;
        }

    }

}
