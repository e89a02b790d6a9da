package com.ralrevio.common.datatypes;

import java.util.concurrent.TimeUnit;

/**
 * Data type to represent a period of time in milliseconds (long).
 */
public class TimePeriod {

    private final long mMilliseconds;

    private final String mToString;

    /**
     * The magnitude is stored, so a negative input yields a positive period: fromMs(-1500) equals
     * fromMs(1500).
     */
    private TimePeriod(long milliseconds) {
        mMilliseconds = Math.abs(milliseconds);
        // The readable form is built once here, so toString() costs nothing later.
        mToString = convertMillisecondsToHumanReadable(mMilliseconds);
    }

    /**
     * @param milliseconds
     * @return a new time period = this + milliseconds
     */
    public TimePeriod add(long milliseconds) {
        // A negative argument shortens the period, and a result below zero flips sign in the
        // constructor: 1000 ms add(-3000) gives 2000 ms.
        long total = mMilliseconds + milliseconds;
        return fromMs(total);
    }

    /**
     * @param that
     * @return a new time period = this + that
     */
    public TimePeriod add(TimePeriod that) {
        return fromMs(this.mMilliseconds + that.mMilliseconds);
    }

    /**
     * Returns the duration of this time period in a fractional days
     */
    public double asDays() {
        return mMilliseconds / (24d * 60 * 60 * 1000);
    }

    /**
     * Returns the duration of this time period in fractional hours
     */
    public double asHours() {
        return mMilliseconds / (60d * 60 * 1000);
    }

    /**
     * Returns the duration of this time period in milliseconds
     */
    public long asMilliseconds() {
        return mMilliseconds;
    }

    /**
     * Returns the duration of this time period in fractional minutes
     */
    public double asMin() {
        return mMilliseconds / (60d * 1000);
    }

    /**
     * Returns the duration of this time period in fractional minutes
     */
    public double asMinutes() {
        return mMilliseconds / (60d * 1000);
    }

    /**
     * Returns the duration of this time period in milliseconds
     */
    public long asMs() {
        return mMilliseconds;
    }

    /**
     * Returns the duration of this time period in fractional seconds
     */
    public double asSeconds() {
        return mMilliseconds / 1000d;
    }

    /**
     * Returns the duration of this time period in fractional microseconds
     */
    public double asUs() {
        return mMilliseconds * 1000d;
    }

