package com.ralrevio.common.datatypes;

public class ElevationHelper {

    public static final Pressure DEFAULT_STD_PRESSURE = Pressure.fromNewtonPerMeterSquared(101325.0);

    /**
     * Returns Elevation estimate given the current observed pressure and the default standard pressure at
     * zero elevation.
     *
     * @param observedPressure
     * @return
     */
    public static Distance calcElevationFromPresure(Pressure observedPressure) {
        return calcElevationFromPresure(observedPressure, DEFAULT_STD_PRESSURE);
    }

    /**
     * Returns Elevation estimate given the current observed pressure and the standard pressure at
     * zero elevation.
     *
     * @param observedPressure
     * @param standardPressure
     * @return
     */
    public static Distance calcElevationFromPresure(Pressure observedPressure, Pressure standardPressure) {

        final double pressureObs = observedPressure.asNewtonPerMeterSquared();
        final double pressureStd = standardPressure.asNewtonPerMeterSquared();

        // Equal pressures give 0 m. A lower observed pressure gives a positive elevation and a
        // higher one gives a negative elevation. An observed pressure of zero divides by zero.
        final double elevation = 45100.0 * (Math.pow((pressureStd / pressureObs), 0.19022) - 1.0);

        return Distance.fromMeters(elevation);
    }

    /**
     * Returns a calculated Standard (sea level) pressure for observed pressure and altitude.
     *
     * @param observedPressure
     * @param atAltitude
     * @return
     */
    public static Pressure calcStandardPressure(Pressure observedPressure, Distance atAltitude) {

        final double pressureObs = observedPressure.asNewtonPerMeterSquared();

        // This is the inverse of the barometric formula. Above roughly 45 km the base goes
        // negative and pow returns NaN.
        final double pressureStd = pressureObs / Math.pow((1.0 - (atAltitude.asMeters() * 2.217e-05)), 5.2514);

        // NaN fails this test, so NaN results and values of 1 Pa or less fall back to the standard
        // 101325 Pa.
        if (pressureStd > 1.0) {
            return Pressure.fromNewtonPerMeterSquared(pressureStd);
        } else {
            return DEFAULT_STD_PRESSURE;
        }
    }
}
