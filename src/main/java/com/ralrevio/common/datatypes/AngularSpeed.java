/*
 * Holds one angular speed as a double in revolutions per minute. Factories store rpm directly or
 * scale revolutions per second by 60, and getters derive revolutions per second and radians per
 * second from the stored value. Instances are immutable, and equals and hashCode use the exact bit
 * pattern of the rpm value, so 0.0 and -0.0 are unequal.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Storage and conversions for angular speed values.
 */
public class AngularSpeed {

    public static final AngularSpeed ZERO = AngularSpeed.fromRevolutionsPerMinute(0.0);

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double revolutionsPerMinute;

    private AngularSpeed(double revolutionsPerMinute) {
        this.revolutionsPerMinute = revolutionsPerMinute;
    }

    // ===============================================================
    // Getters
    // ===============================================================

    public double asRadiansPerSecond() {
        // Both radian getters use the same conversion; 60 rpm gives 2 pi, about 6.283 rad/s.
        return convertRevolutionsPerMinuteToRadiansPerSecond(revolutionsPerMinute);
    }

    public double asRadPerSec() {
        return convertRevolutionsPerMinuteToRadiansPerSecond(revolutionsPerMinute);
    }

    public double asRevolutionsPerMinute() {
        return revolutionsPerMinute;
    }

    public double asRevolutionsPerSecond() {
        // Divides by 60: 120 rpm gives 2 revolutions per second.
        return revolutionsPerMinute / 60.0;
    }

    public double asRpm() {
        return revolutionsPerMinute;
    }

    public double asRps() {
        return revolutionsPerMinute / 60.0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AngularSpeed other = (AngularSpeed) obj;
        // Comparing bits keeps equals consistent with hashCode, which hashes the same bits.
        if (Double.doubleToLongBits(revolutionsPerMinute) != Double
                .doubleToLongBits(other.revolutionsPerMinute))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(revolutionsPerMinute);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /** @return true if greater than zero */
    public boolean isPositive() {
        // NaN counts as neither positive nor zero, since both comparisons are false for NaN.
        return (revolutionsPerMinute > 0);
    }

    /** @return true if exactly zero */
    public boolean isZero() {
        return (revolutionsPerMinute == 0);
    }

    @Override
    public String toString() {
        return sDecimalFormat.format(revolutionsPerMinute) + " rpm";
    }

    // ===============================================================
    // Static Constructors
    // ===============================================================

    public static AngularSpeed fromRevolutionsPerMinute(double revolutionsPerMinute) {
        return new AngularSpeed(revolutionsPerMinute);
    }

    public static AngularSpeed fromRpm(double rpm) {
        return new AngularSpeed(rpm);
    }

    public static AngularSpeed fromRps(float rps) {
        // The float is widened to double before the multiply, so 1.5 rps is stored as 90 rpm.
        return new AngularSpeed(rps * 60.0);
    }

    // ===============================================================
    // Statics
    // ===============================================================

    /**
     * omega = 2 * pi * rpm / 60 = pi * rpm / 30
     */
    public static double convertRevolutionsPerMinuteToRadiansPerSecond(double revolutionsPerMinute) {
        // Dividing by 30 merges the 2 from 2 pi with the 60 seconds per minute; 30 rpm gives pi
        // rad/s.
        return Math.PI * revolutionsPerMinute / 30.0;
    }
}
