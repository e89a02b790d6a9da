/*
 * A graph view for one measurement, whose chart style is chosen by the caller through the factory
 * type. setType creates the chart for heart rate, power, cadence or speed and adds it only when
 * one was created. onUpdateData routes bus notifications to the update method for the current type
 * and forwards the time notification to updateValue, which does nothing here. Each update reads
 * one float from the bundle and records a running maximum. It then feeds the reading to the chart
 * only when the type matches. Methods that use chartView need setType to have created it first.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.graph.ChartCompoundView;
import com.qualario.jetblackpro.graph.ChartViewFactory;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.sensor.SessionDataCollector;
import com.squareup.otto.Subscribe;

public class IRCMeasurementGraphView extends IRCMeasurementView {

    /**
     * Null until setType receives 5, 4, 3 or 1; setMaxTime, updateSpeed, updatePower and
     * getChartView use it directly.
     */
    protected ChartCompoundView chartView;
    private ChartViewFactory chartFactory;

    private float maxHeartRate;
    private float maxSpeed;
    private float maxCadence;
    private float maxPower;

    /**
     * The caller's chart style decides what kind of chart the factory later builds in setType.
     */
    public IRCMeasurementGraphView(Context context, ChartViewFactory.TYPE_CHART_VIEW typeView) {
        super(context);

        setBackgroundColor(Color.BLACK);
        this.chartFactory = new ChartViewFactory(context, typeView);
    }

    @Override
    public void setType(int type) {
        this.type = type;
        switch (type) {
            case 5: // heart rate
                this.chartView = this.chartFactory.createChartView(ChartCompoundView.TYPE_CHART_DATA.HR);
                break;
            case 4: // power
                this.chartView = this.chartFactory.createChartView(ChartCompoundView.TYPE_CHART_DATA.POWER);
                break;
            case 3: // cadence
                this.chartView = this.chartFactory.createChartView(ChartCompoundView.TYPE_CHART_DATA.CADENCE);
                break;
            case 1: // speed
                this.chartView = this.chartFactory.createChartView(ChartCompoundView.TYPE_CHART_DATA.SPEED);
                this.chartView.setUnit(Units.unitTypeName(3));
                break;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Types with no chart, such as 2 or 11, add nothing and leave chartView null.
        if (this.chartView != null) {
            addView(this.chartView, layoutParams);
        }
    }

    /**
     * Must follow setType with a supported type, since the chart is used without a null check.
     */
    public void setMaxTime(float time) {
        this.chartView.setMaxTime(time);
    }

    @Override
    public void initLayout(Context context, int layoutId) {

    }

    @Override
    @Subscribe
    public void onUpdateData(NotificationEvent notification) {
        String notificationName = notification.getType();
        if (notificationName.equals(SessionDataCollector.IRCHeartRateDataNotification)) {
            if (type == 5) {
                updateHeartRate(notification); }
        }
        else if (notificationName.equals("IRCDistanceDataNotification")) {
            if (type == 2) {
                // Distance is handled by the inherited updateDistance; this class does not
                // override it.
                updateDistance(notification);
            }
        }
        else if (notificationName.equals("IRCSpeedDataNotification")) {
            if (type == 1) {
                updateSpeed(notification);
            }
        }

        else if (notificationName.equals("IRCCadenceDataNotification")) {
            if (type == 3) {
                updateCadence(notification);
            }
        }

        else if (notificationName.equals("IRCPowerDataNotification")) {
            if (type == 4) {
                updatePower(notification);
            }
        }

        else if (notificationName.equals(SessionDataCollector.IRCRecoveryTestDataNotification)) {

            if (type == 11) {
                // The recovery-test data goes to the inherited recoverTestData when the type is
                // 11, a type setType creates no chart for.
                recoverTestData(notification);
            }
        }

        else if (notificationName.equals(SessionDataCollector.IRCCurrentTimeNotification)) {
            // The time notification is forwarded whatever the type; updateValue is empty here, so
            // this does nothing unless a subclass overrides it.
            updateValue(notification);
        }
    }

    @Override
    public void updateValue(NotificationEvent notification) {
    }

    @Override
    public void updateHeartRate(NotificationEvent notification) {
        final Bundle notifyData = notification.getData();

        // Update value for graph
        float y = notifyData.getFloat(SessionDataCollector.kKeyHeartRateData);
        Log.d("updateHeartRate: " + y);
        // Converts beats per minute into seconds per beat, for example 75 bpm becomes 1 / (75 /
        // 60) = 0.8 s. A reading of 0 gives Infinity in float arithmetic.
        float newHeartRate = 1F / (y / 60F);
        if (lastHeartRate != newHeartRate) {
            lastHeartRate = newHeartRate;
        }

        // The maximum starts at 0f, so negative readings never raise it.
        maxHeartRate = Math.max(maxHeartRate, y);

        // Update heart rate measurement
        if (type == 5) {
            // The chart receives the raw bpm, not the converted interval.
            this.chartView.updateData(y, type);
        }

	}

    @Override
    public void updateSpeed(NotificationEvent notification) {
        final Bundle notifyData = notification.getData();

        // Update value for graph
        float y = notifyData.getFloat(SessionDataCollector.kKeySpeedData);

        // Update max speed
        maxSpeed = Math.max(maxSpeed, y);

        // Update speed measurement
        if (type == 1) {
            this.chartView.updateData(y, type);
        }
        // Applied on every speed sample, even when the type check above skipped the chart update.
        this.chartView.setUnit(Units.unitTypeName(3));
    }

    @Override
    public void updateCadence(NotificationEvent notification) {
        final Bundle notifyData = notification.getData();

        // Update value for graph
        float y = notifyData.getFloat(SessionDataCollector.kKeyCadenceData);

        // Update max cadence
        maxCadence = Math.max(maxCadence, y);

        // Update cadence measurement
        if (type == 3) {
            this.chartView.updateData(y, type);
        }
    }

    @Override
    public void updatePower(NotificationEvent notification) {
        final Bundle notifyData = notification.getData();

        // Update value for graph
        float y = notifyData.getFloat(SessionDataCollector.kKeyPowerData);

        // getBoolean returns false when the key is absent, so the plain power title is the
        // default.
        boolean isPerceivedPower = notifyData.getBoolean(SessionDataCollector.kKeyPerceivedPower);

        String title = AppApplication.get().getString(R.string.graph_power_title);
        if (isPerceivedPower) {
            title = AppApplication.get().getString(R.string.graph_perceived_power_title);
        }

        // The title is set before the type check, so every power sample retitles the chart
        // whatever the type.
        this.chartView.setTitle(title);

        // Update max power
        maxPower = Math.max(maxPower, y);

        // Update power measurement
        if (type == 4) {
            this.chartView.updateData(y, type);
        }
    }

    /**
     * Returns null if setType has not created a chart.
     */
    public ChartCompoundView getChartView()
    {
        return this.chartView;
    }
}
