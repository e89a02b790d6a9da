/*
 * Lays out a square dial chart with text fields for the current, average and maximum values. init
 * creates and builds a DialChart with zero bounds. Each update method feeds the chart, writes its
 * text with one decimal and marks that values have been set. On each changed layout the chart is
 * rebuilt and re-added to the container at the largest square that fits.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.hardware.ConvertUtil;

public class DialChartCompoundView extends ChartCompoundView {

    private TextView averageValueText;
    private TextView maxValueText;
    private FrameLayout graphContainer;

    private FrameLayout.LayoutParams graphLayoutParams;

    private boolean valuesSet;

    public DialChartCompoundView(Context context) {
        super(context);
    }


    @Override
    protected void init(Context context) {
        super.init(context);
        setBackgroundColor(getResources().getColor(R.color.graph_compound_view_background));
        int padding = (int) ConvertUtil.convertDpToPixel(context, 2);
        setPadding(padding, padding, padding, padding);
        chart = new DialChart(context, 0, 0);
        chart.build();
        averageValueText = (TextView) findViewById(R.id.value_ave_text);
        maxValueText = (TextView) findViewById(R.id.value_max_text);
        graphContainer = (FrameLayout) findViewById(R.id.graph_container_layout);
        // Width and height start at 0 and are filled in by onLayout before the chart view is
        // added.
        graphLayoutParams = new FrameLayout.LayoutParams(0, 0);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = Math.abs(right - left);
        int height = Math.abs(top - bottom);
        // Takes the shorter side so the dial stays square: a 300×200 layout gives 200.
        int value = Math.min(width, height);

        if (changed) {
            graphLayoutParams.width = value;
            graphLayoutParams.height = value;

            // On a later layout the old chart view is detached before the rebuild; only the first
            // layout loads the zero defaults, and only when no values were set before it.
            if (chart.getChartView().getParent() != null) {
                graphContainer.removeView(chart.getChartView());
            } else if (!valuesSet) {
                //Set default data
                updateValue(0, 1000);
                updateAve(0);
                updateMax(0);
            }

            // Rebuilding makes a new chart view, but the slice arrays in DialChart are fields that
            // build() does not reset, so earlier values carry over.
            chart.build();

            graphContainer.addView(chart.getChartView(), graphLayoutParams);

            graphContainer.setBackgroundColor(Color.BLACK);
        }

    }

    public void updateAve(float value) {
        valuesSet = true;
        ((DialChart) chart).updateAve(value);
        // String.format without a locale uses the default locale, so the decimal separator can be
        // a comma.
        averageValueText.setText(String.format("%.1f", value));
    }

    public void updateMax(float value) {
        valuesSet = true;
        ((DialChart) chart).updateMax(value);
        maxValueText.setText(String.format("%.1f", value));
    }

    public void updateValue(float value, int typeOfData) {
        valuesSet = true;
        ((DialChart) chart).updateValue(value);
        valueTxt.setText(String.format("%.1f", value));

        // Only types 4 and 5 recolour the value text, both by one tenth of the value (75 gives
        // 7.5). Any other type, such as the 1000 used for the defaults, leaves the colour
        // unchanged.
        switch (typeOfData) {
            case 4:
                setColorTextViewByLevel(value / 100 * 10, valueTxt);
                break;

            case 5:
                setColorTextViewByLevel(value / 100 * 10, valueTxt);
                break;
        }
    }

    @Override
    public void setMaxTime(float maxTime) {

    }

    @Override
    public void setChartType(ChartCompoundView.TYPE_CHART_DATA chartType) {
        super.setChartType(chartType);
        // Doubles whatever maxY the parent call left, so 50 becomes 100.
        chart.setMaxY(chart.getMaxY() * 2);
    }

    @Override
    public void updateTime(float time) {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_session_circular;
    }
}
