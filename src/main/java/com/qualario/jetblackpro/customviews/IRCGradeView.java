/*
 * A measurement segment for grade (type 15) that uses the grade layout, which has an icon showing
 * that no smart trainer is connected. The show and hide methods post their work to uiHandler, so
 * callers on other threads do not touch views directly. The not-connected toast appears only the
 * first time per view instance, while the icon is shown on every call.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.squareup.otto.Subscribe;

/**
 * Display the grade of a trainer
 * Shows whether a smart trainer is connected
 */
public class IRCGradeView extends IRCMeasurementSegmentView {

    /**
     * Set after the first toast and never reset, so later disconnections only show the icon.
     */
    private boolean isShownMessageNotConnected = false;
    private View deviceNotConnectedIcon;
    /**
     * Bound to the constructing thread's looper; both notify methods post their view changes
     * through it.
     */
    private Handler uiHandler = new Handler();

    public IRCGradeView(Context context) {
        super(context);
        // grade type
        setType(15);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The icon comes from the grade layout returned by getLayoutId; the notify methods assume
        // it exists.
        deviceNotConnectedIcon = findViewById(R.id.device_not_connected);
    }

    /**
     * Show Toast or icon to notify the user that smart trainer is not connected
     */
    public void noSmartTrainerConnected() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceNotConnectedIcon.setVisibility(VISIBLE);

                if (!isShownMessageNotConnected) {
                    // Uses the application context for the string, so it does not depend on this
                    // view's context.
                    ToastUtil.showWithLimitTime(AppApplication.get().getString(R.string.fitness_equipment_device_not_found), 5000L);
                    isShownMessageNotConnected = true;
                }
            }
        });
    }

    /**
     * Hide notification icon if Smart trainer is connected
     */
    public void hasSmartTrainerConnected() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the icon's space, so the layout does not shift when the
                // connection state changes.
                deviceNotConnectedIcon.setVisibility(INVISIBLE);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_measurement_segment_grade;
    }

    @Override
    @Subscribe
    public void onUpdateData(NotificationEvent notification) {
        // Declared again only to carry @Subscribe on this class; it hands the event to the
        // inherited handling unchanged.
        super.onUpdateData(notification);
    }
}
