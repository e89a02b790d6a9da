// Stand-in for AChartEngine's XYSeries: an ordered list of (x, y) points with its x range.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * add keeps only the x range here, while the library's XYSeries also tracks the y range of the
 * points it adds.
 */
public class XYSeries {
    private final String mTitle;
    private final List<Double> mX = new ArrayList<>();
    private final List<Double> mY = new ArrayList<>();
    private double mMinX = Double.MAX_VALUE;
    private double mMaxX = -Double.MAX_VALUE;

    public XYSeries(String title) {
        mTitle = title;
    }

    public void add(double x, double y) {
        mX.add(x);
        mY.add(y);
        mMinX = Math.min(mMinX, x);
        mMaxX = Math.max(mMaxX, x);
    }

    public void clear() {
        mX.clear();
        mY.clear();
        mMinX = Double.MAX_VALUE;
        mMaxX = -Double.MAX_VALUE;
    }

    public int getItemCount() {
        return mX.size();
    }

    public double getX(int index) {
        return mX.get(index);
    }

    public double getY(int index) {
        return mY.get(index);
    }

    public double getMinX() {
        return mMinX;
    }

    public double getMaxX() {
        return mMaxX;
    }
}
