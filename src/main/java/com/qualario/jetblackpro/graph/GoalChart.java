/*
 * Turns a session's progress samples into a wide, horizontally pannable step chart and overlays
 * the part already played. The constructor collects time-to-value pairs in a key-sorted
 * SparseArray, derives the axis bounds and view size, and calls build(). build() creates the data
 * series, the renderers and the line chart view, in that order. The samples are split over
 * RATIO_WIDTH_GRAPH_AND_DEVICE filled series, each paired by index with an empty play series.
 * updateViewAtTime refills the play series up to a given time and shifts the visible x range; with
 * a null list nothing is built and the chart view stays null.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SessionModel;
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

public class GoalChart extends Chart {

    /**
     * The graph is drawn this many device widths wide, and the data and play series are each split
     * into this many parts.
     */
    private static final int RATIO_WIDTH_GRAPH_AND_DEVICE = 4;
    private final int BACKGROUND_COLOR = R.color.layout_normal_color;
    private final int BORDER_GRAPH_COLOR = android.R.color.black;
    private final int FILL_GRAPH_COLOR = R.color.title_color_selector;
    private final int BORDER_WIDTH = 2;
    /**
     * Sample values keyed by time; SparseArray keeps the keys sorted, and a repeated time keeps
     * only its last value.
     */
    private SparseArray<Float> cadences = new SparseArray<>();
    private int heightGraph;
    private int widthGraph;
    private List<XYSeries> mXYSeries = new ArrayList<>();
    private List<XYSeries> mXYSeriesPlay = new ArrayList<>();
    private XYMultipleSeriesRenderer mRenderer;
    private GraphicalView mChartView;
    private XYMultipleSeriesDataset mDataset;
    /**
     * The x length covered by one of the RATIO_WIDTH_GRAPH_AND_DEVICE parts, used by
     * updateViewAtTime to pick the series and the scroll window.
     */
    private int mTimeInOneSeries;

    public GoalChart(Context context, List<SessionProgressDataModel> list,
                     SessionModel session) {
        super(context, 0, 0, 0, 0);
        if (list == null)
            return;

        float y0;
        int x0;
        boolean first = true;
        for (SessionProgressDataModel item : list) {
            x0 = item.getTime();
            try {
                // A sample whose value can't be read is plotted at 0.
                y0 = item.getValueForGraphVerticalAxis(session);

            } catch (NumberFormatException | NullPointerException ex) {
                y0 = 0f;
            }

            cadences.put(x0, y0);
            if (y0 > maxY) {
                maxY = y0;
            }
            if (x0 > maxX) {
                maxX = x0;
            }
            // The first point sets the minimum; later points only lower it.
            if (first) {
                minY = y0;
                first = false;
            } else {
                if (y0 < minY) {
                    minY = y0;
                }
            }
        }

        // The x extent comes from the session length rather than the samples, replacing the
        // largest time found above; with no session it is 0.
        maxX = (session != null) ? session.lengthAsTimeInterval() : 0f;
        // Repeats the last value at the session end so the step line reaches the right edge; this
        // is skipped when the list is empty.
        if (cadences.size() > 0) {
            // valueAt on the last index gives the value at the largest time, since the keys are
            // sorted.
            float y = cadences.valueAt(cadences.size() - 1);
            cadences.put((int) maxX, y);
        }


        // Adds headroom around the data: values from 40 to 80 give a y range of 20 to 88.
        minY *= 0.5f;
        maxY *= 1.1f;

        // If the device info or dimension can't be read, the error is printed and the size stays
        // 0.
        try {
            widthGraph = PreferenceUtil.getInstance(AppApplication.get()).getDeviceInfoModel().getWidth() * RATIO_WIDTH_GRAPH_AND_DEVICE;
            heightGraph = context.getResources().getDimensionPixelSize(R.dimen.cadence_height_graph);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // For example, a 600-unit session gives 150 per series.
        mTimeInOneSeries = (int) (maxX / RATIO_WIDTH_GRAPH_AND_DEVICE);


        build();

    }

    @Override
    protected void build() {
        buildData();
        // buildChartRenderer creates mRenderer, which buildXYRenderer then adds to, so this order
        // is required.
        buildChartRenderer();
        buildXYRenderer();
        buildChartView();
        draw();
    }

    private void buildData() {
        int sizeAll = cadences.size();
        // Integer division: 10 samples give 2 per series, and the samples left over (indices 8 and
        // 9 here) are appended to the last series further down.
        int sizeInOneSeries = sizeAll / RATIO_WIDTH_GRAPH_AND_DEVICE;
        int time = 0;
        int key;
        double value;

        for (int j = 0; j < RATIO_WIDTH_GRAPH_AND_DEVICE; j++) {
            XYSeries series = new XYSeries("");
            if (j > 0) {
                // continue from the last points of the previous series
                XYSeries prevSeries = mXYSeries.get(j - 1);
                int x;
                int count = prevSeries.getItemCount();
                // These copied points make the x ranges of neighbouring series overlap, so
                // findSeriesForTime can return two series for one time.
                if (count >= 2) {
                    x = count - 2;
                    series.add(prevSeries.getX(x), prevSeries.getY(x));
                }
                if (count >= 1) {
                    x = count - 1;
                    series.add(prevSeries.getX(x), prevSeries.getY(x));
                }
            }
            for (int i = 0; i < sizeInOneSeries; i++) {
                time = sizeInOneSeries * j + i;
                key = cadences.keyAt(time);
                value = cadences.valueAt(time).floatValue();
                // Each sample gives two points, its own and one at the next sample's time with the
                // same value, which draws a horizontal step. The last sample has no next time and
                // gets only its own point.
                series.add(key, value);
                if (time < sizeAll - 1) {
                    series.add(cadences.keyAt(time + 1), value);
                }



            }
            // One extra sample past this series' share is added so the step reaches the start of
            // the next series.
            if (time < sizeAll - 1) {
                time++;
                key = cadences.keyAt(time);
                value = cadences.valueAt(time).floatValue();
                series.add(key, value);
                if (time < sizeAll - 1) {
                    series.add(cadences.keyAt(time + 1), value);

                }
            }
            mXYSeries.add(series);
        }
        int size = mXYSeries.size();
        // The leftover samples are added as single points, without a step partner.
        for (int j = sizeInOneSeries * RATIO_WIDTH_GRAPH_AND_DEVICE; j < sizeAll; j++) {
            XYSeries prevSeries = mXYSeries.get(size - 1);
            key = cadences.keyAt(j);
            float keyValue = cadences.get(key).floatValue();
            prevSeries.add(key, keyValue);

        }

        for (int i = 0; i < RATIO_WIDTH_GRAPH_AND_DEVICE; i++) {
            XYSeries series = new XYSeries("");
            mXYSeriesPlay.add(series);
        }

        // Data series are added first and play series after them; the renderers are added in the
        // same order, since achartengine pairs series and renderers by index.
        mDataset = new XYMultipleSeriesDataset();
        for (XYSeries series : mXYSeries) {
            mDataset.addSeries(series);
        }
        for (XYSeries series : mXYSeriesPlay) {
            mDataset.addSeries(series);
        }


    }

    private void buildXYRenderer() {

        int size = mXYSeries.size();
        for (int i = 0; i < size; i++) {
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(context.getResources().getColor(BORDER_GRAPH_COLOR));
            renderer.setLineWidth(BORDER_WIDTH);
            XYSeriesRenderer.FillOutsideLine fill =
                    new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE);
            fill.setColor(context.getResources().getColor(FILL_GRAPH_COLOR));
            renderer.addFillOutsideLine(fill);
            mRenderer.addSeriesRenderer(renderer);
        }

        size = mXYSeriesPlay.size();
        for (int i = 0; i < size; i++) {
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(context.getResources().getColor(BORDER_GRAPH_COLOR));
            renderer.setLineWidth(BORDER_WIDTH);
            XYSeriesRenderer.FillOutsideLine fill =
                    new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE);
            // Play series fill black above their line and are drawn after the data series, so the
            // played part takes the same shape in black.
            fill.setColor(Color.BLACK);
            renderer.addFillOutsideLine(fill);
            mRenderer.addSeriesRenderer(renderer);
        }
    }

    private void buildChartRenderer() {
        mRenderer = new XYMultipleSeriesRenderer();

        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(context.getResources().getColor(BACKGROUND_COLOR));

        //не выводить пояснения осей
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
        // This later call is the one that holds, so the x grid stays off.
        mRenderer.setShowGridX(false);

        mRenderer.setPanEnabled(true, false);
        // Panning is horizontal only and may reach 1.75 times maxX to the right.
        mRenderer.setPanLimits(new double[]{minX, maxX * 1.75f, minY, maxY});


    }

    private void buildChartView() {
        mChartView = ChartFactory.getLineChartView(context, mDataset, mRenderer);
    }

    @Override
    protected void draw() {
        mChartView.repaint();
    }

    @Override
    protected void addPoint(final float x, final float y) {
        // A time on a boundary falls in two overlapping series and is added to both matching play
        // series.
        List<Integer> list = findSeriesForTime((int) x);
        for (Integer i : list) {
            XYSeries series = mXYSeriesPlay.get(i);
            series.add(x, y);
        }
        mChartView.repaint();
    }

    public void updateViewAtTime(int time) {
        if (cadences.size() == 0)
            return;

        // Times past the session end are clamped by redrawing at maxX.
        if (time > maxX) {
            updateViewAtTime((int) maxX);
            return;
        }

        // The played line is rebuilt from scratch on every call, so the time can move backwards as
        // well as forwards.
        for (XYSeries series : this.mXYSeriesPlay) {
            series.clear();
        }

        int it;
        int it1;
        float value;

        int i = 0;
        // Walks consecutive sample pairs and draws the step for each. With keys 0, 10, 20, values
        // 5, 7, 9 and time 15, it adds (0,5), (10,5) and (10,7), then stops at (15,7). If time is
        // at or past the last key, the whole line is drawn, and each addPoint repaints the view.
        while (i < cadences.size() - 1) {
            it = cadences.keyAt(i);
            it1 = cadences.keyAt(i + 1);

            value = cadences.get(it);
            addPoint(it, value);

            if (time >= it && time < it1) {
                addPoint(time, value);
                break;
            } else {
                addPoint(it1, value);
            }
            i++;
        }

        if (time < maxX) {
            // When the session is shorter than RATIO_WIDTH_GRAPH_AND_DEVICE, mTimeInOneSeries is 0
            // and the first series is used.
            int seriesIndex = mTimeInOneSeries > 0 ? time / mTimeInOneSeries : 0;
            float xCoordMin = maxX / RATIO_WIDTH_GRAPH_AND_DEVICE * seriesIndex;
            float xCoordMax;

            // A third of one series length. With maxX 600 and minX 0 this is 50, and time 200 sets
            // the x range to 150–750, keeping the current time 50 units from the left edge; at
            // time equal to maxX the range is left unchanged.
            float timeOne = mTimeInOneSeries / 3f;
            if (time >= timeOne) {
                xCoordMin = time - timeOne;
                xCoordMax = maxX + xCoordMin - minX;
                mRenderer.setXAxisMin(xCoordMin);
                mRenderer.setXAxisMax(xCoordMax);
            } else {
                // Here a non-negative time lies below a third of the first series, so seriesIndex
                // is 0 and the range resets to minX..maxX.
                xCoordMax = maxX + xCoordMin;
                xCoordMin = minX + xCoordMin;
                mRenderer.setXAxisMin(xCoordMin);
                mRenderer.setXAxisMax(xCoordMax);
            }
        }
    }

    @Override
    public void attachToViewGroup(ViewGroup layout) {
        if (layout != null && mChartView != null) {
            layout.removeAllViews();
            // The graph is wider than the device so it can be panned; it gets its own params, so
            // the layout's params are left alone.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthGraph, heightGraph);
            layout.addView(mChartView, params);
        }
    }

    @Override
    public GraphicalView getChartView() {
        return mChartView;
    }


    /**
     * Returned indexes refer to mXYSeries and are used on mXYSeriesPlay, which has the same length
     * and order.
     */
    private List<Integer> findSeriesForTime(float x) {
        List<Integer> list = new ArrayList<>();
        int i = 0;
        for (XYSeries series : mXYSeries) {
            if (x >= series.getMinX() &&
                    x <= series.getMaxX()) {
                list.add(i);
            }
            i++;
        }

        return list;
    }

}
