/*
 * Holds a circle as its radius in meters and derives diameter, circumference and area on demand.
 * Factories accept a radius, diameter or circumference, either as a Distance or as plain meters,
 * and reduce each to the radius. The deprecated plain-double getters and factories return the same
 * numbers as their Distance and Area counterparts. Instances are immutable and compare by the
 * exact bits of the radius.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Storage for circle (circumference, diameter, radius, area) values.
 */
public class Circle {

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double radiusMeters;

    private Circle(double radiusMeters) {
        this.radiusMeters = radiusMeters;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Circle other = (Circle) obj;
        // Bit comparison matches hashCode, so radii of 0.0 and -0.0 are unequal.
        if (Double.doubleToLongBits(radiusMeters) != Double.doubleToLongBits(other.radiusMeters))
            return false;
        return true;
    }

    // ===============================================================
    // Getters
    // ===============================================================

    public Area getArea() {
        // Area is pi times the radius squared; a 1 m radius gives about 3.1416 square meters.
        return Area.fromSquareMeters(Math.PI * radiusMeters * radiusMeters);
    }

    /** @deprecated use {@link #getArea} */
    @Deprecated
    public double getAreaSquareMeters() {
        return Math.PI * radiusMeters * radiusMeters;
    }

    public Distance getCircumference() {
        // A 1 m radius gives a circumference of about 6.2832 m.
        return Distance.fromMeters(2 * Math.PI * radiusMeters);
    }

    /** @deprecated use {@link #getCircumference} */
    @Deprecated
    public double getCircumferenceMeters() {
        return 2 * Math.PI * radiusMeters;
    }

    public Distance getDiameter() {
        // Twice the stored radius: 1 m gives 2 m.
        return Distance.fromMeters(2 * radiusMeters);
    }

    /** @deprecated use {@link #getDiameter} */
    @Deprecated
    public double getDiameterMeters() {
        return 2 * radiusMeters;
    }

    public Distance getRadius() {
        return Distance.fromMeters(radiusMeters);
    }

    /** @deprecated use {@link #getRadius} */
    @Deprecated
    public double getRadiusMeters() {
        return radiusMeters;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(radiusMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Shows only the radius, rounded to two decimals.
        return sDecimalFormat.format(radiusMeters) + " meters (radius)";
    }

    // ===============================================================
    // Static Constructors
    // ===============================================================

    public static Circle fromCircumference(Distance circumference) {
        // Divides by 2 pi, so a 6.2832 m circumference gives a radius of about 1 m.
        double radiusMeters = circumference.asMeters() / (2 * Math.PI);
        return new Circle(radiusMeters);
    }

    /** @deprecated use {@link #fromCircumference(Distance)} */
    @Deprecated
    public static Circle fromCircumference(double circumferenceMeters) {
        return new Circle(circumferenceMeters / (2 * Math.PI));
    }

    public static Circle fromDiameter(Distance diameter) {
        // Halves the diameter: 2 m gives a 1 m radius.
        return new Circle(diameter.asMeters() / 2.0);
    }

    /** @deprecated use {@link #fromDiameter(Distance)} */
    @Deprecated
    public static Circle fromDiameter(double diameterMeters) {
        return new Circle(diameterMeters / 2.0);
    }

    public static Circle fromRadius(Distance radius) {
        return new Circle(radius.asMeters());
    }

    /** @deprecated use {@link #fromRadius(Distance)} */
    @Deprecated
    public static Circle fromRadius(double radiusMeters) {
        return new Circle(radiusMeters);
    }
}