    /**
     * Compares this period to that
     */
    public int compare(TimePeriod that) {
        return compare(this, that);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            TimePeriod other = (TimePeriod) obj;
            return mMilliseconds == other.mMilliseconds;
        }
    }

    /**
     * Formats the time period using the formatPattern
     */
    public String format(String formatPattern) {
        return formatMilliseconds(asMilliseconds(), formatPattern);
    }

    /**
     * Formats the time period using one of the 2 formatPattern depending on time period
     */
    public String format(String formatHours, String formatMin) {
        // Only periods of at least one minute use formatHours, so exactly 60000 ms takes the first
        // pattern.
        return (compare(TimePeriod.MINUTE) >= 0) ? format(formatHours) : format(formatMin);
    }

    /**
     * Formats the time period using one of the 3 formatPattern depending on time period
     */
    public String format(String formatHours, String formatMin, String formatSeconds) {
        return (compare(TimePeriod.HOUR) >= 0) ? format(formatHours) :
                ((compare(TimePeriod.MINUTE) >= 0) ? format(formatMin) : format(formatSeconds));
    }

    /**
     * Formats the time period using one of the 4 formatPattern depending on time period
     */
    public String format(String formatDays, String formatHours, String formatMin, String formatSeconds) {
        // Thresholds are checked from largest to smallest; each inclusive, so exactly one day uses
        // formatDays.
        return (compare(TimePeriod.DAY) >= 0) ? format(formatDays) :
                ((compare(TimePeriod.HOUR) >= 0) ? format(formatHours) :
                ((compare(TimePeriod.MINUTE) >= 0) ? format(formatMin) : format(formatSeconds)));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits together so periods differing only above bit 31 still
        // hash apart, matching equals on the millisecond count.
        result = prime * result + (int) (mMilliseconds ^ (mMilliseconds >>> 32));
        return result;
    }

    public boolean isPositive() {
        return mMilliseconds > 0;
    }

    public boolean isZero() {
        return mMilliseconds == 0;
    }

    /**
     * @return a new time period rounded to the nearest second
     */
    public TimePeriod nearestSecond() {
        // Math.round rounds half up on seconds: 1500 ms becomes 2 s, 1499 ms becomes 1 s.
        return fromSeconds(Math.round(asSeconds()));
    }

    @Override
    public String toString() {
        return mToString;
    }

    /*
     * STATIC
     */

    public static final TimePeriod DAY = TimePeriod.fromDays(1);

    public static final TimePeriod HOUR = TimePeriod.fromHours(1);

    /**
     * Long.MAX_VALUE keeps the constructor's Math.abs in range; adding anything positive to MAX
     * overflows.
     */
    public static final TimePeriod MAX = TimePeriod.fromMs(Long.MAX_VALUE);

    public static final TimePeriod MINUTE = TimePeriod.fromMin(1);

    public static final TimePeriod SECOND = TimePeriod.fromSeconds(1);

    public static final TimePeriod ZERO = TimePeriod.fromMs(0);

    public static TimePeriod between(TimeInstant ta, TimeInstant tb) {
        // Argument order does not matter; the difference is always taken as its magnitude.
        return fromMs(Math.abs(ta.asMillisecondsSinceRef() - tb.asMillisecondsSinceRef()));
    }

    public static TimePeriod betweenMilliseconds(long ta, long tb) {
        return fromMs(Math.abs(ta - tb));
    }

    public static int compare(TimePeriod pa, TimePeriod pb) {
        if (pa.mMilliseconds < pb.mMilliseconds) {
            return -1;
        } else if (pa.mMilliseconds > pb.mMilliseconds) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Hours are the largest unit, so 90000000 ms reads as 25h, not 1d1h. Zero prints as 0ms, and
     * 61000 reads 1m1s with no ms part.
     */
    public static String convertMillisecondsToHumanReadable(long ms) {
        long remainingMilliseconds = Math.abs(ms);
        StringBuilder builder = new StringBuilder();
        if (remainingMilliseconds >= 3600000) {
            long hours = remainingMilliseconds / 3600000L;
            remainingMilliseconds %= 3600000L;
            builder.append(hours);
            builder.append("h");
        }
        if (remainingMilliseconds >= 60000) {
            long minutes = remainingMilliseconds / 60000L;
            remainingMilliseconds %= 60000L;
            builder.append(minutes);
            builder.append("m");
        }
        if (remainingMilliseconds >= 1000) {
            long seconds = remainingMilliseconds / 1000L;
            remainingMilliseconds %= 1000L;
            builder.append(seconds);
            builder.append("s");
        }
        if (remainingMilliseconds > 0 || builder.length() == 0) {
            builder.append(remainingMilliseconds);
            builder.append("ms");
        }
        return builder.toString().trim();
    }

    public static String formatMilliseconds(long milliseconds, String pFormatPattern) {

        // The upper-case values are totals in that unit, not wrapped; 90061000 ms gives [H]=25
        // while [h]=1.
        long SECOND = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long MINUTE = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long HOUR = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long DAY = TimeUnit.MILLISECONDS.toDays(milliseconds);

        long hh = TimeUnit.MILLISECONDS.toHours(milliseconds) % 24; // 0-23
        long mm = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60; // 0-59
        long ss = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60; // 0-59

        long xxx = milliseconds % 1000; // 0-999
        long xx = xxx / 10; // 0-99
        long x = xxx / 100; // 0-9

        String string = pFormatPattern;

        // Longer tokens are replaced before their shorter forms so "[HH]" is consumed before "[H]"
        // could match inside it.
        string = string.replace("[D]", DAY + "");

        string = string.replace("[HH]", pad2(HOUR));
        string = string.replace("[H]", HOUR + "");

        string = string.replace("[hh]", pad2(hh));
        string = string.replace("[h]", hh + "");

        string = string.replace("[MM]", pad2(MINUTE));
        string = string.replace("[M]", MINUTE + "");

        string = string.replace("[mm]", pad2(mm));
        string = string.replace("[m]", mm + "");

        string = string.replace("[SS]", pad2(SECOND));
        string = string.replace("[S]", SECOND + "");

        string = string.replace("[ss]", pad2(ss));
        string = string.replace("[s]", ss + "");

        // [xx] and [x] truncate rather than round: 987 ms gives 98 and 9.
        string = string.replace("[xxx]", pad3(xxx));
        string = string.replace("[xx]", pad2(xx));
        string = string.replace("[x]", x + "");

        return string;
    }

    private static String pad2(long milliseconds) {
        // Values of 100 or more are not cut, so pad2(125) gives "125".
        return (milliseconds < 10) ? "0" + milliseconds : milliseconds + "";
    }

    private static String pad3(long milliseconds) {
        if (milliseconds < 10)
            return "00" + milliseconds;
        else if (milliseconds < 100)
            return "0" + milliseconds;
        else
            return milliseconds + "";
    }

    public static TimePeriod fromAdditionOf(TimePeriod... timePeriods) {
        long sum = 0;
        for (TimePeriod timePeriod : timePeriods) {
            sum += timePeriod.asMilliseconds();
        }
        // Negative entries reduce the sum; the final total is made positive by the constructor.
        return new TimePeriod(sum);
    }

    public static TimePeriod fromDays(double days) {
        // The cast truncates toward zero, so fractional milliseconds are dropped: 0.0015 s would
        // become 1 ms.
        long mSeconds = (long) (days * 24d * 60 * 60 * 1000);
        return new TimePeriod(mSeconds);
    }

    public static TimePeriod fromHours(double hours) {
        long mSeconds = (long) (hours * 60d * 60 * 1000);
        return new TimePeriod(mSeconds);
    }

    public static TimePeriod fromMilliseconds(long milliseconds) {
        return new TimePeriod(milliseconds);
    }

    public static TimePeriod fromMinutes(double minutes) {
        long mSeconds = (long) (minutes * 60d * 1000);
        return new TimePeriod(mSeconds);
    }

    public static TimePeriod fromMin(double minutes) {
        long mSeconds = (long) (minutes * 60d * 1000);
        return new TimePeriod(mSeconds);
    }

    public static TimePeriod fromMs(long milliseconds) {
        return new TimePeriod(milliseconds);
    }

    public static TimePeriod fromSeconds(double seconds) {
        long mSeconds = (long) (seconds * 1000d);
        return new TimePeriod(mSeconds);
    }

    /**
     * @param pa
     * @param pb
     * @return a new time period = pa - pb
     */
    public static TimePeriod subtract(TimePeriod pa, TimePeriod pb) {
        // The result is the magnitude, so subtract(a, b) equals subtract(b, a).
        return new TimePeriod(pa.mMilliseconds - pb.mMilliseconds);
    }

    public static long upTimeMs() {
        // Based on System.nanoTime, so values only mean something as differences within one
        // running JVM, not as wall-clock time.
        return System.nanoTime() / 1000000;
    }

    /**
     * Checks if a certain duration has elapsed since the specified previous timestamp.
     * 
     * @param previousUpTimeMs - a previous upTimeMs() result
     * @param durationMs - the amount of time required to have elapsed
     * @return true if duration has elapsed
     */
    public static boolean upTimeHasElapsed(long previousUpTimeMs, long durationMs) {
        long elapsed = upTimeElapsedMs(previousUpTimeMs);
        return elapsed >= durationMs;
    }

    public static long upTimeElapsedMs(long previousUpTimeMs) {
        long currentUpTimeMs = upTimeMs();
        // A previous value later than now means it did not come from upTimeMs() in this run, so it
        // is rejected.
        if (previousUpTimeMs > currentUpTimeMs)
            throw new IllegalArgumentException("upTimeMs=" + currentUpTimeMs +
                    " previousUpTimeMs=" + previousUpTimeMs);
        return currentUpTimeMs - previousUpTimeMs;
    }

    public static TimePeriod upTimeElapsed(long previousUpTimeMs) {
        long elapsed = upTimeElapsedMs(previousUpTimeMs);
        return fromMs(elapsed);
    }

}
