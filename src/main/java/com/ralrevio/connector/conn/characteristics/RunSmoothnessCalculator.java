/*
 * Scores running smoothness from three jerk inputs and a speed, and maps a score to an opaque
 * Android colour. calculateSmoothness compares the value from computeVectorMag with an expected
 * value that rises linearly with speed. It turns the difference into a fraction clamped to 0..1
 * and scales that to 50..150, or returns -1.0 when speed is outside 1.5 to 9 m/s.
 * colorForSmoothness maps a score from the 60..120 range onto 0..1 and interpolates between the
 * red, light blue and green stops.
 */
package com.ralrevio.connector.conn.characteristics;

import android.graphics.Color;

import com.ralrevio.common.log.Logger;

public abstract class RunSmoothnessCalculator {
    
    private static final String TAG = "RunningSmoothnessCalculator";
    private static final Logger L = new Logger(TAG);
    
    /**
     * Accepted speed range, inclusive at both ends; outside it calculateSmoothness returns -1.0.
     */
    private static final double MIN_RUNNING_SPEED_MPS = 1.5;
    private static final double MAX_RUNNING_SPEED_MPS = 9;
    
    /**
     * Output score range: fraction 0 maps to 50 and fraction 1 maps to 150.
     */
    private static final int MOTION_ANALYSER_MAX_SMOOTHNESS_NUMBER = 150;
    private static final int MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER = 50;

    /**
     * Score range that is mapped onto the colour stops, so scores below 60 give red and scores
     * above 120 give green.
     */
    private static final int MOTION_ANALYSER_MAX_SMOOTHNESS_COLOUR = 120;
    private static final int MOTION_ANALYSER_MIN_SMOOTHNESS_COLOUR = 60;

    /**
     * Allowed spread of jerk around the expected value, 40 in total. Being 20 above expected gives
     * the lowest score and being 20 below gives the highest.
     */
    private static final int MOTION_ANALYSER_MAX_NORMALIZED_JERKCOST = 20;
    private static final int MOTION_ANALYSER_MIN_NORMALIZED_JERKCOST = -20;
    private static final double jerkMagnitudeNormalizedRange = (MOTION_ANALYSER_MAX_NORMALIZED_JERKCOST - MOTION_ANALYSER_MIN_NORMALIZED_JERKCOST);

    /**
     * Expected jerk is 7.5 * speed + 24.4, so at 3 m/s it is 46.9.
     */
    private static final double MOTION_ANALYSER_EXPECTED_JERKCOST_INTERCEPT = 24.4;
    private static final double MOTION_ANALYSER_EXPECTED_JERKCOST_SLOPE = 7.5;
    
    /**
     * Calculate smoothness score
     *   Need x,y,z and speed (in m/s)
     */
    static double calculateSmoothness(double x, double y, double z, double speed) {
        L.i("calculateSmoothness x=", x, "y=", y, "z=", z, "spd=", speed);
        // Speeds outside the range return the sentinel -1.0 instead of a score, and
        // colorForSmoothness turns that sentinel into red.
        if ((speed < MIN_RUNNING_SPEED_MPS) || (speed > MAX_RUNNING_SPEED_MPS)) {
            L.w("calculateSmoothness invalid speed", speed, "expect", MIN_RUNNING_SPEED_MPS, "to", MAX_RUNNING_SPEED_MPS);
            return -1.0;
        } else {
            double jerkMagnitude = computeVectorMag(x, y, z);


            double expectedJerkMagnitude = (MOTION_ANALYSER_EXPECTED_JERKCOST_SLOPE * speed) + MOTION_ANALYSER_EXPECTED_JERKCOST_INTERCEPT;
            
            
            // Subtracting the minimum of -20 shifts the offset into 0..40. At 3 m/s, a value of
            // 46.9 gives 20, fraction 0.5 and score 100. A value of 26.9 gives 0, fraction 1 and
            // score 150, and 66.9 or more gives score 50.
            double jerkMagnitudeNormalized = jerkMagnitude - expectedJerkMagnitude - MOTION_ANALYSER_MIN_NORMALIZED_JERKCOST;
            
            
            // Jerk higher than expected lowers the fraction, and the clamping holds results beyond
            // plus or minus 20 at the ends of the score range.
            double smoothnessFraction = 1 - (jerkMagnitudeNormalized / jerkMagnitudeNormalizedRange);
            if (smoothnessFraction < 0) { smoothnessFraction = 0; }
            if (smoothnessFraction > 1) { smoothnessFraction = 1; }
            
            double x2 = (MOTION_ANALYSER_MAX_SMOOTHNESS_NUMBER - MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER);
            double smoothnessNumberNormalized = x2 * smoothnessFraction;
            double smoothnessNumber = MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER + smoothnessNumberNormalized;
            
            L.i("calculateSmoothness smoothnessFraction=", smoothnessFraction, "smoothness=", smoothnessNumber);
            return smoothnessNumber;
        }
    }
    
