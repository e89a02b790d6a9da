/*
 * Shows only the latest value as a whole number over a set background color; the time and max-time
 * hooks do nothing.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;

import com.qualario.jetblackpro.R;

public class GridChartCompoundView extends ChartCompoundView
{
    public GridChartCompoundView(Context context)
    {
        super(context);
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);

        setBackgroundColor(getResources().getColor(R.color.graph_compound_view_background));
    }

    public void updateView(float time, float value)
    {
        valueTxt.setText(String.format("%.0f", value));
    }

    /**
     * super.updateData is not called and ticksPtr is ignored, so only the value text changes.
     */
    @Override
    public void updateData(float value, int ticksPtr)
    {
        updateView(0, value);
    }

    @Override
    public void updateTime(float time)
    {
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.view_compound_grid_chart;
    }

    @Override
    public void setMaxTime(float maxTime)
    {
        // not used
    }
}
