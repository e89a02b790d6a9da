/*
 * Holds a force in newtons as an immutable value with exact equality and a short text form.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Force {

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double newtons;

    private Force(double newtons) {
        this.newtons = newtons;
    }

    public double asNewtons() {
        return newtons;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Force other = (Force) obj;
        // Equality is on the raw double bits, so NaN matches NaN but 0.0 and -0.0 are unequal.
        if (Double.doubleToLongBits(newtons) != Double.doubleToLongBits(other.newtons))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(newtons);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Always two decimals with no forced leading zero: 0.25 N prints ".25 N" and 12 N prints
        // "12.00 N".
        return sDecimalFormat.format(newtons) + " N";
    }

    public static Force fromNewtons(double forceNewtons) {
        return new Force(forceNewtons);
    }

}
