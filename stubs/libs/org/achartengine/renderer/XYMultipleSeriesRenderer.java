// Stand-in for AChartEngine's XYMultipleSeriesRenderer: the axis range of an XY chart.
// Grid, axis labels, points, zoom and pan are not drawn or handled by this stand-in, so their settings are not kept.
package org.achartengine.renderer;

import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    /**
     * Unset limits stay 0 here, while the library starts them at a marker meaning the chart fits
     * that range to the data.
     */
    private double mXAxisMin;
    private double mXAxisMax;
    private double mYAxisMin;
    private double mYAxisMax;

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public double getXAxisMin() {
        return mXAxisMin;
    }

    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    public double getXAxisMax() {
        return mXAxisMax;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    public double getYAxisMin() {
        return mYAxisMin;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    public double getYAxisMax() {
        return mYAxisMax;
    }

    public void setYLabels(int yLabels) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setShowGridX(boolean showGrid) {
    }

    public void setPointSize(float size) {
    }

    public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
    }

    public void setExternalZoomEnabled(boolean enabled) {
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
    }

    public void setPanLimits(double[] panLimits) {
    }
}
