package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class that represents a list of values. It will compute the mean and
 * median of the array and possibly trim outliers (smallest and/or largest
 * values) if needed.
 *
 */
public class ValueList {

    private final List<Double> mValues = new ArrayList<Double>();
    private final int mMaxSize;

    public ValueList() {
        this.mMaxSize = Integer.MAX_VALUE;
    }

    public ValueList(int maxSize) {
        this.mMaxSize = maxSize;
    }

    public void add(double value) {
        // A maxSize of 0 or less empties the list on each add and still appends, so the list holds
        // exactly one value.
        while (mValues.size() + 1 > mMaxSize) {
            mValues.remove(0);
        }

        mValues.add(value);
    }

    public void clear() {
        mValues.clear();
    }

    public Double getMean() {
        Double mean = null;

        final int size = mValues.size();
        if (size > 0) {

            double sum = 0;
            for (Double value : mValues) {
                sum += value;
            }

            mean = sum / size;
        }

        return mean;
    }

    /**
     * Compute the 'regional' mean for this value array.
     *
     * @param minSize
     *            minimum number of values required, otherwise null is returned
     * @param trimSmallest
     *            don't include the trimSmallest elements
     * @param trimLargest
     *            don't include the trimLargest elements
     * @return the mean for this value set minus the outliers.
     */
    public Double getMean(int minSize, int trimSmallest, int trimLargest) {
        final List<Double> valuesToInclude = sortSmallestToLargest(minSize, trimSmallest, trimLargest);

        if (valuesToInclude != null) {
            double sum = 0;
            for (Double d : valuesToInclude) {
                sum += d;
            }

            return sum / valuesToInclude.size();
        }

        return null;
    }

    /**
     * Get the mean of the tail end of the array.
     *
     * @param arrLength
     *            the length to check from the tail
     * @param trimSmallest
     *            don't use the smallest trimSmallest values
     * @param trimLargest
     *            don't use the largest trimLargest values
     * @return the regional mean datum.
     */
    public Double getMeanTail(int arrLength, int trimSmallest, int trimLargest) {
        // arrLength must also exceed trimSmallest + trimLargest, or getMean() throws
        // IllegalArgumentException.
        if (arrLength > mValues.size())
            return null;

        final int valueListSize = mValues.size();
        final ValueList tiList = getSubList(valueListSize - arrLength, valueListSize);

        return tiList == null ? null : tiList.getMean(arrLength, trimSmallest, trimLargest);
    }

    public Double getMedian() {
        return getMedian(1, 0, 0);
    }

    /**
     * Compute the 'regional' median for this value array.
     *
     * @param minSize
     *            minimum number of values required, otherwise null is returned
     * @param trimSmallest
     *            don't include the trimSmallest elements
     * @param trimLargest
     *            don't include the trimLargest elements
     * @return the median for this value set minus the outliers.
     */
    public Double getMedian(int minSize, int trimSmallest, int trimLargest) {
        final List<Double> valuesToInclude = sortSmallestToLargest(minSize, trimSmallest, trimLargest);

        if (valuesToInclude != null) {
            final int size = valuesToInclude.size();
            // For an even count this takes the upper of the two middle values; for example 4
            // values give index 2.
            final int median = (int) Math.floor((double) size / 2.0);
            return valuesToInclude.get(median);
        }

        return null;
    }

    /**
     * Get a sub list of this value array.
     *
     * @param start
     *            start of array to copy
     * @param end
     *            end of array to copy
     * @return the ValueList that spans the begin and end values.
     */
    public ValueList getSubList(int start, int end) {
        // A start below 0 or above end is not checked; a negative start throws from mValues.get(),
        // and start above end makes a ValueList with a non-positive max size.
        if (end > mValues.size())
            return null;

        final ValueList tiList = new ValueList(end - start);
        for (int i = start; i < end; i++) {
            tiList.add(mValues.get(i));
        }

        return tiList;
    }

    public int size() {
        return mValues.size();
    }

    public List<Double> sortSmallestToLargest() {
        final List<Double> copyList = new ArrayList<Double>(mValues);
        Collections.sort(copyList);
        return copyList;
    }

    public List<Double> sortSmallestToLargest(int minSize, int trimSmallest, int trimLargest) {
        // The trims must leave at least one value out of minSize; for example minSize 5 allows
        // trimSmallest + trimLargest up to 4.
        if ((trimSmallest + trimLargest) >= minSize) {
            throw new IllegalArgumentException("sortSmallestToLargest nonsense arguments "
                    + "(trimLowest + trimLargest) is bigger than minSize");
        }

        if (mValues.size() >= minSize) {
            // get a copy of this list and sort
            final List<Double> copyList = sortSmallestToLargest();

            // trim the smallest and or the biggest
            for (int i = 0; i < trimSmallest; i++) {
                copyList.remove(0);
            }
            for (int i = 0; i < trimLargest; i++) {
                copyList.remove(copyList.size() - 1);
            }

            return copyList;
        }

        return null;
    }
}
