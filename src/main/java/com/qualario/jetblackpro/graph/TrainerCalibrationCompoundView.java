/*
 * Shows a live value on a square dial with a one-decimal text readout. init builds a DialChart
 * subclass with the main background colour. onLayout rebuilds that chart and re-adds its view at a
 * square size whenever the layout changes. updateValue drives both the dial and the text, and
 * raises targetSpeed when a larger value arrives, so the dial maximum stays twice the highest
 * value seen.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.hardware.ConvertUtil;

public class TrainerCalibrationCompoundView extends ChartCompoundView {

    private float targetSpeed;
    private FrameLayout graphContainer;
    private FrameLayout.LayoutParams graphLayoutParams;

    public TrainerCalibrationCompoundView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        int paddingPix = (int) ConvertUtil.convertDpToPixel(context, 2f);
        setPadding(paddingPix, paddingPix, paddingPix, paddingPix);

        // The override runs after the parent's renderer setup, so only the background colour
        // differs from a plain DialChart.
        chart = new DialChart(context, 0f, 0f) {
            @Override
            protected void buildChartRenderer() {
                super.buildChartRenderer();
                mRenderer.setBackgroundColor(context.getResources().getColor(R.color.main_background));
            }
        };
        chart.build();
        graphContainer = (FrameLayout) findViewById(R.id.graph_container_layout);
        // Starts at 0 by 0; onLayout sets the real square size.
        graphLayoutParams = new FrameLayout.LayoutParams(0, 0);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The smaller side is used for both dimensions so the dial stays square; 400 by 300 gives
        // 300 by 300.
        int minSize = Math.min(Math.abs(right - left), Math.abs(top - bottom));
        if (changed) {
            // Graph resize
            graphLayoutParams.width = minSize;
            graphLayoutParams.height = minSize;
            //for rebuilding
            if (chart.getChartView().getParent() != null) {
                graphContainer.removeView(chart.getChartView());
            } else {
                updateValue(0);
            }
            //need for rebuilding
            chart.build();
            graphContainer.addView(chart.getChartView(), graphLayoutParams);
            graphContainer.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    public void updateTime(float duration) {
        // no need
    }


    public void updateValue(float cadence) {
        // Zero and negative values show an empty dial and the placeholder text.
        if (cadence > 0) {
            ((DialChart) chart).updateValue(cadence);
            // String.format uses the default locale, so the decimal separator follows it.
            valueTxt.setText(String.format("%.1f", cadence));
        } else {
            ((DialChart) chart).updateValue(0);
            valueTxt.setText("--.--");
        }
        // targetSpeed starts at 0, so the first positive value sets it; 30 makes the dial maximum
        // 60.
        if (cadence > targetSpeed) {
            setTargetSpeed(cadence);
        }
    }

    @Override
    public void setChartType(TYPE_CHART_DATA type) {
        super.setChartType(type);
        // Doubles whatever maximum the parent set for the type.
        chart.setMaxY(chart.getMaxY() * 2);
    }

    @Override
    public void setTitle(String title) {
        // no need
    }

    @Override
    public void setMaxTime(float maxTime) {
        //no need

    }

    public void setTargetSpeed(float speed) {
        this.targetSpeed = speed;
        chart.setMaxY(speed * 2);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.trainer_calibration_compound_view;
    }
}
