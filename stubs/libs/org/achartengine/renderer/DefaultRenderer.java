// Stand-in for AChartEngine's DefaultRenderer: chart-wide drawing settings and the series renderers.
// The view has no touch handling, so zoom and pan settings are not kept.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    public static final int NO_COLOR = 0;
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();
    private int mBackgroundColor;
    private boolean mApplyBackgroundColor;
    private boolean mShowLabels = true;
    private boolean mShowLegend = true;
    private boolean mShowAxes = true;
    private int[] mMargins = {20, 30, 10, 20};
    private float mStartAngle;
    private float mLabelsTextSize = 10;

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setShowLabels(boolean showLabels) {
        mShowLabels = showLabels;
    }

    public boolean isShowLabels() {
        return mShowLabels;
    }

    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setShowAxes(boolean showAxes) {
        mShowAxes = showAxes;
    }

    public boolean isShowAxes() {
        return mShowAxes;
    }

    /**
     * Margins in the order top, left, bottom, right.
     */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setStartAngle(float startAngle) {
        mStartAngle = startAngle;
    }

    public float getStartAngle() {
        return mStartAngle;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    /**
     * Fixed at light grey here, while the library keeps a settable labels colour whose default is
     * light grey.
     */
    public int getLabelsColor() {
        return Color.LTGRAY;
    }

    /**
     * Always true here, while the library's renderer starts as true but lets it be set.
     */
    public boolean isAntialiasing() {
        return true;
    }

    public boolean isFitLegend() {
        return false;
    }

    public float getScale() {
        return 1;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    /**
     * Empty here, while the library stores the zoom-button, zoom and pan flags these setters
     * receive.
     */
    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setPanEnabled(boolean enabled) {
    }
}
