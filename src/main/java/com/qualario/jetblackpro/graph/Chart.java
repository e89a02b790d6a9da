/*
 * Holds what every chart needs: the context and the four axis bounds, which subclasses read when
 * they build and draw. Subclasses supply the chart view through getChartView and take points
 * through addPoint. attachToViewGroup puts that view on screen. The bound setters only store
 * values.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.view.ViewGroup;

import org.achartengine.GraphicalView;

/**
 * Base of the charts: keeps the context and the axis bounds; a subclass builds its chart view.
 */
public abstract class Chart {

    /**
     * Protected so that subclasses read the context and bounds directly.
     */
    protected Context context;
    protected float minX;
    protected float maxX;
    protected float minY;
    protected float maxY;

    /**
     * Sets only the X bounds; the Y bounds start at 0.
     */
    public Chart(Context context, float minX, float maxX) {
        this.context = context;
        this.minX = minX;
        this.maxX = maxX;
    }

    /**
     * Delegates the context and the X bounds to the three-argument constructor, then sets the Y
     * bounds.
     */
    public Chart(Context context, float minX, float maxX, float minY, float maxY) {
        this(context, minX, maxX);
        this.minY = minY;
        this.maxY = maxY;
    }

    protected abstract void build();

    protected abstract void draw();

    protected abstract void addPoint(float x, float y);

    public abstract GraphicalView getChartView();

    /**
     * Replaces the layout's views with the chart view, filling the layout. Does nothing while the
     * chart view has not been built.
     */
    public void attachToViewGroup(ViewGroup layout) {
        // Asked for on each call, so a subclass that builds its view late is still handled.
        GraphicalView chartView = getChartView();
        if (layout != null && chartView != null) {
            // Clears the layout first, which also detaches the chart view if it was attached here
            // before, so a repeat call neither fails nor stacks views.
            layout.removeAllViews();
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setMinX(float minX) {
        this.minX = minX;
    }

    public void setMaxX(float maxX) {
        this.maxX = maxX;
    }

    public void setMinY(float minY) {
        this.minY = minY;
    }

    public void setMaxY(float maxY) {
        this.maxY = maxY;
    }

    public float getMaxY() {
        return maxY;
    }
}
