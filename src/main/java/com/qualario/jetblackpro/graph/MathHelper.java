/*
 * Static numeric helpers for chart axes: a min/max scan, evenly spaced label values on steps of 1,
 * 2 or 5 times a power of ten, and a rounded axis maximum. getLabels takes start, end and step
 * from computeLabels, and both computeLabels and maxDesired round their steps through roundUp.
 */
package com.qualario.jetblackpro.graph;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MathHelper {

    public static final double NULL_VALUE = Double.MAX_VALUE;
    private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();

    private MathHelper() {
        // Restrict instantiation.
    }

    public static double[] minmax(List<Double> values) {
        final int length = values.size();

        // Return empty set.
        if (length == 0) {
            // An empty list yields {0, 0}.
            return new double[2];
        }

        double max = values.get(0);
        double min = max;

        for (int j = 1; j < length; j++) {
            final double v = values.get(j);

            min = Math.min(min, v);
            max = Math.max(max, v);
        }

        return new double[] { min, max };
    }

    public static List<Double> getLabels(final double start, final double end, final int desiredCount) {
        List<Double> labels = new ArrayList<Double>();

        if (desiredCount <= 0) {
            return labels;
        }

        // Sets the shared static formatter on each call; the format-then-parse round trip below
        // drops float noise beyond 5 decimals, so 0.30000000000000004 comes back as 0.3.
        FORMAT.setMaximumFractionDigits(5);

        double[] startendstep = computeLabels(start, end, desiredCount);

        // When start equals end, computeLabels gives step 0; 0/0 is NaN, which casts to 0, so a
        // single label at start results.
        int numberOfSteps = (int) ((startendstep[1] - startendstep[0]) / startendstep[2]) + 1;
        for (int j = 0; j < numberOfSteps; j++) {
            double val = startendstep[0] + j * startendstep[2];
            double dd = val;
            try {
                final String formatted = FORMAT.format(val);
                dd = FORMAT.parse(formatted).doubleValue();
            } catch (ParseException exception) {
                // numberformat problem
                dd = val;
            }

            labels.add(dd);
        }

        return labels;
    }

    private static double[] computeLabels(final double start, final double end, final int desiredCount) {
        double steps;
        double end_pegged;
        double start_pegged;

        double span;
        boolean swap = false;
        // Returning early keeps a zero span out of roundUp and out of the division by step in
        // getLabels.
        if (Math.abs(start - end) < 1e-7f) {
            // Fill in values to do the next steps
            start_pegged = start;
            end_pegged = start;
            steps = 0;

            return new double[] { start_pegged, end_pegged, steps };
        }

        if (start > end) {
            swap = true;
            start_pegged = end;
            end_pegged = start;
        } else {
            start_pegged = start;
            end_pegged = end;
        }

        // Both branches give end_pegged minus start_pegged, which is positive after the ordering
        // above.
        if (start > end) {
            span = Math.abs(start_pegged - end_pegged);
        } else {
            span = Math.abs(end_pegged - start_pegged);
        }

        // Round step up to 1 , 2 , 5 or 10. Makes more sense to humans.
        double step = roundUp(span / desiredCount);

        // Determine span again
        double newstart = step * Math.ceil(start_pegged / step);
        // Both bounds snap inward to multiples of step: start 0, end 97 and 10 labels give step 10
        // and labels 0 to 90.
        double newend = step * Math.floor(end_pegged / step);

        start_pegged = newstart;
        end_pegged = newend;

        // We swap because it must go smaller to bigger.
        if (swap) {
            // Runs from high to low with a negative step: start 10, end 0 and 5 labels give 10, 8,
            // 6, 4, 2, 0.
            return new double[] { end_pegged, start_pegged, -step };
        } else {
            return new double[] { start_pegged, end_pegged, step };
        }

    }

    private static double roundUp(double step) {
        // f is the leading significand in [1, 10): 0.037 gives exp -2 and f 3.7, which rounds up
        // to 5, so the step is 0.05.
        int exp = (int) Math.floor(Math.log10(step));
        double f = step * Math.pow(10, -exp);

        if (f > 5.0) {
            f = 10.0;
        } else if (f > 2.0) {
            f = 5.0;
        } else if (f > 1.0) {
            f = 2.0;
        }

        step = f * Math.pow(10, exp);
        return step;
    }

    public static double maxDesired(final double min, final double max, final int desires) {
        // Example: min 0, max 48 and 5 desires give diff 49 and step roundUp(9.8) = 10, so the
        // result is 50; min enters only through diff.
        double diff = max + 1 - min; // always want to cover max

        // Round step up
        double step = roundUp(diff / desires);
        double newmax = step * desires;

        return newmax;

    }
}
