package com.qualario.jetblackpro.models;

/**
 * Models power requirement for a wheel speed, in km/h, based on a QualaRio rollers equation.
 */
public class APGQualaRioTrainerPowerEquationsRollers {
    /**
     * The resistance level is ignored; every level gives the same power for a given speed.
     */
    public static double powerForSpeed(float speedKmPerHour, int resistencelevel) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.2219F, 1.8634F, 0.1397F,
                -0.0130F);
    }
}
