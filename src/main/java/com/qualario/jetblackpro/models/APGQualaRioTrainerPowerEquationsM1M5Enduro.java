/*
 * Power curves for five resistance levels. powerForSpeed picks a level's coefficients and hands
 * them to the shared polynomial in APGQualaRioTrainerPowerEquations. Level 1 uses a cubic in
 * speed, and levels 2 to 5 add a fourth-power term.
 */
package com.qualario.jetblackpro.models;

/**
 * Calculate power of QualaRio Mode M1 and M5
 */
@SuppressWarnings("javadoc")
public class APGQualaRioTrainerPowerEquationsM1M5Enduro {

    /**
     * Any level outside 1 to 5, including 0 or negatives, falls back to level 1.
     */
    public static double powerForSpeed(float speed, int level) {
        switch (level) {
            case 1:
                return powerForLevel1Speed(speed);
            case 2:
                return powerForLevel2Speed(speed);
            case 3:
                return powerForLevel3Speed(speed);
            case 4:
                return powerForLevel4Speed(speed);
            case 5:
                return powerForLevel5Speed(speed);
            default:
                return powerForLevel1Speed(speed);
        }
    }

    /**
     * Coefficients map to the constant, linear, square and cube terms. At speed 10 this gives
     * about 0.16 + 13.21 + 4.47 − 0.24 ≈ 17.59.
     */
    public static double powerForLevel1Speed(float speed) {
        float a = 0.1575f;
        float b = 1.3206f;
        float c = 0.0447f;
        double d = -2.3957 * Math.pow(10, -4);
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speed, a, b, c, d);
    }

    /**
     * At speed 10 this gives 0.0012 + 0.178 + 20.99 − 5.2 + 0.443 ≈ 16.41.
     */
    public static double powerForLevel2Speed(float speed) {
        float a = 0.0012f;
        float b = 0.0178f;
        float c = 0.2099f;
        float d = -0.0052f;
        double e = 4.4347 * Math.pow(10, -5);
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speed, a, b, c, d, e);
    }

    public static double powerForLevel3Speed(float speed) {
        float a = 0.0014f;
        float b = 0.0214f;
        float c = 0.2515f;
        float d = -0.0058f;
        double e = 4.6257 * Math.pow(10, -5);
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speed, a, b, c, d, e);
    }

    public static double powerForLevel4Speed(float speed) {
        float a = 0.0022f;
        float b = 0.0336f;
        float c = 0.3946f;
        float d = -0.0081f;
        double e = 6.1798 * Math.pow(10, -5);
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speed, a, b, c, d, e);
    }

    /**
     * Uses the same coefficients as level 4, so levels 4 and 5 return equal power at any speed.
     */
    public static double powerForLevel5Speed(float speed) {
        float a = 0.0022f;
        float b = 0.0336f;
        float c = 0.3946f;
        float d = -0.0081f;
        double e = 6.1798 * Math.pow(10, -5);
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speed, a, b, c, d, e);
    }
}
