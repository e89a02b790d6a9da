/*
 * Shows one measurement as a dial with its current, average and maximum readings. The constructor
 * builds a chart factory fixed to dial charts, and setType then creates the matching chart and
 * adds it to fill the control. Each notification on the Otto bus goes through onUpdateData, which
 * passes it on only when the notification kind matches the chosen type. Each update method reads
 * three floats from the notification bundle and pushes them to the dial in the order maximum,
 * average, current. The update methods use chartView, which stays null until setType has run.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualario.jetblackpro.graph.ChartCompoundView;
import com.qualario.jetblackpro.graph.ChartViewFactory;
import com.qualario.jetblackpro.graph.DialChartCompoundView;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.hardware.ConvertUtil;
import com.qualario.jetblackpro.utils.sensor.SessionDataCollector;
import com.squareup.otto.Subscribe;

/**
 *  This class use for Dial View control (Speed, HeartRate, Cadence, Power)
 *
 */
public class AGCircularMaxAveCurrentControl extends IRCMeasurementView {

    /**
     * Created by setType; the update methods cast it to DialChartCompoundView, which relies on the
     * DIAL factory producing that class.
     */
    private ChartCompoundView chartView;
    /**
     * Fixed to DIAL in the constructor; it creates no chart until setType names the data kind.
     */
    private ChartViewFactory chartFactory;

    public AGCircularMaxAveCurrentControl(Context context)
    {
        super(context);

        setBackgroundColor(Color.BLACK);

        // The int cast truncates the converted value, so the padding is a whole number of pixels
        // on each side.
        int padding = (int) ConvertUtil.convertDpToPixel(context, 2.0F);
        setPadding(padding, padding, padding, padding);

        // Only the factory is built here; no chart exists yet, so setType must run before any
        // update reaches this control.
        chartFactory = new ChartViewFactory(context, ChartViewFactory.TYPE_CHART_VIEW.DIAL);
    }

    /**
     * Only types 5, 4, 3 and 1 create a chart. Every call adds a new child view, so calling it
     * twice leaves both charts in the layout.
     */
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
                // Speed is the only chart given a unit label here; updateSpeed applies the same
                // label again on every sample.
                this.chartView.setUnit(Units.unitTypeName(3));
                break;
        }

        // MATCH_PARENT in both directions makes the dial fill the control inside the 2dp padding.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(this.chartView, layoutParams);
    }

    /**
     * Does nothing here, so the chart added by setType is the only content.
     */
    @Override
    public void initLayout(Context context, int layoutId) {

    }

    /**
     * The heart-rate kind is matched by a SessionDataCollector constant and the other three by
     * literal strings. Any other kind, and any kind that does not match the current type, is
     * ignored.
     */
    @Override
    @Subscribe
    public void onUpdateData(NotificationEvent notification) {
        String notificationName = notification.getType();
        if (notificationName.equals(SessionDataCollector.IRCHeartRateDataNotification)) {
            if (type == 5) {
                updateHeartRate(notification);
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
    }

    @Override
    public void updateHeartRate(NotificationEvent notification) {
        // The type check inside repeats the routing guard, so a direct call on a control of
        // another type changes nothing.
        final Bundle notifyData = notification.getData();

        // Update heart rate measurement
        if (type == 5) {
            // Bundle.getFloat returns 0 when the key is absent, so a missing reading shows as zero
            // rather than failing.
            float currentHR = notifyData.getFloat(SessionDataCollector.kKeyHeartRateData);
            // All four update methods use the same average and maximum keys, so each
            // notification's bundle carries the aggregates for its own measurement.
            float aveHR = notifyData.getFloat(SessionDataCollector.kKeyAverageData);
            float maxHR = notifyData.getFloat(SessionDataCollector.kKeyMaximumData);

            ((DialChartCompoundView) chartView).updateMax(maxHR);
            ((DialChartCompoundView) chartView).updateAve(aveHR);
            ((DialChartCompoundView) chartView).updateValue(currentHR, type);
        }
    }

    @Override
    public void updateSpeed(NotificationEvent notification) {
        final Bundle notifyData = notification.getData();

        // Update speed measurement
        if (type == 1) {
            // The speed reading is passed to the dial as it arrives; no unit conversion happens in
            // this method.
            float currentSpeed = notifyData.getFloat(SessionDataCollector.kKeySpeedData);
            float aveSpeed = notifyData.getFloat(SessionDataCollector.kKeyAverageData);
            float maxSpeed = notifyData.getFloat(SessionDataCollector.kKeyMaximumData);

            ((DialChartCompoundView) chartView).updateMax(maxSpeed);
            ((DialChartCompoundView) chartView).updateAve(aveSpeed);
            ((DialChartCompoundView) chartView).updateValue(currentSpeed, type);
            // Applies the same unit label as setType after every speed sample.
            chartView.setUnit(Units.unitTypeName(3));
        }
    }

    @Override
    public void updateCadence(NotificationEvent notification) {
        final Bundle notifyData = notification.getData();

        // Update cadence measurement
        if (type == 3) {
            // Cadence follows the same three-value pattern: maximum first, then average, then the
            // current value together with the type.
            float currentCadence = notifyData.getFloat(SessionDataCollector.kKeyCadenceData);
            float aveCadence = notifyData.getFloat(SessionDataCollector.kKeyAverageData);
            float maxCadence = notifyData.getFloat(SessionDataCollector.kKeyMaximumData);

            ((DialChartCompoundView) chartView).updateMax(maxCadence);
            ((DialChartCompoundView) chartView).updateAve(aveCadence);
            ((DialChartCompoundView) chartView).updateValue(currentCadence, type);
        }
    }

    @Override
    public void updatePower(NotificationEvent notification) {
        Bundle notifyData = notification.getData();

        // Update power measurement
        if (type == 4) {
            // Power uses its own current-value key but shares the average and maximum keys with
            // the other measurements.
            float currentPower = notifyData.getFloat(SessionDataCollector.kKeyPowerData);
            float averagePower = notifyData.getFloat(SessionDataCollector.kKeyAverageData);
            float maxPower = notifyData.getFloat(SessionDataCollector.kKeyMaximumData);

            ((DialChartCompoundView) chartView).updateMax(maxPower);
            ((DialChartCompoundView) chartView).updateAve(averagePower);
            ((DialChartCompoundView) chartView).updateValue(currentPower, type);
        }
    }

}
