/*
 * The base measurement segment, which inflates the generic segment layout. Subclasses such as
 * IRCGradeView change the layout by overriding getLayoutId.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.squareup.otto.Subscribe;

/**
 * Base segment view
 */
public class IRCMeasurementSegmentView extends IRCMeasurementView {

    public IRCMeasurementSegmentView(Context context) {
        super(context);
    }

    @Override
    @Subscribe
    public void onUpdateData(NotificationEvent notification) {
        super.onUpdateData(notification);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_measurement_segment;
    }
}
