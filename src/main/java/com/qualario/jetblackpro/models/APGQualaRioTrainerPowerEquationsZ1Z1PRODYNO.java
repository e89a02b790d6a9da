package com.qualario.jetblackpro.models;

/**
 * Models power requirement for a wheel speed, in km/h, for the Z1, Z1 Pro and Dyno models.
 */

public class APGQualaRioTrainerPowerEquationsZ1Z1PRODYNO {
    public static double powerForSpeed(float speedKmPerHour, int resistencelevel) {
        // The resistance level is not used
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.4348F, 3.6410F, 0.0474F,
                0.0042F);

    }
}
