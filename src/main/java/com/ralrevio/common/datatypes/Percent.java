package com.ralrevio.common.datatypes;

/**
 * Immutable class representing a percent.
 */
public class Percent {

    private final double fraction;

    /**
     * The value is stored as a fraction, so 20% is held as 0.2. Values outside 0 to 1 are not
     * rejected.
     */
    private Percent(double fraction) {
        this.fraction = fraction;
    }

    public static Percent fromFraction(double fraction) {
        return new Percent(fraction);
    }

    public static Percent fromPercent(double percent) {
        // For example, 20 percent becomes a fraction of 0.2.
        return new Percent(percent / 100.0);
    }

    /**
     * @return percent as a fraction. i.e. 0.2 returned for 20%
     */
    public double asFraction() {
        return fraction;
    }

    /**
     * @return percent. i.e. 20.0 returned for 20%
     */
    public double asPercent() {
        return fraction * 100.0;
    }

    @Override
    public String toString() {
        return "Percent [fraction=" + fraction + "]";
    }

}
