/*
 * Holds an area as a double in square meters behind one factory and one getter, with no unit
 * conversions and no equals override.
 */
package com.ralrevio.common.datatypes;

/**
 * Storage for area (square meters) values.
 */
public class Area {

    private final double squareMeters;

    private Area(double squareMeters) {
        this.squareMeters = squareMeters;
    }

    // ===============================================================
    // Static Constructors
    // ===============================================================

    public static Area fromSquareMeters(double squareMeters) {
        return new Area(squareMeters);
    }

    // ===============================================================
    // Getters
    // ===============================================================

    public double asSquareMeters() {
        return squareMeters;
    }

    @Override
    public String toString() {
        // Prints the raw double, so 12.5 square meters shows as Area [meters2=12.5].
        return "Area [meters2=" + squareMeters + "]";
    }
}
