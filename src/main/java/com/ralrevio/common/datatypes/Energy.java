/*
 * Immutable energy value stored in joules, with kilojoule conversion, bit-exact equality and a
 * two-decimal text form.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Energy {

    private static final DecimalFormat DF2 = new DecimalFormat("#.00");

    private final double joules;

    private Energy(double joules) {
        this.joules = joules;
    }

    public double asJoules() {
        return joules;
    }

    public double asKilojoules() {
        return (joules / 1000.0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Energy other = (Energy) obj;
        // Raw-bit comparison makes NaN equal to itself and keeps 0.0 and -0.0 distinct, consistent
        // with hashCode.
        if (Double.doubleToLongBits(joules) != Double.doubleToLongBits(other.joules))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(joules);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The "#.00" pattern has no required integer digit, so 0.5 J prints as ".50 joules" and
        // 1234.5 J as "1234.50 joules".
        return DF2.format(joules) + " joules";
    }

    public static Energy fromJoules(double joules) {
        return new Energy(joules);
    }

    public static Energy fromKilojoules(double kilojoules) {
        return new Energy(kilojoules * 1000);
    }

}
