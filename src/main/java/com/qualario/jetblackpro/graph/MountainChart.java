/*
 * Draws a session's speed profile over time as a filled mountain chart that is four device widths
 * wide and pans horizontally, and overlays the part already played. The constructor parses each
 * model's goal string into a speed keyed by time, derives the axis bounds and calls build. build
 * must run the data, renderer, series renderer, view and draw steps in that order, because each
 * step uses fields set by the one before. buildData splits the sorted points into four overlapping
 * profile series plus four empty playback series. updateViewAtTime clears the playback series,
 * refills them through addPoint up to the given time and moves the visible x window.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SessionProgressDataModel;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MountainChart extends Chart {

    /**
     * Used both as the number of profile series and playback series and as the factor by which the
     * graph is wider than the device.
     */
    private static final int RATIO_WIDTH_GRAPH_AND_DEVICE = 4;

    /**
     * Seconds of duration covered by one series, maxX divided by four; for example, a duration of
     * 1200 gives 300.
     */
    private int mTimeInOneSeries;
    /**
     * Background color of Graph
     */
    private final int BACKGROUND_COLOR = R.color.layout_normal_color;
    /**
     * Border color for chart
     */
    private final int BORDER_GRAPH_COLOR = android.R.color.black;
    /**
     * Fill color in a graph
     */
    private final int FILL_GRAPH_COLOR = R.color.title_color_selector;
    /**
     * Border graph width
     */
    private final int BORDER_WIDTH = 2;
    /**
     * Speed keyed by time in seconds; SparseArray keeps its keys sorted, so keyAt and valueAt walk
     * the points in time order, and a repeated time keeps only the last speed.
     */
    private SparseArray<Float> cadences = new SparseArray<>();
    private List<XYSeries> mXYSeries = new ArrayList<>();
    /**
     * One playback series for each profile series at the same index; they stay empty until
     * addPoint fills them.
     */
    private List<XYSeries> mXYSeriesPlay = new ArrayList<>();
    private XYMultipleSeriesRenderer mRenderer;
    private XYMultipleSeriesDataset mDataset;
    private GraphicalView mChartView;
    private int widthGraph;
    private int heightGraph;

    public MountainChart(Context context, List<SessionProgressDataModel> listCadences, long duration) {
        super(context, 0, 0, 0, 0);
        // A null list returns before build, leaving mChartView null and cadences empty, which
        // attachToViewGroup and updateViewAtTime both check.
        if (listCadences == null) {
            return;
        }
        boolean first = true;
        for (SessionProgressDataModel progressDataModel : listCadences) {
            int time = progressDataModel.getTime();
            float speed = 0f;
            try {
                // A missing or non-numeric goal string counts as speed 0.
                speed = Float.parseFloat(progressDataModel.getGoalPRE());
            } catch (NumberFormatException | NullPointerException ignored) {
            }
            cadences.put(time, speed);
            if (speed > maxY) {
                this.maxY = speed;
            }
            //there is a time in seconds
            if (time > maxX) {
                this.maxX = time;
            }
            // The first speed sets the minimum; later speeds only lower it.
            if (first) {
                minY = speed;
                first = false;
            } else if (speed < minY) {
                minY = speed;
            }
        }
        // The x range ends at the given duration rather than at the latest sample time.
        maxX = duration;
        //filling the last item for max duration
        if (cadences.size() > 0) {
            // valueAt(size - 1) is the speed at the largest time, so the profile stays flat from
            // the last sample to the end of the duration.
            cadences.put((int) duration, cadences.valueAt(cadences.size() - 1));
        }
        // Adds headroom to the bounds: speeds from 20 to 40 give a y range of 10 to 44.
        minY = minY * 0.5f;
        maxY = maxY * 1.1f;
        // If either lookup throws, any size not yet set stays 0 and the chart is attached at that
        // size.
        try {
            widthGraph = PreferenceUtil.getInstance(AppApplication.get()).getDeviceInfoModel().getWidth() * RATIO_WIDTH_GRAPH_AND_DEVICE;
            heightGraph = context.getResources().getDimensionPixelSize(R.dimen.cadence_height_graph);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTimeInOneSeries = (int) (maxX / RATIO_WIDTH_GRAPH_AND_DEVICE);
        build();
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
        int lengthCadences = cadences.size();
        // With 10 points oneSeries is 2, so series 0 takes indices 0 and 1, series 1 takes 2 and
        // 3, and so on up to 6 and 7.
        int oneSeries = lengthCadences / RATIO_WIDTH_GRAPH_AND_DEVICE;
        // index is shared across series; with fewer than four points oneSeries is 0, the inner
        // loop never runs, and each pass only advances index, giving a series the next one or two
        // points.
        int index = 0;
        for (int i = 0; i < RATIO_WIDTH_GRAPH_AND_DEVICE; i++) {
            XYSeries xySeries = new XYSeries("");
            for (int j = 0; j < oneSeries; j++) {
                index = j + (oneSeries * i);
                int time = cadences.keyAt(index);
                float speed = cadences.valueAt(index);
                xySeries.add(time, speed);
                if (index > 0 && index < lengthCadences - 1) {
                    float previousSpeed = cadences.valueAt(index - 1);
                    int previousTime = cadences.keyAt(index - 1);
                    xySeries.add(time, speed);
                }
            }
            // continue the series up to the first point of the next one
            if (index < lengthCadences - 1) {
                index++;
                int timeNextSeries = cadences.keyAt(index);
                float speedFirstPoint = cadences.valueAt(index);
                xySeries.add(timeNextSeries, speedFirstPoint);

                // A further point at the following time with the same speed draws a flat step, so
                // neighbouring series overlap and their fills meet; in the 10-point example series
                // 0 also gains index 2 and the time of index 3.
                if (index < lengthCadences - 1) {
                    xySeries.add(cadences.keyAt(index + 1), speedFirstPoint);
                }
            }
            mXYSeries.add(xySeries);
        }

        int lastSeries = mXYSeries.size();

        // Points left over by the integer division go to the last series; with 10 points, indices
        // 8 and 9 are appended to the fourth series.
        for (int i = oneSeries * RATIO_WIDTH_GRAPH_AND_DEVICE; i < lengthCadences; i++) {
            int key = cadences.keyAt(i);
            float speed = cadences.get(key);
            mXYSeries.get(lastSeries - 1).add(key, speed);
        }

        for (int i = 0; i < RATIO_WIDTH_GRAPH_AND_DEVICE; i++) {
            XYSeries xySeries = new XYSeries("");
            mXYSeriesPlay.add(xySeries);
        }

        // Profile series are added before playback series, and buildXYRenderer adds renderers in
        // the same order, since each renderer styles the series at its own index.
        mDataset = new XYMultipleSeriesDataset();

        for (XYSeries xySeries : mXYSeries) {
            mDataset.addSeries(xySeries);
        }

        for (XYSeries xySeries : mXYSeriesPlay) {
            mDataset.addSeries(xySeries);
        }
    }

    @Override
    protected void addPoint(float x, float y) {
        // A time on the shared edge of two profile series matches both, so the point goes to both
        // playback series. mChartView must already exist.
        List<Integer> indexes = findSeriesForTime((int) x);
        for (Integer index : indexes) {
            XYSeries xySeries = mXYSeriesPlay.get(index);
            xySeries.add(x, y);
        }
        mChartView.repaint();
    }

    private void buildXYRenderer() {
        // Profile series get FILL_GRAPH_COLOR and playback series a black fill, both with the
        // black border.
        int length = mXYSeries.size();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer xyRenderer = new XYSeriesRenderer();

            xyRenderer.setColor(context.getResources().getColor(BORDER_GRAPH_COLOR));
            xyRenderer.setLineWidth(BORDER_WIDTH);
            XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE);
            fill.setColor(context.getResources().getColor(FILL_GRAPH_COLOR));
            xyRenderer.addFillOutsideLine(fill);

            mRenderer.addSeriesRenderer(xyRenderer);
        }
        int lengthPlay = mXYSeriesPlay.size();
        for (int i = 0; i < lengthPlay; i++) {
            XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
            xyRenderer.setColor(context.getResources().getColor(BORDER_GRAPH_COLOR));
            xyRenderer.setLineWidth(BORDER_WIDTH);
            XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE);
            fill.setColor(Color.BLACK);
            xyRenderer.addFillOutsideLine(fill);
            mRenderer.addSeriesRenderer(xyRenderer);
        }
    }

    private void buildChartRenderer() {
        mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(context.getResources().getColor(BACKGROUND_COLOR));
        mRenderer.setShowAxes(false);
        mRenderer.setShowLabels(false);
        mRenderer.setShowLegend(false);

        mRenderer.setZoomEnabled(false, false);
        mRenderer.setExternalZoomEnabled(false);
        mRenderer.setMargins(new int[]{0, 0, 0, 0});
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setShowGridX(true);
        mRenderer.setXAxisMin(minX);
        mRenderer.setXAxisMax(maxX);
        mRenderer.setYAxisMin(minY);
        mRenderer.setYAxisMax(maxY);
        mRenderer.setShowGridX(false);
        mRenderer.setPanEnabled(true, false);
        // Panning runs from minX to 1.75 times maxX on x; y stays fixed because vertical panning
        // is off.
        mRenderer.setPanLimits(new double[]{minX, maxX * 1.75f, minY, maxY});
    }

    private void buildChartView() {
        mChartView = ChartFactory.getLineChartView(context, mDataset, mRenderer);
    }

    @Override
    protected void draw() {
        mChartView.repaint();
    }

    public void updateViewAtTime(int time) {
        if (cadences.size() == 0) {
            return;
        }

        // Times past the end are clamped by calling again with maxX.
        if (time > maxX) {
            this.updateViewAtTime((int) maxX);
            return;
        }
        // Playback is rebuilt from scratch on each call, so moving back in time removes points.
        for (XYSeries series : mXYSeriesPlay) {
            series.clear();
        }
        // Points are replayed in time order up to and including the one whose interval [t1, t2)
        // holds time; the last point has t2 equal to t1, so the loop just ends there. Each
        // addPoint repaints.
        for (int i = 0; i < cadences.size(); i++) {
            int t1 = cadences.keyAt(i);
            int t2 = i + 1 < cadences.size() ? cadences.keyAt(i + 1) : t1;
            addPoint(t1, cadences.get(t1));
            if (time >= t1 && time < t2)
                break;
        }
        // At exactly maxX the window is left where it was.
        if (time < maxX) {
            // With a duration below 4 s, mTimeInOneSeries is 0 and the first series is used.
            int seriesNum = mTimeInOneSeries > 0 ? time / mTimeInOneSeries : 0;
            float plus = (float) (seriesNum * (maxX / 4));
            float centre = (mTimeInOneSeries / 3f);
            // With a duration of 1200 and minX 0, mTimeInOneSeries is 300 and centre is 100, so
            // time 500 gives a window of 400 to 1600. Below 100, seriesNum is 0, so the window is
            // minX to maxX; both cases keep a width of maxX minus minX.
            if (time >= centre) {
                mRenderer.setXAxisMin(time - centre);
                mRenderer.setXAxisMax(time + maxX - centre - minX);
            } else {
                mRenderer.setXAxisMin(plus + minX);
                mRenderer.setXAxisMax(plus + maxX);
            }
        }
    }

    @Override
    public void attachToViewGroup(ViewGroup layout) {
        if (layout != null && mChartView != null) {
            // Any existing children are removed, so the container holds only this chart.
            layout.removeAllViews();
            // Uses the stored width, four times the device width, so the chart is wider than the
            // screen and pans; the chart gets its own params, so the layout's are left alone.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthGraph, heightGraph);
            layout.addView(mChartView, params);
        }
    }

    @Override
    public GraphicalView getChartView() {
        return mChartView;
    }

    /**
     * Method return index series, where point is.
     *
     * @param time Find time
     */
    private List<Integer> findSeriesForTime(float time) {
        List<Integer> seriesIndexList = new ArrayList<>();
        int index = 0;
        // Both ends are inclusive, so a time can match two series, or none if it comes before the
        // first sample.
        for (XYSeries xySeries : mXYSeries) {
            if ((time >= xySeries.getMinX()) && (time <= xySeries.getMaxX())) {
                seriesIndexList.add(index);
            }
            index++;
        }
        return seriesIndexList;
    }
}
