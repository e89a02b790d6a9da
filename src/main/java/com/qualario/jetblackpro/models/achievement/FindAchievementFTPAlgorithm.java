/*
 * Variant whose updateValue adds values instead of taking the minimum, so a crossing run's value
 * is its sum. findMaxStableWholeInterval turns the winning sum into a per-sample mean times 0.93.
 * For example, a sum of 600 over 3 samples gives 200 × 0.93 = 186. During recursion, results are
 * still ranked by raw sum.
 */
package com.qualario.jetblackpro.models.achievement;

public class FindAchievementFTPAlgorithm extends FindAchievementAlgorithm {

    public FindAchievementFTPAlgorithm(float[][] timeAndValues, float interval) {
        super(timeAndValues, interval);
    }

    @Override
    public float findMaxStableWholeInterval() {
        if (timeAndValues == null || timeAndValues.length == 0) {
            return Float.MIN_VALUE;
        }

        if (interval <= 0) {
            return Float.MIN_VALUE;
        }

        // The sample count is indexRight - indexLeft + 1 because the starting middle sample's
        // value is part of the sum.
        FindAchievementAlgorithm.Result result = super.findMaxStableWholeInterval(0, timeAndValues.length - 1);
        printLog(LOG_TAG, result.toString());

        // average of the summed values over the interval, scaled by 0.93
        return (result.value / (result.indexRight - result.indexLeft + 1) * 0.93f);
    }

    @Override
    protected void updateValue(FindAchievementAlgorithm.Result result, float value) {
        result.value += value;
    }
}
