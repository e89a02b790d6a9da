/*
 * Maps a resistance level from 1 to 5 to one of five fixed coefficient sets and passes the wheel
 * speed and that set to APGQualaRioTrainerPowerEquations.calculatePowerForSpeed, which produces
 * the watts. powerForSpeed only dispatches, and each powerForLevelNSpeed method holds one level's
 * coefficients and can be called on its own. No state is kept between calls.
 */
package com.qualario.jetblackpro.models;

/**
 * Models power requirement for a wheel speed, in km/h, based on QualaRio M1 Pro and M5 Pro equations.
 */
public class APGQualaRioTrainerPowerEquationsM1PROM5PRO {
    public static double powerForSpeed(float speedKmPerHour, int resistencelevel) {
        double watts = 0;
        // Levels outside 1 to 5, such as 0 or 6, fall through to the level 1 equation.
        switch (resistencelevel) {

            case 1:
                watts = powerForLevel1Speed(speedKmPerHour);
                break;
            case 2:
                watts = powerForLevel2Speed(speedKmPerHour);
                break;

            case 3:
                watts = powerForLevel3Speed(speedKmPerHour);
                break;

            case 4:
                watts = powerForLevel4Speed(speedKmPerHour);
                break;
            case 5:
                watts = powerForLevel5Speed(speedKmPerHour);
                break;
            default:
                watts = powerForLevel1Speed(speedKmPerHour);
        }
        return watts;
    }

    /**
     * Levels 1 to 3 pass four coefficients and levels 4 and 5 pass five, so they reach different
     * calculatePowerForSpeed overloads. Here the last coefficient is 10^-4 × 1.0894 = 0.00010894.
     */
    public static double powerForLevel1Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.1799F, 1.5073F, 0.0141F,
                Math.pow(10, -4) * 1.0894);
    }

    public static double powerForLevel2Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.1979F, 1.6583F, 0.0283F,
                Math.pow(10, -5) * -6.8374);
    }

    public static double powerForLevel3Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.2013F, 1.6883F, 0.0552F,
                Math.pow(10, -4) * -3.369);
    }

    public static double powerForLevel4Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.0016F, 0.0252F, 0.296F,
                -0.0073F, Math.pow(10, -5) * 6.3721);
    }

    public static double powerForLevel5Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.0034F, 0.0532F, 0.6257F,
                -0.0158F, Math.pow(10, -4) * 1.2604);
    }
}
