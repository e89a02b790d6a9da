/*
 * Estimates rider power from speed and trainer resistance level, and converts between resistance
 * levels 1–20 and a trainer scale of 0–100. The constructor builds a table that maps each level to
 * a gradient. powerFromSpeed loads the rider and bike weights from settings and adds a
 * rolling-plus-gradient term to an aerodynamic term. The air density is derived from a fixed
 * temperature and altitude, and speed is converted using the unit saved in UserDefaults.
 */
package com.qualario.jetblackpro.models;

import android.util.SparseArray;

import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.JBUserConfiguration;

public class WhisperProTrainer {

    /**
     * powerFromSpeed reads only the first entry of this table and of sAeroValues.
     */
    private static float[] sTireValues = new float[] {
        0.0050f,        // FIR_kTireValueIndexRoad
        0.0040f,        // FIR_kTireValueIndexOffRoad
        0.0120f         // FIR_kTireValueIndexSlick
    };

    private static float[] sAeroValues = new float[] {
        0.3880f,        // IR_kAeroValueIndexRacePosition,
        0.4450f,        // IR_kAeroValueIndexHOODSRacePosition,
        0.4200f,        // IR_kAeroValueIndexORollersDropBars,
        0.3000f,        // IR_kAeroValueIndexCXRacePosition,
        0.2330f,        // IR_kAeroValueIndexTT,
        0.2300f         // IR_kAeroValueIndexMTBUpright
    };

    /**
     * 齿轮档位范围
     */
    public static final int MIN_RESISTANCE_LEVEL = 1;
    public static final int MAX_RESISTANCE_LEVEL = 20;

    private static final int MAX_TRAINER_RESISTANCE = 100;

    /**
     * Keys are levels 0 through 20, and every level has its own gradient value.
     */
    private SparseArray<Float> mResistanceToGradient;

    public WhisperProTrainer() {
        initResistanceToGradient();
    }

    private void initResistanceToGradient() {
        mResistanceToGradient = new SparseArray<>();
        mResistanceToGradient.put(0, 0.000f);
        mResistanceToGradient.put(1, 0.005f);
        mResistanceToGradient.put(2, 0.010f);
        mResistanceToGradient.put(3, 0.020f);
        mResistanceToGradient.put(4, 0.030f);
        mResistanceToGradient.put(5, 0.035f);
        mResistanceToGradient.put(6, 0.040f);
        mResistanceToGradient.put(7, 0.044999998f);
        mResistanceToGradient.put(8, 0.049999997f);
        mResistanceToGradient.put(9, 0.055f);
        mResistanceToGradient.put(10, 0.060f);
        mResistanceToGradient.put(11, 0.065f);
        mResistanceToGradient.put(12, 0.070f);
        mResistanceToGradient.put(13, 0.080f);
        mResistanceToGradient.put(14, 0.089999996f);
        mResistanceToGradient.put(15, 0.099999994f);
        mResistanceToGradient.put(16, 0.110f);
        mResistanceToGradient.put(17, 0.120f);
        mResistanceToGradient.put(18, 0.130f);
        mResistanceToGradient.put(19, 0.140f);
        mResistanceToGradient.put(20, 0.14999999f);
    }

    public int powerFromSpeed(float speed, int resistance) {
        // A fresh configuration is built from settings on every call, so weight changes take
        // effect immediately.
        JBUserConfiguration configuration = JBUserConfiguration.createFromSetting();
        return powerFromSpeed(speed, resistance, configuration);
    }

    private int powerFromSpeed(float speed, int resistance, JBUserConfiguration configuration) {

        float userWeight = configuration.getUserWeight();
        float bikeWeight = configuration.getBikeWeight();

        float tire = sTireValues[0];
        float aero = sAeroValues[0];
        float decline = getGradientFromResistance(resistance);

        /*
         * TODO: add temperature adjustment
         */
        double density = 1.293 - 0.00426 * 25 /*Environment.temperature*/;
        density *= Math.exp(-100/*Environment.altitude*/ / 7000.0f);

        double igdAero = aero * 0.5 * density;
        // The speed is converted using the saved unit and then divided by 3.6, so that speedMs is
        // in metres per second as the force terms below require.
        float speedMs = Units.convert(speed,
                UserDefaults.getInstance().unit(),
                0,
                3) / 3.6f;

        float aeroBearSpeed = 0 /* Environment.aeroBearing */+ speedMs;
        // sign is +1 for a positive speed and −1 for zero or a negative one, and it scales the
        // aerodynamic term.
        int sign = 1;
        if (aeroBearSpeed > 0) {
            sign = 1;
        } else {
            sign = -1;
        }

        // Example with a total weight of 85 and level 10 (gradient 0.06) at 10 m/s: 85 × 9.8 ×
        // 0.065 × 10 = 541.45, plus 0.194 × 1.1697 × 1000 ≈ 226.92, gives 768.37; dividing by 0.95
        // gives about 808.8, which rounds to 809.
        double f = ((userWeight + bikeWeight) * 9.8f * (tire + decline) * speedMs +
                igdAero * sign * (speedMs * aeroBearSpeed * aeroBearSpeed));
        return (int) Math.round(f / 0.95f);
    }

    private float getGradientFromResistance(int resistance) {
        Float gradient = mResistanceToGradient.get(resistance);
        // Any level missing from the table, such as −1 or 21, falls back to level 20; the
        // recursion ends because 20 is always present.
        return gradient != null ? gradient : getGradientFromResistance(MAX_RESISTANCE_LEVEL);
    }

    /**
     * Checks the 0–100 trainer scale, not the 1–20 level range.
     */
    public static boolean isResistanceOutOfRange(int resistance) {
        return resistance < 0 || resistance > MAX_TRAINER_RESISTANCE;
    }

    public int convertFromTrainerResistance(int totalTicks) {

        // The result is truncated, not rounded: 55 becomes 11.0, giving 11, while 54 becomes 10.8,
        // giving 10.
        return (int) (totalTicks * 1f / 100.0f * (float)MAX_RESISTANCE_LEVEL);
    }

    public int convertToTrainerResistance(int resistanceLevel) {
        // Level 7 gives 700 / 20 = 35 and level 20 gives 100; converting 35 back gives 7 again.
        return (int) (resistanceLevel * 100f / (float) MAX_RESISTANCE_LEVEL);
    }
}
