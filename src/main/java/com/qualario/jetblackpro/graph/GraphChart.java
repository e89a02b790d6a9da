/*
 * Draws a single growing line on a transparent background, with axes, labels and legend hidden,
 * filling the layout it is attached to. The constructors only store bounds. build() must run
 * before addPoint or any setter, since those use the renderer, series and view that build()
 * creates. addPoint widens the axis bounds to take in each new point, appends it and repaints. The
 * setters keep the stored bounds and the renderer's axis range in step.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphChart extends Chart {
    public XYSeries mXYSerie;
    protected final int BORDER_GRAPH_COLOR = android.R.color.black;
    protected final int BORDER_WIDTH = 5;
    protected XYMultipleSeriesRenderer mRenderer;
    protected GraphicalView mChartView;
    protected XYMultipleSeriesDataset mDataset;
    public XYSeriesRenderer mXYRenderer;


    public GraphChart(Context context, float minX, float maxX) {
        super(context, minX, maxX);
    }

    public GraphChart(Context context, float minX, float maxX,
                      float minY, float maxY) {
        super(context, minX, maxX, minY, maxY);
    }


    @Override
    public void draw() {

    }

    @Override
    public void build() {
        buildData();
        // buildXYRenderer runs before buildChartRenderer because the latter adds mXYRenderer to
        // the multiple-series renderer.
        buildXYRenderer();
        buildChartRenderer();
        buildChartView();
    }


    protected void buildData() {
        mXYSerie = new XYSeries("");
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(mXYSerie);

    }


    protected void buildChartRenderer() {
        mRenderer = new XYMultipleSeriesRenderer();

        //background is transparent
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.TRANSPARENT);

        //не выводить пояснения осей
        mRenderer.setShowAxes(false);
        mRenderer.setShowLabels(false);
        mRenderer.setShowLegend(false);

        mRenderer.setYLabels(5);

        mRenderer.setZoomEnabled(false, false);
        mRenderer.setExternalZoomEnabled(false);
        mRenderer.setPanEnabled(false, false);


        mRenderer.setMargins(new int[]{0, 0, 0, 0});
        mRenderer.setZoomButtonsVisible(false);

        mRenderer.setShowGridX(true);

        mRenderer.setXAxisMin(minX);
        mRenderer.setXAxisMax(maxX);
        mRenderer.setYAxisMin(minY);
        // Leaves ten units of headroom above the initial maxY; setMaxY later sets the exact value
        // without it.
        mRenderer.setYAxisMax(maxY + 10);

        mRenderer.addSeriesRenderer(mXYRenderer);
    }

    protected void buildXYRenderer() {
        mXYRenderer = new XYSeriesRenderer();
        mXYRenderer.setColor(context.getResources().getColor(android.R.color.white));
        mXYRenderer.setLineWidth(5);
    }


    protected void buildChartView() {
        mChartView = ChartFactory.getLineChartView(context, mDataset, mRenderer);
    }


    @Override
    public void addPoint(final float x, final float y) {

        // A lower y moves the minimum to exactly that value, while a higher y gets 10% headroom:
        // with maxY 50, a point at 60 sets it to 66.
        if (y < minY) {
            minY = y;
            mRenderer.setYAxisMin(minY);
        }
        if (y > maxY) {
            maxY = y * 1.1f;
            mRenderer.setYAxisMax(maxY);
        }
        // The x range only widens, so every earlier point stays inside it.
        if (x < minX) {
            minX = x;
            mRenderer.setXAxisMin(minX);
        }
        if (x > maxX) {
            maxX = x;
            mRenderer.setXAxisMax(maxX);
        }


        // The point is added after the bounds change, so the repaint already uses the widened
        // range.
        mXYSerie.add(x, y);
        mChartView.repaint();
    }

    @Override
    public GraphicalView getChartView() {
        return mChartView;
    }

    @Override
    public void setMinX(float minX) {
        // Each setter updates both the stored bound and the renderer, so it needs build() to have
        // run first, since mRenderer is created there.
        super.setMinX(minX);
        mRenderer.setXAxisMin(minX);
    }

    @Override
    public void setMaxX(float maxX) {
        super.setMaxX(maxX);
        mRenderer.setXAxisMax(maxX);
    }

    @Override
    public void setMinY(float minY) {
        super.setMinY(minY);
        mRenderer.setYAxisMin(minY);
    }

    @Override
    public void setMaxY(float maxY) {
        super.setMaxY(maxY);
        mRenderer.setYAxisMax(maxY);
    }


    @Override
    public void attachToViewGroup(ViewGroup layout) {
        if (layout != null && mChartView != null) {
            layout.removeAllViews();
            // The chart view fills the layout and replaces whatever the layout held.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(mChartView, params);
        }
    }


}
