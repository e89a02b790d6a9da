/*
 * Finds the highest level a series holds across a run of samples spanning at least interval in
 * time. With the base updateValue, a run's score is its minimum value. It splits the index range
 * at the middle and recurses on each side with the middle left out. It then grows a run outward
 * from the middle, each step taking the higher neighbour, until the span reaches interval. The
 * best of the three results, by value, is kept. Spans are last minus first timestamp, so rows are
 * expected in time order. Float.MIN_VALUE marks "no run long enough".
 */
package com.qualario.jetblackpro.models.achievement;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Usage:
 * FindAchievementAlgorithm find = new FindAchievementAlgorithm(dataTimeAndValues, 10);
 *      // dataTimeAndValues - [number_of_values][0] - time stamp,
 *                             [0..number_of_values)[1] - speed or power ...
 *      // 10 - interval - seconds
 * float max = find.findMaxStableWholeInterval();
 */

public class FindAchievementAlgorithm {

    final static String LOG_TAG = FindAchievementAlgorithm.class.getSimpleName();

    /**
     * Data model: [number_of_values][0] time stamp
     *             [0..number_of_values)[1] value of speed or power ...
     */
    float[][] timeAndValues;

    protected float interval;

    /**
     * Constructor
     * @param timeAndValues data model: [number_of_values][0] time stamp,
     *                                  [0..number_of_values)[1] value of speed or power ...
     * @param interval interval - seconds
     */
    protected FindAchievementAlgorithm(float[][] timeAndValues, float interval) {
        this.timeAndValues = timeAndValues;
        this.interval = interval;
    }

    /**
     * @return max value of stable value for whole interval (10s, 30s, 60s ...)
     */
    public float findMaxStableWholeInterval() {
        if (timeAndValues == null || timeAndValues.length == 0) {
            // Null or empty data, or a non-positive interval, gives the no-result value instead of
            // recursing.
            return Float.MIN_VALUE;
        }

        if (interval <= 0) {
            return Float.MIN_VALUE;
        }

        Result result = findMaxStableWholeInterval(0, timeAndValues.length - 1);
        printLog(LOG_TAG, result.toString());

        return result.value;
    }

    protected Result findMaxStableWholeInterval(int startX, int endX) {
        // An empty range, or one whose whole span is shorter than interval, cannot hold a run.
        // Math.max keeps the right index from falling below the left one.
        if (endX < startX || timeAndValues[endX][0] - timeAndValues[startX][0] < interval) {
            return new Result(startX, Math.max(startX, endX), Float.MIN_VALUE);
        }

        // For indices 0..6 the middle is 3. The halves are 0..2 and 4..6, and the crossing run
        // starts at 3.
        int middle = (startX + endX) / 2;

        Result leftResult = findMaxStableWholeInterval(startX, middle - 1);
        Result rightResult = findMaxStableWholeInterval(middle + 1, endX);
        Result resultCross = findMaxStableWholeIntervalCrossing(startX, middle, endX);
        List<Result> listResults = new ArrayList<>();
        listResults.add(leftResult);
        listResults.add(rightResult);
        listResults.add(resultCross);

        // Compares by value only. Collections.max keeps the first of equal maxima, so ties favour
        // left, then right, then crossing.
        return Collections.max(listResults);
    }

    private enum POSITION {
        LEFT,
        RIGHT,
        STOP
    }

    private Result findMaxStableWholeIntervalCrossing(int startX, int middle, int endX) {
        if (timeAndValues[endX][0] - timeAndValues[startX][0] < interval) {
            return new Result(startX, endX, Float.MIN_VALUE);
        }

        // The run starts as just the middle sample, with that sample's value as its score.
        Result result = new Result(middle, middle, timeAndValues[middle][1]);

        boolean iterating = true;
        // Grows until the span reaches interval or both neighbours fall outside startX..endX.
        // Example: times 0,5,10,15,20, values 3,8,6,4,9, interval 10. Start at index 2 (6). Take
        // left 8 (score stays 6, span 5). Then compare 3 and 4, take right 4 (score 4, span 10),
        // and stop.
        while (iterating && !(result.interval() >= interval)) {
            // check left and right - choose better index
            float[] left = null;
            float[] right = null;
            if (result.indexLeft > startX) {
                left = timeAndValues[result.indexLeft - 1];
            }

            if (result.indexRight < endX) {
                right = timeAndValues[result.indexRight + 1];
            }

            POSITION pos = chooseLeftOrRight(left, right);
            switch (pos) {
                case LEFT:
                    updateValue(result, left[1]);
                    result.indexLeft -= 1;
                    break;
                case RIGHT:
                    updateValue(result, right[1]);
                    result.indexRight += 1;
                    break;
                case STOP:
                    iterating = false;
                    break;
            }
        }

        return result;
    }

    private POSITION chooseLeftOrRight(float[] left, float[] right) {
        if (left != null && right != null) {
            // When both neighbours are equal, the run grows to the right.
            return left[1] > right[1] ? POSITION.LEFT : POSITION.RIGHT;
        }

        if (left != null) {
            return POSITION.LEFT;
        }

        if (right != null) {
            return POSITION.RIGHT;
        }

        return POSITION.STOP;
    }

    protected void updateValue(Result result, float value) {
        // Keeps the lowest value seen, which is the level held across the whole run.
        result.value = Math.min(result.value, value);
    }

    void printLog(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Non-static so interval and toString can read the enclosing series by index.
     */
    class Result implements Comparable<Result> {
        int indexLeft;
        int indexRight;
        float value;

        Result(int indexLeft, int indexRight, float value) {
            this.indexLeft = indexLeft;
            this.indexRight = indexRight;
            this.value = value;
        }

        public float interval() {
            return timeAndValues[indexRight][0] - timeAndValues[indexLeft][0];
        }

        @Override
        public int compareTo(Result another) {
            return Float.valueOf(value).compareTo(another.value);
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH,
                    "Result %f from second %f to second %f with interval %f",
                    value,
                    timeAndValues[indexLeft][0],
                    timeAndValues[indexRight][0],
                    timeAndValues[indexRight][0] - timeAndValues[indexLeft][0]);
        }
    }
}
