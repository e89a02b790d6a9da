/*
 * Chooses one of seven fixed coefficient sets by resistance level and passes the wheel speed and
 * that set to APGQualaRioTrainerPowerEquations.calculatePowerForSpeed, which yields the watts.
 * powerForSpeed does the dispatch, and each powerForLevelNSpeed method holds a single level's
 * coefficients. Those methods are public, so they can be called on their own. Nothing is stored
 * between calls.
 */
package com.qualario.jetblackpro.models;

/**
 * Models power requirement for a wheel speed, in km/h, for the QualaRio WhisperDrive models,
 * with one equation per resistance level.
 */

public class APGQualaRioTrainerPowerEquationsWhisperDrive {
    /**
     * Levels 1 to 7 have their own equation; any other level uses level 7.
     */
    public static double powerForSpeed(float speedKmPerHour, int resistencelevel) {

        // The zero start value is never returned, because every case, including default, assigns
        // watts.
        double watts = 0;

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
            case 6:
                watts = powerForLevel6Speed(speedKmPerHour);
                break;
            case 7:
                watts = powerForLevel7Speed(speedKmPerHour);
                break;

            default:
                // As the last label, default needs no break. Out-of-range levels such as 0 or 8
                // get the level 7 equation, whereas the M1 Pro and M5 Pro mapping falls back to
                // level 1.
                watts = powerForLevel7Speed(speedKmPerHour);

        }
        return watts;
    }

    /**
     * Only level 1 passes four coefficients; levels 2 to 7 pass five and so use the other
     * calculatePowerForSpeed overload.
     */
    public static double powerForLevel1Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.1146F, 1.0328F, 0.0757F,
                Math.pow(10.0, -4.0) * -6.0224);
    }

    public static double powerForLevel2Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.0013F, 0.0208F, 0.2466F,
                -0.0047F, Math.pow(10.0, -5.0) * 3.0627);

    }

    public static double powerForLevel3Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.0018F, 0.0288F, 0.3406F,
                -0.0058F, Math.pow(10.0, -5.0) * 3.3212);
    }

    public static double powerForLevel4Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.0025F, 0.0395F, 0.4673F,
                -0.0084F, Math.pow(10.0, -5.0) * 5.0316);
    }

    public static double powerForLevel5Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.0037F, 0.0575F, 0.6797F,
                -0.0128F, Math.pow(10.0, -5.0) * 7.9406);
    }

    public static double powerForLevel6Speed(float speedKmPerHour) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.0041F, 0.0641F, 0.7583F,
                -0.0118F, Math.pow(10.0, -5.0) * 5.6451);
    }

    public static double powerForLevel7Speed(float speedKmPerHour) {
        // The last coefficient here is 10^-4 × 1.5005 = 0.00015005, one power of ten larger in
        // scale than levels 2 to 6, which use 10^-5.
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.0070F, 0.1094F, 1.2943F,
                -0.0251F, Math.pow(10.0, -4.0) * 1.5005);
    }
}