    private static double computeVectorMag(double x, double y, double z) {
        double mag = Math.sqrt(x + y + z);
        return mag;
    }
    
    
    /**
     * Returns the colour that corresponds to the given smoothness number
     * (a 32bit 0xAARRGGBB)
     */
    public static int colorForSmoothness(double smoothnessNumber) {
        // Example: a score of 75 is a quarter of the way from 60 to 120, so position 0.25. That is
        // halfway between red and light blue, giving RGB(127, 95, 121) after truncation. A score
        // of 90 gives exactly light blue.
        return interpolatedColorForValue(smoothnessNumber, 
                                        MOTION_ANALYSER_MIN_SMOOTHNESS_COLOUR, // min
                                        MOTION_ANALYSER_MAX_SMOOTHNESS_COLOUR, // max
                                        SMOOTHNESS_COLOR_SPECTRUM,
                                        SMOOTHNESS_COLOR_POSITIONS).getColorCode();
    }
    
    
           
    /**
     * Immutable colour with channels meant to be 0..255, which getColorCode packs through
     * Color.rgb with full alpha.
     */
    private static class RGB {
        
        private final int r;
        private final int g;
        private final int b;
        
        public RGB(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }

        public int getB() {
            return b;
        }

        public int getColorCode() {
            return Color.rgb(r, g, b);
        }
        
        public int getG() {
            return g;
        }

        public int getR() {
            return r;
        }
    }

    // linear interpolation
    private static RGB interpolatedColorForValue(double value, double minValue, double maxValue,
            RGB[] colorSpectrum, double colorPositions[]) {
        
        // Requires maxValue != minValue. The position is clamped, so values beyond either end take
        // the end colours.
        double interpolationPosition = (value - minValue) / (maxValue - minValue);
        interpolationPosition = Math.max(interpolationPosition, 0);
        interpolationPosition = Math.min(interpolationPosition, 1); // limit to 0:1
        
        RGB firstColor = null;
        RGB secondColor = null;
        double firstPosition = 0;
        double secondPosition = 0;
        
        // Work out which two colours are interpolation between
        for (int i=0; i<colorPositions.length; i++) {
            // Stops must be in ascending order, with one colour in colorSpectrum for each
            // position. The first stop at or above the position closes the segment being
            // interpolated.
            if (interpolationPosition <= colorPositions[i]) {
                if (i == 0) {
                    // bottom of range - rather than interpolation return actual colour
                    return colorSpectrum[0];
                }
                secondColor = colorSpectrum[i];
                
                firstColor = colorSpectrum[i-1];
                firstPosition = colorPositions[i-1];
                secondPosition = colorPositions[i];
                break;
            }
        }
        
        // With this table, whose last stop is 1.00, this branch is reached only for a NaN value.
        // Math.max and Math.min keep NaN, and every comparison with it fails.
        if (secondColor == null) {
            // top of range - rather than interpolation return actual colour
            return colorSpectrum[colorSpectrum.length - 1];
        }
        
        int aR = firstColor.getR();
        int aG = firstColor.getG();
        int aB = firstColor.getB();

        int bR = secondColor.getR();
        int bG = secondColor.getG();
        int bB = secondColor.getB();

        // Position within the segment, 0 at firstColor and 1 at secondColor. Each channel is then
        // cast to int, which truncates toward zero.
        double tPosition = (interpolationPosition - firstPosition) / (secondPosition - firstPosition);

        int tR = (int) (aR + ((bR - aR) * tPosition));
        int tG = (int) (aG + ((bG - aG) * tPosition));
        int tB = (int) (aB + ((bB - aB) * tPosition));

        return new RGB(tR, tG, tB);
    }

    /**
     * Three stops: red at 0, light blue at 0.5 and green at 1.
     */
    private static final double[] SMOOTHNESS_COLOR_POSITIONS = {
        0.00, 
        0.50, 
        1.00 
    };
    

    private static final RGB[] SMOOTHNESS_COLOR_SPECTRUM = {
         new RGB(0xFF, 0x00, 0x00), // Red
         new RGB(0x00, 0xBF, 0xF3), // Light Blue
         new RGB(0x00, 0x8C, 0x2A), // Green
    };
    
}
