package com.qualario.jetblackpro.models;

/**
 * Models power requirement for a wheel speed, in km/h, based on a QualaRio S1 Sport equation.
 */

public class APGQualaRioTrainerPowerEquationsS1Sport {

    /**
     * The resistance level is ignored; this model has a single five-coefficient equation.
     */
    public static double powerForSpeed(float speedKmPerHour, int resistencelevel) {
        return APGQualaRioTrainerPowerEquations.calculatePowerForSpeed(speedKmPerHour, 0.0010F, 0.0160F, 0.1886F,
                -0.0042F, Math.pow(10, -5) * 3.6608F);
    }
}
