/*
 * Gathers rider weight, bike weight and wheel size from the app settings into one immutable value
 * for a trainer. createFromSetting is the only way to build one. The wheel is kept as the
 * WheelSizeModel size value, and its circumference and diameter are worked out through
 * WheelSizeModel on every call.
 */
package com.qualario.jetblackpro.utils.sensor.fitnesscontrol;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.models.AthleteModel;
import com.qualario.jetblackpro.models.BikeModel;
import com.qualario.jetblackpro.models.WheelSizeModel;

/**
 * Rider and bike figures sent to a trainer as its user configuration: weights in kg, wheel
 * diameter (tyre included) and circumference in metres.
 */
public class JBUserConfiguration {

    /**
     * The app has no gear setting; 0 stands for "not set".
     */
    private static final float GEAR_RATIO_NOT_SET = 0f;

    private final float userWeight;
    private final float bikeWeight;
    private final float gearRatio;
    /**
     * This is the value WheelSizeModel.getSize gave; it is turned into metres only through
     * calculateWheelCircumferenceMet.
     */
    private final double wheelSize;

    private JBUserConfiguration(float userWeight, float bikeWeight, float gearRatio, double wheelSize) {
        this.userWeight = userWeight;
        this.bikeWeight = bikeWeight;
        this.gearRatio = gearRatio;
        this.wheelSize = wheelSize;
    }

    /**
     * Reads the current athlete's weight, the selected bike's weight and the selected wheel size;
     * with no wheel size chosen yet, 700c is used.
     */
    public static JBUserConfiguration createFromSetting() {
        WheelSizeModel wheelSize = WheelSizeModel.getWheelSizeSelected(AppApplication.get());
        if (wheelSize == null) {
            wheelSize = WheelSizeModel.WS700c;
        }
        // Requires a current athlete and a selected bike; if either getter returned null, this
        // line would throw NullPointerException.
        return new JBUserConfiguration(AthleteModel.getCurrentAthlete().getWeight(),
                BikeModel.getSelectedBike().getWeight(), GEAR_RATIO_NOT_SET, wheelSize.getSize());
    }

    public float getUserWeight() {
        return userWeight;
    }

    public float getBikeWeight() {
        return bikeWeight;
    }

    public float getGearRatio() {
        return gearRatio;
    }

    public double getBicycleWheelDiameter() {
        // The diameter is derived from the circumference, so the two always agree; e.g. a
        // circumference of 2.105 m gives 2.105 / π ≈ 0.670 m.
        return getBicycleWheelCircumferenceOnMet() / Math.PI;
    }

    public double getBicycleWheelCircumferenceOnMet() {
        return WheelSizeModel.calculateWheelCircumferenceMet(wheelSize);
    }

    @Override
    public String toString() {
        return "JBUserConfiguration{userWeight=" + userWeight
                + ", bikeWeight=" + bikeWeight
                + ", gearRatio=" + gearRatio
                + ", bicycleWheelDiameter=" + getBicycleWheelDiameter() + "}";
    }
}
