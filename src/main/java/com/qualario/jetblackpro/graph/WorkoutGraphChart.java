/*
 * Plots a recorded workout as four line series (power, cadence, speed and heart rate) against each
 * recorder's timestamp divided by 60, on fixed axes with no panning or zooming. The constructor
 * stores the list and runs build once. build fills the dataset, then the renderer and the
 * per-series styles, then the view, and then repaints. The order matters because the renderer uses
 * maxX and maxY from buildData, and each series renderer is matched to the dataset series at the
 * same index. addPoint does nothing, so no live points are added.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.graphics.Paint;
import android.view.ViewGroup;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class WorkoutGraphChart extends Chart {

    private final int BACKGROUND_COLOR = R.color.layout_normal_color;
    private final int BORDER_WIDTH = 2;
    private List<WorkoutRecorder> recorders;
    /**
     * A chart view, which used for drawing.
     */
    private GraphicalView mChartView;
    private XYMultipleSeriesRenderer mRenderer;
    /**
     * Dataset with the power, cadence, speed and heart rate series.
     */
    private XYMultipleSeriesDataset mDataset;

    public WorkoutGraphChart(Context context, List<WorkoutRecorder> recorders) {
        super(context, 0, 0, 0, 0);
        // A null or empty list returns before build, leaving recorders and mChartView null;
        // attachToViewGroup then does nothing.
        if ((recorders == null) || (recorders.size() == 0)) {
            return;
        }
        this.recorders = recorders;
        build();

    }

    @Override
    public GraphicalView getChartView() {
        return mChartView;
    }

    @Override
    protected void build() {
        buildData();
        buildChartRenderer();
        buildXYRenderer();
        buildChartView();
        draw();
    }

    private void buildData() {
        int length = recorders.size();
        // maxX comes from the last recorder, so the list must be in time order; it is at least 10,
        // so a last timestamp of 300 gives 5, which is raised to 10.
        this.maxX = recorders.get(length - 1).getTimeStamp() / 60f;
        if (maxX < 10) {
            this.maxX = 10f;
        }
        XYSeries powerSeries = new XYSeries("Power");
        XYSeries cadenceSeries = new XYSeries("Cadence");
        XYSeries speedSeries = new XYSeries("Speed");
        XYSeries heartRateSeries = new XYSeries("Heart Rate");

        for (WorkoutRecorder recorder : recorders) {
            double time = recorder.getTimeStamp() / 60f;
            powerSeries.add(time, recorder.getPower());
            cadenceSeries.add(time, recorder.getCadence());
            speedSeries.add(time, recorder.getSpeed());
            heartRateSeries.add(time, recorder.getHeartRate());
            // One y scale covers all four measures, so the top is the largest value of any of
            // them, starting from the inherited maxY.
            maxY = Math.max(maxY, recorder.getPower());
            maxY = Math.max(maxY, recorder.getCadence());
            maxY = Math.max(maxY, recorder.getSpeed());
            maxY = Math.max(maxY, recorder.getHeartRate());
        }
        maxY = (float) MathHelper.maxDesired(0, maxY, 10);

        mDataset = new XYMultipleSeriesDataset();
        // This order must match buildXYRenderer, because the nth series renderer styles the nth
        // series: power, cadence, speed, then heart rate.
        mDataset.addSeries(powerSeries);
        mDataset.addSeries(cadenceSeries);
        mDataset.addSeries(speedSeries);
        mDataset.addSeries(heartRateSeries);
    }

    private void buildChartRenderer() {
        mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setShowAxes(true);
        mRenderer.setLabelsTextSize(30f);
        mRenderer.setShowLabels(true);
        mRenderer.setShowLegend(false);

        mRenderer.setZoomEnabled(false, false);
        mRenderer.setExternalZoomEnabled(false);
        // Margins are top, left, bottom and right in pixels; the 100 px left margin leaves room
        // for the right-aligned y labels.
        mRenderer.setMargins(new int[]{50, 100, 0, 50});
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setShowGridX(true);
        mRenderer.setXAxisMin(minX);
        mRenderer.setXAxisMax(maxX);
        mRenderer.setYAxisMin(minY);
        mRenderer.setYAxisMax(maxY);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setPanEnabled(false, false);
    }

    private void buildXYRenderer() {

        buildXYRendererWithType(TYPE.POWER);
        buildXYRendererWithType(TYPE.CADENCE);
        buildXYRendererWithType(TYPE.SPEED);
        buildXYRendererWithType(TYPE.HR);

    }

    private void buildXYRendererWithType(TYPE type) {
        int colorId = android.R.color.white;

        if (type == TYPE.HR)
            colorId = R.color.workout_hr_color;
        else if (type == TYPE.SPEED)
            colorId = R.color.workout_speed_color;
        else if (type == TYPE.CADENCE)
            colorId = R.color.workout_cadence_color;
        else if (type == TYPE.POWER)
            colorId = R.color.workout_power_color;


        XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
        xyRenderer.setColor(context.getResources().getColor(colorId));
        xyRenderer.setLineWidth(BORDER_WIDTH);
        mRenderer.addSeriesRenderer(xyRenderer);

    }

    private void buildChartView() {
        mChartView = ChartFactory.getLineChartView(context, mDataset, mRenderer);
        // The renderer applies no background colour here, so the colour is set on the view itself.
        mChartView.setBackgroundColor(context.getResources().getColor(R.color.layout_normal_color));
    }

    @Override
    protected void draw() {
        mChartView.repaint();
    }

    @Override
    public void attachToViewGroup(ViewGroup layout) {
        if (layout == null || mChartView == null) {
            return;
        }
        // Existing children are removed and the chart fills the container.
        layout.removeAllViews();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(mChartView, params);
    }

    @Override
    protected void addPoint(float x, float y) {
    }

    private enum TYPE {
        POWER, CADENCE, SPEED, HR
    }
}
