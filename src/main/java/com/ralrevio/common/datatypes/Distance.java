/*
 * Wraps a single length held in meters and gives immutable arithmetic, ordering and equality on
 * it. Factory methods convert each input unit to meters once through the static unit helpers, and
 * the as-methods convert back on each call, so every Distance adds and compares in the same unit.
 * Text output goes through formatMeters, which swaps unit placeholders in a caller's template;
 * formatKm and formatMile choose between two templates by size. The deprecated convert methods
 * repeat the helper arithmetic.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * A class to represent any distance.
 * <p/>
 * Internally, all calculations are done using SI units (meters). All UOM specific conversion are made
 * whenever a UOM <--> distance converion occurs.
 */
public class Distance implements Comparable<Distance> {

    /**
     * Shared zero instance; the class has no mutators, so it can be handed out freely.
     */
    public static final Distance ZERO = Distance.fromMeters(0);
    /**
     * DF1, DF2 and DF3 print at most one, two or three decimals and drop trailing zeros, so 2.50
     * becomes "2.5" and 3.0 becomes "3"; they use the default locale's symbols, unlike the
     * Locale.US String.format calls in formatMeters.
     */
    private static final DecimalFormat DF1 = new DecimalFormat("##.#");
    private static final DecimalFormat DF2 = new DecimalFormat("##.##");
    /**
     * DF2a always prints two decimals and has no required integer digit, so 0.5 prints as ".50";
     * only toString uses it.
     */
    private static final DecimalFormat DF2a = new DecimalFormat("#.00");
    private static final DecimalFormat DF3 = new DecimalFormat("##.###");
    /**
     * The only state; every unit view is derived from this meter value.
     */
    private final double meters;

    private Distance(double meters) {
        this.meters = meters;
    }

    /**
     * Returns a new instance and leaves both operands unchanged; a null other throws
     * NullPointerException when its field is read.
     */
    public Distance add(Distance other) {
        return fromMeters(this.meters + other.meters);
    }

    public double asCentimeters() {
        return m_to_cm(meters);
    }

    public double asCm() {
        return m_to_cm(meters);
    }

    public double asDecameters() {
        return meters / 10.0;
    }

    public double asFeet() {
        return m_to_ft(meters);
    }

    public double asFt() {
        return m_to_ft(meters);
    }

    public double asIn() {
        return m_to_in(meters);
    }

    public double asInches() {
        return m_to_in(meters);
    }

    public double asKilometers() {
        return m_to_km(meters);
    }

    public double asKm() {
        return m_to_km(meters);
    }

    public double asM() {
        return meters;
    }

    public double asMeters() {
        return meters;
    }

    public double asMi() {
        return m_to_mi(meters);
    }

    public double asMiles() {
        return m_to_mi(meters);
    }

    public double asMillimeters() {
        return m_to_mm(meters);
    }

    public double asMm() {
        return m_to_mm(meters);
    }

    @Override
    public int compareTo(Distance other) {
        // Double.compare gives a total order that agrees with equals: NaN sorts above every other
        // value and -0.0 below 0.0.
        return Double.compare(this.meters, other.meters);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Distance other = (Distance) obj;
        // Comparing raw bits rather than using == makes NaN equal to itself and keeps 0.0 and -0.0
        // apart, matching compareTo and hashCode.
        if (Double.doubleToLongBits(meters) != Double.doubleToLongBits(other.meters))
            return false;
        return true;
    }

    public String format(String standard) {
        return formatMeters(this, standard);
    }

    public String formatKm(String standard, String less) {
        // The cut is inclusive: 1000 m uses standard and 999.9 m uses less, so a kilometre
        // template can be kept for a kilometre or more.
        if (this.meters >= 1000) {
            return formatMeters(this, standard);
        } else {
            return formatMeters(this, less);
        }
    }

