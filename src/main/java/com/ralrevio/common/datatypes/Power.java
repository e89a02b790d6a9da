/*
 * Immutable mechanical power in watts, with sign tests, exact equality and conversions to and from
 * torque at a given angular speed (power = torque × rad/s).
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Immutable class representing mechanical power.
 */
public class Power {

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double watts;

    private Power(double watts) {
        this.watts = watts;
    }

    /**
     * Returns the torque given the specified speed.
     *
     * @param speed
     * @return torque
     */
    public Torque asTorque(AngularSpeed speed) {
        // Torque is watts divided by rad/s: 200 W at 10 rad/s gives 20 N·m. A zero speed makes
        // this a double division by zero, which gives infinity or NaN, not an exception.
        return Torque.fromNewtonMeters(watts / speed.asRadiansPerSecond());
    }

    public double asWatts() {
        return watts;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Power other = (Power) obj;
        if (Double.doubleToLongBits(watts) != Double.doubleToLongBits(other.watts))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(watts);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isNegative() {
        return (watts < 0.0);
    }

    public boolean isPositive() {
        return (watts > 0.0);
    }

    public boolean isZero() {
        // Exact comparison, so a tiny nonzero leftover from arithmetic does not count as zero.
        return (watts == 0.0);
    }

    @Override
    public String toString() {
        return sDecimalFormat.format(watts) + " watts";
    }

    public static double watts_to_kjPerHr(double watts) {
        // One watt is one joule per second, which is 3.6 kJ per hour; 250 W gives 900 kJ/h.
        return watts * (3600.0 / 1000);
    }

    public static Power fromWatts(double watts) {
        return new Power(watts);
    }

    public static Power fromTorque(Torque torque, AngularSpeed speed) {

        double nm = torque.asNewtonMeters();
        double rps = speed.asRadiansPerSecond();

        // Inverse of asTorque: 20 N·m at 10 rad/s gives 200 W.
        double watts = nm * rps;

        return new Power(watts);
    }

}
