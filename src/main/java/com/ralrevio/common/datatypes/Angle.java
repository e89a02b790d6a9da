/*
 * Holds one angle as a double in degrees and converts it to and from radians, slope percent, slope
 * fraction and semicircle units, where 2^31 units make 180 degrees. Static factories convert their
 * input to degrees before calling the private constructor, and getters convert back on demand.
 * fix180 and fix360 return this when the angle is already in range and otherwise a new normalized
 * Angle, so an instance never changes.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Storage and conversions for angle values.
 */
public class Angle {

    public static final Angle ZERO = new Angle(0);

    /**
     * Semicircle units per degree; 90 degrees times this is 2^30, or 1073741824.
     */
    private static final double DEGREES_TO_FIT_SEMICIRCLES = Math.pow(2, 31) / 180.0;

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double degrees;

    private Angle(double degrees) {
        this.degrees = degrees;
    }

    public double asDegrees() {
        return degrees;
    }

    /**
     * Returns the same value as asPercentFraction, the tangent of the angle: 45 degrees gives 1.0.
     */
    public double asGrade() {
        return convertDegreesToPercent(degrees) / 100.0;
    }

    public double asPercentFraction() {
        return convertDegreesToPercent(degrees) / 100.0;
    }

    public double asRadians() {
        return convertDegreesToRadians(degrees);
    }

    public double asPercent() {
        return convertDegreesToPercent(degrees);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Angle other = (Angle) obj;
        // Compares bit patterns, so 0.0 and -0.0 are unequal while two NaN angles are equal;
        // isZero uses == and so treats -0.0 as zero.
        if (Double.doubleToLongBits(degrees) != Double.doubleToLongBits(other.degrees))
            return false;
        return true;
    }

    public Angle fix180() {
        // The range is half-open, so 180 itself becomes -180 and 190 becomes -170.
        if (degrees >= -180 && degrees < 180)
            return this;
        else
            return fromDegrees(fix180(degrees));
    }

    public Angle fix360() {
        // Accepts [0, 360); 360 becomes 0 and -30 becomes 330.
        if (degrees >= 0 && degrees < 360)
            return this;
        else
            return fromDegrees(fix360(degrees));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(degrees);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isZero() {
        return degrees == 0;
    }

    @Override
    public String toString() {
        // Two decimal places with an optional integer digit, so 0.5 prints as .50 deg.
        return sDecimalFormat.format(degrees) + " deg";
    }

    // ===============================================================
    // Conversions
    // ===============================================================

    public static double convertDegreesToPercent(double a_degrees) {
        // Slope percent is the tangent times 100, so 45 degrees gives 100, and 90 degrees gives a
        // very large number rather than an error.
        return Math.tan(convertDegreesToRadians(a_degrees)) * 100;
    }

    public static double convertPercentToDegrees(double a_percent_grade) {
        return convertRadiansToDegrees(Math.atan(a_percent_grade / 100));
    }

    public static double deg_to_semi(double degrees) {
        return degrees * DEGREES_TO_FIT_SEMICIRCLES;
    }

    // ===============================================================
    // Static Constructors
    // ===============================================================

    /**
     * @param numerator
     *            Adjacent side value
     * @param denominator
     *            Hypotenuse
     * @return What ever the adjacent / hypotenuse represents in an angle based on an inverse cosine.
     */
    public static Angle fromCos(double numerator, double denominator) {
        // A zero denominator returns ZERO instead of dividing; a ratio outside [-1, 1] makes
        // Math.acos return NaN.
        if (denominator == 0)
            return ZERO;
        else
            return fromRadians(Math.acos(numerator / denominator));
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }

    public static Angle fromFitSemicircles(double semicircles) {
        return new Angle(semi_to_deg(semicircles));
    }

    public static Angle fromRadians(double radians) {
        return new Angle(convertRadiansToDegrees(radians));
    }

    public static Angle fromPercent(double percent) {
        return new Angle(convertPercentToDegrees(percent));
    }

    /**
     * Takes a fraction rather than a percent, so 0.1 becomes 10 percent, about 5.71 degrees.
     */
    public static Angle fromPercentFraction(double percent) {
        return new Angle(convertPercentToDegrees(percent * 100));
    }

    /**
     * @param numerator
     *            Opposite side value
     * @param denominator
     *            Hypotenuse
     * @return What ever the opposite / hypotenuse represents in an angle based on an inverse sine.
     */
    public static Angle fromSin(double numerator, double denominator) {
        if (denominator == 0)
            return ZERO;
        else
            return fromRadians(Math.asin(numerator / denominator));
    }

    /**
     * @param numerator
     *            Opposite side value
     * @param denominator
     *            Adjacent side value
     * @return What ever the opposite / adjacent represents in an angle based on an inverse tangent.
     */
    public static Angle fromTan(double numerator, double denominator) {
        // Math.atan only returns -90 to 90 degrees, so the quadrant implied by the signs of the
        // two inputs is lost.
        if (denominator == 0)
            return ZERO;
        else
            return fromRadians(Math.atan(numerator / denominator));
    }

    public static double semi_to_deg(double semicircles) {
        return semicircles / DEGREES_TO_FIT_SEMICIRCLES;
    }

    // ===============================================================
    // Statics
    // ===============================================================

    public static double convertDegreesToRadians(double a_degrees) {
        return a_degrees * 2 * Math.PI / 360;
    }

    public static double convertRadiansToDegrees(double a_radians) {
        return a_radians * 360 / (Math.PI * 2);
    }

    public static double fix180(double angle) {
        // Moves one whole turn per pass until the angle lands in [-180, 180); -540 becomes -180.
        while (angle < -180) {
            angle += 360;
        }
        while (angle >= 180) {
            angle -= 360;
        }
        return angle;
    }

    public static double fix360(double angle) {
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        return angle;
    }
}
