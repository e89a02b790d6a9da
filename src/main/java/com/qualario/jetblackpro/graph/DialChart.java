/*
 * Holds the slice values of a dial with two categories and draws them through a
 * CustomDoughtnutChart inside a GraphicalView. The first category splits maxY into the current
 * value, the gap up to the stored maximum and the remainder. The second splits it into the average
 * and the remainder, so after any update each category sums to maxY. build() must run before any
 * update method, since each update ends by repainting the view that build() creates.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;

import com.qualario.jetblackpro.R;

import org.achartengine.GraphicalView;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class DialChart extends Chart {

    protected DefaultRenderer mRenderer;
    private GraphicalView mChartView;
    private double mMaxValue;
    private MultipleCategorySeries mDataset;
    private final String CATEGORY_CURRENT_MAX = "min_max";
    private final String CATEGORY_AVE = "current_value";
    /**
     * Index 0 is the current value, 1 the gap up to mMaxValue and 2 the remainder up to maxY; the
     * arrays are changed in place and never replaced.
     */
    private double[] mCurrentAndMax = {0, 0, 0};
    /**
     * Index 0 is the average and 1 the remainder up to maxY.
     */
    private double[] mAve = {0, 0};

    public DialChart(Context context, float minY, float maxY) {
        super(context, minY, maxY);
    }


    private void buildData() {
        mDataset = new MultipleCategorySeries("");
        mDataset.add(CATEGORY_CURRENT_MAX, createTitleEmpty(mCurrentAndMax), mCurrentAndMax);
        mDataset.add(CATEGORY_AVE, createTitleEmpty(mAve), mAve);
    }

    protected void buildChartRenderer() {
        mRenderer = new DefaultRenderer();
        mRenderer.setBackgroundColor(context.getResources().getColor(R.color.graph_compound_view_background));
        mRenderer.setShowLabels(false);
        mRenderer.setShowLegend(false);

        mRenderer.setMargins(new int[]{0, 0, 0, 0});
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setStartAngle(180);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setZoomEnabled(false);
        mRenderer.setPanEnabled(false);

        // One series renderer is added per colour, in this order, with the last one transparent.
        int[] colors = {context.getResources().getColor(R.color.dial_current), context.getResources().getColor(R.color.dial_max),
                context.getResources().getColor(R.color.dial_retain), context.getResources().getColor(R.color.dial_ave),
                context.getResources().getColor(android.R.color.transparent)};
        for (int color : colors) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(color);
            mRenderer.addSeriesRenderer(r);
        }

    }

    private void buildChartView() {
        CustomDoughtnutChart customDoughtnutChart = new CustomDoughtnutChart(mDataset, mRenderer);
        mChartView = new GraphicalView(context, customDoughtnutChart);
    }

    @Override
    public void addPoint(final float x, final float y) {
    }

    public void updateAve(float value) {
        mAve[0] = value;
        mAve[0] = Math.max(mAve[0], 0);
        // maxY is widened first, then both remainders are recomputed against the new total.
        maxY = calculateMaxGraph(maxY, value);
        mAve[1] = maxY - mAve[0];
        mCurrentAndMax[2] = maxY - mCurrentAndMax[0] - mCurrentAndMax[1];
        mChartView.repaint();
    }

    public void updateMax(float value) {
        mMaxValue = value;
        mCurrentAndMax[1] = mMaxValue - mCurrentAndMax[0];
        mCurrentAndMax[1] = Math.max(mCurrentAndMax[1], 0);
        maxY = calculateMaxGraph(maxY, value);
        mCurrentAndMax[2] = maxY - mCurrentAndMax[0] - mCurrentAndMax[1];
        mAve[1] = maxY - mAve[0];
        mChartView.repaint();
    }

    public void updateValue(float value) {
        // The gap uses the unclamped value and is floored at 0, so a value above mMaxValue leaves
        // no gap slice.
        mCurrentAndMax[1] = mMaxValue - value;
        mCurrentAndMax[1] = Math.max(mCurrentAndMax[1], 0);
        mCurrentAndMax[0] = value;
        mCurrentAndMax[0] = Math.max(mCurrentAndMax[0], 0);
        maxY = calculateMaxGraph(maxY, value);
        mCurrentAndMax[2] = maxY - mCurrentAndMax[0] - mCurrentAndMax[1];
        mAve[1] = maxY - mAve[0];
        mChartView.repaint();
    }

    @Override
    public void draw() {

    }

    @Override
    public GraphicalView getChartView() {
        return mChartView;
    }

    @Override
    public void build() {
        buildData();
        buildChartRenderer();
        buildChartView();
    }

    private String[] createTitleEmpty(double[] crossPoint) {
        String[] titles = new String[crossPoint.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "";
        }
        return titles;
    }

    /**
     * Grows the total once a value reaches half of it: with max 100, a value of 60 gives 132 (60 ×
     * 1.1 × 2), while 40 keeps 100. For a non-negative max, a grown total is at least 1.1 times
     * the old one, so maxY never shrinks here.
     */
    private float calculateMaxGraph(float max, float value) {
        return value >= max / 2 ? value * 1.1f * 2 : max;
    }
}
