/*
 * Plots a live, left-scrolling line of incoming values and shows the latest value and the highest
 * seen so far as whole numbers. updateData appends each value to the points queue and to the chart
 * at the next x index, and raises the chart's Y ceiling when a new peak arrives. onLayout resets
 * the window size maxX to one point per 10 pixels of width, so the initial 200 holds only until
 * the first changed layout.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualario.jetblackpro.R;

import java.util.LinkedList;
import java.util.Queue;

public class GraphChartCompoundView extends ChartCompoundView
{
    private TextView maxText;

    /**
     * Starts at 0, so a stream of only negative values never moves the displayed maximum or the
     * chart ceiling.
     */
    private float maxY = 0;
    private int maxX = 200;

    private Queue<Float> points = new LinkedList<>();

    private static final int POINT_SPACING = 10; // in pixels

    public GraphChartCompoundView(Context context)
    {
        super(context);
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);

        maxText = (TextView) findViewById(R.id.graph_max_text);
        chart = new GraphChart(context, 200, 0);
        chart.build();

        FrameLayout container = (FrameLayout) findViewById(R.id.graph_container_layout);
        container.addView(chart.getChartView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.view_compound_graph_chart;
    }

    @Override
    public void setMaxTime(float maxTime)
    {
        // not used
    }

    @Override
    public void updateData(float value, int ticksPtr)
    {
        super.updateData(value, ticksPtr);

        // Taken before the add, so the new value lands at x equal to its 0-based position in the
        // queue.
        int size = points.size();
        points.add(value);
        chart.addPoint(size, value);

        if (maxY < value)
        {
            maxY = value;
            chart.setMaxY(1.1f * maxY);
        }

        // When the window is full the oldest values are dropped until it fits again and the series
        // is rebuilt from x = 0, so the line scrolls left.
        if (points.size() >= maxX)
        {
            // The isEmpty check ends the loop when maxX is 0 (a view narrower than 10 px), where
            // size >= maxX alone would stay true.
            while (points.size() >= maxX && !points.isEmpty())
                points.poll();

            ((GraphChart) chart).mXYSerie.clear();
            int j = 0;
            for (Float p : points)
            {
                ((GraphChart) chart).mXYSerie.add(j++, p);
            }

            chart.getChartView().repaint();
        }

        valueTxt.setText(String.format("%.0f", value));
        maxText.setText(String.format("%.0f", maxY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        int pickWidth = Math.abs(right - left);

        if (changed)
        {
            // Integer division: a 1080 px wide view gives 108 points spaced 10 px apart.
            maxX = pickWidth / POINT_SPACING;
            chart.setMaxX(maxX);
        }
    }
}