    public String formatMile(String standard, String less) {
        // The threshold is one statute mile, 1609.344 m; 1600 m falls under it and is printed with
        // less.
        if (this.meters >= mi_to_m(1)) {
            return formatMeters(this, standard);
        } else {
            return formatMeters(this, less);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(meters);
        // Folds the 64-bit pattern into an int by XOR of its two halves, built from the same bits
        // that equals compares.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isPositive() {
        // Strictly greater than zero, so ZERO and negative results of subtract are not positive.
        return meters > 0;
    }

    public Distance subtract(Distance other) {
        return fromMeters(this.meters - other.meters);
    }

    @Override
    public String toString() {
        // Always two decimals, e.g. 3 m prints as "3.00 meters".
        return DF2a.format(meters) + " meters";
    }

    @Deprecated
    public static double convertInchesToMeters(double value) {
        return in_to_m(value);
    }

    @Deprecated
    public static double convertMetersToInches(double value) {
        // Goes through centimetres and gives the same result as m_to_in.
        return cm_to_in(value * 100.0);
    }

    /**
     * Replaces the unit placeholders (e.g. [M1], [KM2-], [FT0]) in the format string with the
     * values of the given distance.
     */
    public static String formatMeters(Distance val, String formatStr) {
        // All four unit values are computed up front, so each placeholder below is a plain text
        // swap; placeholders are matched literally, and any that are absent from the template are
        // simply skipped.
        final double km = val.asKilometers();
        final double mi = val.asMiles();
        final double m = val.asMeters();
        final double ft = val.asFeet();

        // The digit is the decimal count. Plain forms use String.format with Locale.US, so the
        // point is always '.', and the 0 forms truncate through the int cast: 1999 m gives [KM0] =
        // "1" but [KM1] = "2.0". Forms ending in '-' use the DF patterns and drop trailing zeros:
        // 1500 m gives [KM2-] = "1.5".
        return formatStr
                // @ formatter:off
                .replace("[M0]", String.format(Locale.US, "%d", (int) m))
                .replace("[M1]", String.format(Locale.US, "%.1f", m))
                .replace("[M2]", String.format(Locale.US, "%.2f", m))
                .replace("[KM0]", String.format(Locale.US, "%d", (int) km))
                .replace("[KM1]", String.format(Locale.US, "%.1f", km))
                .replace("[KM2]", String.format(Locale.US, "%.2f", km))
                .replace("[MI0]", String.format(Locale.US, "%d", (int) mi))
                .replace("[MI1]", String.format(Locale.US, "%.1f", mi))
                .replace("[MI2]", String.format(Locale.US, "%.2f", mi))
                .replace("[FT0]", String.format(Locale.US, "%d", (int) ft))
                .replace("[FT1]", String.format(Locale.US, "%.1f", ft))
                .replace("[FT2]", String.format(Locale.US, "%.2f", ft))
                .replace("[M1-]", DF1.format(m))
                .replace("[M2-]", DF2.format(m))
                .replace("[M3-]", DF3.format(m))
                .replace("[KM1-]", DF1.format(km))
                .replace("[KM2-]", DF2.format(km))
                .replace("[KM3-]", DF3.format(km))
                .replace("[MI1-]", DF1.format(mi))
                .replace("[MI2-]", DF2.format(mi))
                .replace("[MI3-]", DF3.format(mi))
                .replace("[FT1-]", DF1.format(ft))
                .replace("[FT2-]", DF2.format(ft))
                .replace("[FT3-]", DF3.format(ft))
                // @ formatter:on
                ;
    }

    public static Distance fromCentimeters(double cm) {
        return new Distance(cm_to_m(cm));
    }

    public static Distance fromCm(double cm) {
        return new Distance(cm_to_m(cm));
    }

    public static Distance fromDecameters(double dam) {
        return new Distance(dam * 10);
    }

    public static Distance fromInches(double inches) {
        return new Distance(in_to_m(inches));
    }

    public static Distance fromKilometers(double km) {
        return new Distance(km_to_m(km));
    }

    /**
     * Unlike fromKilometers this takes an int, so fractional kilometres need the other factory.
     */
    public static Distance fromKm(int km) {
        return new Distance(km_to_m(km));
    }

    public static Distance fromMeters(double val) {
        return new Distance(val);
    }

    public static Distance fromM(double val) {
        return new Distance(val);
    }

    public static Distance fromMiles(double mi) {
        return new Distance(mi_to_m(mi));
    }

    public static Distance fromMillimeters(double mm) {
        return new Distance(mm_to_m(mm));
    }

    public static Distance fromMm(double mm) {
        return new Distance(mm_to_m(mm));
    }

    public static Distance fromSpeed(Speed sp, TimePeriod tp) {
        // Distance covered at a constant speed over a period, meters per second times seconds: 5
        // m/s for 60 s gives 300 m.
        return fromMeters(sp.asMetersPerSecond() * tp.asSeconds());
    }

    public static double in_to_m(double inches) {
        // Goes through centimetres: 10 in becomes 25.4 cm, then 0.254 m.
        return in_to_cm(inches) / 100.0;
    }

    public static double m_to_in(double m) {
        return cm_to_in(m * 100.0);
    }

    public static double cm_to_in(double cm) {
        return cm / 2.54;
    }

    public static double cm_to_m(double cm) {
        return cm / 100.0;
    }

    @Deprecated
    public static double convertCentimetersToInches(double value) {
        return value / 2.54;
    }

    @Deprecated
    public static double convertCentimetersToMeters(double value) {
        return value / 100.0;
    }

    @Deprecated
    public static double convertInchesToCentimeters(double value) {
        return value * 2.54;
    }

    @Deprecated
    public static double convertKilometersToMeters(double value) {
        return value * 1000.0;
    }

    @Deprecated
    public static double convertMetersToCentimeters(double value) {
        return value * 100.0;
    }

    @Deprecated
    public static double convertMetersToFeet(double value) {
        return value * 3.2808399;
    }

    @Deprecated
    public static double convertMetersToKilometers(double value) {
        return value / 1000.0;
    }

    @Deprecated
    public static double convertMetersToMiles(double value) {
        return value / 1609.344;
    }

    @Deprecated
    public static double convertMetersToMillimeters(double value) {
        return value * 1000;
    }

    @Deprecated
    public static double convertMilesToMeters(double value) {
        return value * 1609.344;
    }

    @Deprecated
    public static double convertMillimetersToMeters(double value) {
        return value / 1000.0;
    }

    @Deprecated
    public static double convertsInchesToCentimeter(double value) {
        return value * 2.54;
    }

    public static double in_to_cm(double inches) {
        return inches * 2.54;
    }

    public static double km_to_m(double km) {
        return km * 1000.0;
    }

    public static double m_to_cm(double m) {
        return m * 100.0;
    }

    public static double m_to_ft(double m) {
        // About 3.2808399 feet per meter; 100 m gives about 328.08 ft.
        return m * 3.2808399;
    }

    public static double m_to_km(double m) {
        return m / 1000.0;
    }

    public static double m_to_mi(double m) {
        // One statute mile is 1609.344 m, the same factor mi_to_m multiplies by, so the two undo
        // each other.
        return m / 1609.344;
    }

    public static double m_to_mm(double m) {
        return m * 1000;
    }

    public static double mi_to_m(double mi) {
        return mi * 1609.344;
    }

    public static double mm_to_m(double mm) {
        return mm / 1000.0;
    }
}
