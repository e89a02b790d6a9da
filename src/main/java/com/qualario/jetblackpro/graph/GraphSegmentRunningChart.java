/*
 * Draws a segment's elevation-by-distance profile with achartengine, and paints a black-filled
 * copy of it up to a given distance to show progress. The constructor scans the segment for its
 * elevation range, shifts negative elevations up and then calls build. build fills the data
 * series, sets up the overall and per-series renderers and creates the line chart view.
 * updateViewAtDistance clears the play series and replays points through addPoint, which finds the
 * data series whose x range covers each point and copies the point into the play series with the
 * same index.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SegmentExploreModel;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer.FillOutsideLine;

public class GraphSegmentRunningChart extends Chart {
    
    private static final int RATIO_WIDTH_GRAPH_AND_DEVICE = 1;
    
    // Colors.
    private final int     BACKGROUND_COLOR = android.R.color.transparent;
    private final int     BORDER_GRAPH_COLOR = android.R.color.black;
    private final int     FILL_GRAPH_COLOR = R.color.title_color_selector;
    
    // Width.
    private final int     BORDER_WIDTH = 2;
    
    // Model.
    private List<Float>   elevations = new ArrayList<Float>();
    private List<Float>   distances = new ArrayList<Float>();
    
    // Part of graph below axis.
    private float         downY = 0;
    
    // Chart.
    private List<XYSeries> mXYSeries = new ArrayList<XYSeries>();
    private List<XYSeries> mXYSeriesPlay = new ArrayList<XYSeries>();
    private XYMultipleSeriesDataset mDataSet;
    private XYMultipleSeriesRenderer mRenderer;
    
    // Our view.
    private GraphicalView mChartView;

    public GraphSegmentRunningChart(Context context, SegmentExploreModel  segment, long maxDistance) {
        super(context, 0, 0, 0, 0);
        
        // With a null segment nothing is built, so mChartView stays null; attachToViewGroup checks
        // for that.
        if (segment == null) return;
        
        float height = 0;
        float distance = 0;
        
        this.elevations = segment.getElevations();
        this.distances = segment.getDistances();
        
        // Get minimum and maximum elevation.
        for (int i = 0; i < this.distances.size(); i++) {
            
            distance = segment.getDistances().get(i);
            
            // A null elevation entry fails on unboxing and is read as height 0.
            try {
                height = segment.getElevations().get(i);
                
            } catch (NumberFormatException ex) {
                height = 0;
     
            } catch (NullPointerException ex) {
                height = 0;
            }
            
            if (height > maxY)             {
                maxY = height;
            }
            
            if (distance > maxX) {
                maxX = distance;
            }
            
            // The first height sets minY, and each later height can only lower it.
            if (i == 0) {
                minY = height;
            
            } else if (height < minY) {
                minY = height;
            }
        }

        // The X range comes from the caller's maxDistance and replaces the largest distance found
        // in the loop.
        maxX  = maxDistance;
        
        // Example: elevations -20, 10, 50 give maxY 70, downY 20 and minY 0, and every point is
        // later drawn at elevation + 20, so the lowest point sits on the axis.
        if (minY < 0) {
            maxY += Math.abs(minY);
            downY = Math.abs(minY);
            
            // Minimum below zero.
            minY = 0;
        }
        
        // Halving puts the floor below the lowest point: a profile from 100 to 150 gets a Y range
        // of 50 to 165 once the next line adds 10% at the top.
        minY = 0.5f * minY;
        
        maxY = 1.1f * maxY;
        
        // build relies on the ranges and downY computed above.
        build();
    }

    @Override
    protected void build() {
        
        // Order matters: buildChartRenderer must create mRenderer before buildXYRenderer adds one
        // renderer per series from buildData, and buildChartView needs both the dataset and the
        // renderer.
        buildData();
        buildChartRenderer();
        buildXYRenderer();
        buildChartView();
        
        draw();
    }
    
    private void buildData() {
        
        float distance = 0;
        float deviation = 0;
        
        // Number of series.
        final int SERIES_COUNT = GraphSegmentRunningChart.RATIO_WIDTH_GRAPH_AND_DEVICE;
        final int PLAY_SERIES_COUNT = SERIES_COUNT;
        
        // Split.
        int size = this.elevations.size() / SERIES_COUNT;
        
        // Index.
        int num = 0;
        
        // Create and populate series.
        for (int k = 0; k < SERIES_COUNT; k++) {
            
            XYSeries series = new XYSeries("");
        
            for (int i = 0; i < size; i++) {
            
                // Index into the full lists: series k covers points k * size up to (k + 1) * size
                // - 1.
                num = i + size * k;
                
                // Get distance and elevation from graph.
                distance = this.distances.get(num);
                deviation = this.elevations.get(num);
            
                // Below null does not fall.
                series.add(distance, deviation + downY);

                // Borders.
                if ((num > 0) && (num < (this.elevations.size()) - 1)) {
                
                    // Points other than the first and last are added twice at the same
                    // coordinates.
                    series.add(distance, deviation + downY);
                }
            }
        
            // Handle odd points.
            if (num < this.elevations.size() - 1) {
                
                // Moves to the point just past this slice; it is added, and where another point
                // follows, a copy of its elevation is added at that point's distance.
                ++num;
                distance = this.distances.get(num);
                deviation = this.elevations.get(num);
                
                // Below null does not fall.
                series.add(distance, deviation + downY);
                
                // Handle boundary.
                if (num < this.elevations.size() - 1) {
                    series.add(this.distances.get(num + 1), deviation + downY);
                }
            }
            
            mXYSeries.add(series);
        }
        
        // If we have uninterpolated values, add them all to the last series.
        num = mXYSeries.size();
        // Integer division can leave points past SERIES_COUNT * size; they go to the last series,
        // num holding the series count.
        for (int i = SERIES_COUNT * size; i < this.elevations.size(); i++) {
          
            // Get distance and elevation from graph.
            distance = this.distances.get(i);
            deviation = this.elevations.get(i);
        
            mXYSeries.get(num - 1).add(distance, deviation + downY);
        }
        
        // Series which may need repainting.
        for (int i = 0; i < PLAY_SERIES_COUNT; i++) {
            
            // Play series start empty and are filled only through addPoint.
            XYSeries series = new XYSeries("");
            mXYSeriesPlay.add(series);
        }
        
        // Join series and play series.
        mDataSet = new XYMultipleSeriesDataset();
        // Data series go in before play series, and buildXYRenderer adds renderers in the same
        // order; achartengine pairs renderer i with series i, so the two orders must stay in step.
        for (XYSeries series : mXYSeries) {
            mDataSet.addSeries(series);
        }
        for (XYSeries series : mXYSeriesPlay) {
            mDataSet.addSeries(series);
        }
    }

    private void buildXYRenderer() {
        
        // Draw determined series.
        int length = mXYSeries.size();
        
        for(int i = 0; i < length; i++) {
            
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            mRenderer.addSeriesRenderer(renderer);
            
            // Set style.
            renderer.setColor(context.getResources().getColor(BORDER_GRAPH_COLOR));
            renderer.setLineWidth(BORDER_WIDTH);
            
            // Draw fill.
            FillOutsideLine fillOutsideLine = new FillOutsideLine(
                    FillOutsideLine.Type.BOUNDS_ABOVE);
            fillOutsideLine.setColor(context.getResources().getColor(FILL_GRAPH_COLOR));
            renderer.addFillOutsideLine(fillOutsideLine);
        }
        
        // Draw simulation series.
        length = mXYSeriesPlay.size();
        for(int i = 0; i < length; i++) {
            
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            mRenderer.addSeriesRenderer(renderer);
            
            // Set style.
            renderer.setColor(context.getResources().getColor(BORDER_GRAPH_COLOR));
            renderer.setLineWidth(BORDER_WIDTH);
            
            // Draw fill.
            FillOutsideLine fillOutsideLine = new FillOutsideLine(
                    FillOutsideLine.Type.BOUNDS_ABOVE);
            // Black fill on the play series marks the replayed stretch over the profile's own fill
            // color.
            fillOutsideLine.setColor(Color.BLACK);
            renderer.addFillOutsideLine(fillOutsideLine);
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
        mRenderer.setMargins(new int[] { 0, 0, 0, 0 });
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setShowGridX(true);
        
        mRenderer.setXAxisMin(minX);
        mRenderer.setXAxisMax(maxX);
        
        mRenderer.setYAxisMin(minY);
        mRenderer.setYAxisMax(maxY);
        mRenderer.setShowGridX(false);
        
        // Horizontal panning within the data range.
        mRenderer.setPanEnabled(true, false);
        // X panning is limited to the axis range, and Y panning is switched off.
        mRenderer.setPanLimits(new double[] { minX, RATIO_WIDTH_GRAPH_AND_DEVICE * maxX, minY,
                maxY });
    }
    
    private void buildChartView() {
        
        mChartView = ChartFactory.getLineChartView(context, mDataSet, mRenderer);
    }
    
    @Override
    protected void draw() {
        
        mChartView.repaint();
    }
    
    @Override
    protected void addPoint(float x, float y) {
        
        // Truncated for the series lookup only: x 12.7 is matched against series ranges as 12,
        // while the point itself is stored at 12.7.
        int i = (int) x;
        
        List<Integer> nums = findSeriesForTime(i);
        
        for (int num : nums) {
            // A point on a boundary shared by two series is added to both play series.
            mXYSeriesPlay.get(num).add(x, y);
        }
        
        // Repaints on every point, so replaying n points in updateViewAtDistance repaints n times.
        mChartView.repaint();
    }
    
    private List<Integer> findSeriesForTime(float x) {
        
        List<Integer> result = new ArrayList<Integer>();
        
        int num = 0;
        for (XYSeries series : mXYSeries) {
            if ((x >= series.getMinX()) && (x <= series.getMaxX())) {
                result.add(num);
            }
            
            ++num;
        }
        
        return result;
    }
    
    public void updateViewAtDistance(float distance) {
        
        // With no elevation data there is nothing to replay.
        if (this.elevations.size() == 0) return;
        
        if (distance > maxX) {
            // Recurses once: the truncated maxX (1234.9 becomes 1234) is never above maxX, so the
            // second call passes this check.
            updateViewAtDistance((int) maxX);
            return;
        }

        float distancePointA = 0;
        float distancePointB = 0;
        float deviation = 0;

        // Clear simulation graph series.
        for (XYSeries series : mXYSeriesPlay) {
            // Clearing first makes each call redraw progress from the start, so a smaller distance
            // than the last call also shows correctly.
            series.clear();
        }

        int length = this.elevations.size();
        for (int i = 0; i < length; i++) {
           
            distancePointA = this.distances.get(i);
            distancePointB = distancePointA;

            if (i < length - 1) {
                
                distancePointB = this.distances.get(i + 1);
            }
            
            deviation = this.elevations.get(i);
            
            addPoint(distancePointA, deviation + downY);
        
            // Stops after the point whose interval [A, B) contains distance: with distances 0,
            // 100, 200 and distance 150, the points at 0 and 100 are replayed. On the last point A
            // equals B, so when no interval matches, every point is replayed.
            if ((distance >= distancePointA) && (distance < distancePointB)) {
                break;
            }
        }
    }
    
    @Override
    public void attachToViewGroup(ViewGroup viewGroup) {
        
        if (viewGroup == null) return;
        
        if (mChartView == null) return;
        
        // Clears the group so the chart becomes its only child.
        viewGroup.removeAllViews();
        
        ViewGroup.LayoutParams layoutParamsFill = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        
        viewGroup.addView(mChartView, layoutParamsFill);
    }
    
    @Override
    public GraphicalView getChartView() {
        
        return mChartView;
    }
}
