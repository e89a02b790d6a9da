/*
 * Holds a weight in kilograms and converts to and from hectograms (factor 10) and pounds (factor
 * 2.20462) when asked; the kg and kilograms accessors and factories are aliases of each other.
 */
package com.ralrevio.common.datatypes;

public class Weight {

    @Override
    public String toString() {
        return "Weight [kilograms=" + kilograms + "]";
    }

    private final double kilograms;

    private Weight(double kilograms) {
        this.kilograms = kilograms;
    }

    public double asKilograms() {
        return kilograms;
    }

    public double asKg() {
        return kilograms;
    }

    public double asHg() {
        return kilograms * 10;
    }

    public double asLbs() {
        return convertKgToLbs(kilograms);
    }

    /*
     * STATIC
     */

    public static Weight fromKilograms(double kilograms) {
        return new Weight(kilograms);
    }

    public static Weight fromHg(double hg) {
        // Ten hectograms make a kilogram, so fromHg(25) stores 2.5 kg.
        return new Weight(hg / 10);
    }

    public static Weight fromKg(double kg) {
        return new Weight(kg);
    }

    public static Weight fromLbs(double lbs) {
        // Divides by the same factor that asLbs multiplies by, so fromLbs(2.20462).asKg() gives
        // 1.0 and values round-trip within floating-point error.
        return new Weight(convertLbsToKg(lbs));
    }

    public static double convertKgToLbs(double kg) {
        return kg * 2.20462; // kilograms to pounds
    }

    public static double convertLbsToKg(double lbs) {
        return lbs / 2.20462; // pounds to kilograms
    }

}
