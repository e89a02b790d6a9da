/*
 * Holds a torque in newton-metres as an immutable value, created only through fromNewtonMeters.
 * asPower multiplies it by an angular speed in radians per second to give watts, so 10 Nm at 5
 * rad/s yields 50 W.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Torque {

    private final double newtonMeters;

    private Torque(double newtonMeters) {
        this.newtonMeters = newtonMeters;
    }

    public double asNewtonMeters() {
        return newtonMeters;
    }

    public Power asPower(AngularSpeed angularSpeed) {
        double watts = newtonMeters * angularSpeed.asRadiansPerSecond();
        return Power.fromWatts(watts);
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
            Torque other = (Torque) obj;
            // Comparing raw bit patterns rather than using == makes NaN equal NaN while 0.0 and
            // -0.0 differ, which keeps equals consistent with hashCode.
            if (Double.doubleToLongBits(newtonMeters) != Double.doubleToLongBits(other.newtonMeters)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(newtonMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isPositive() {
        return newtonMeters > 0;
    }

    /**
     * The pattern prints exactly two decimals with no forced integer digit, so 0.5 shows as ".50
     * Nm".
     */
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    @Override
    public String toString() {
        return sDecimalFormat.format(newtonMeters) + " Nm";
    }

    public static Torque fromNewtonMeters(double newtonMeters) {
        return new Torque(newtonMeters);
    }
}
