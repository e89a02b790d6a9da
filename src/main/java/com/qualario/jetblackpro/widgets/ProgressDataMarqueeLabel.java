/*
 * Text view that listens on the shared event bus only while attached to a window and, once
 * setSesison has been called, takes its text from the progress data entry found for the session's
 * current second.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionProgressDataModel;
import com.qualario.jetblackpro.utils.sensor.SessionDataCollector;
import com.squareup.otto.Subscribe;

/**
 * Marquee line of a running session: on each time tick it shows the text of the session's
 * progress data for the current second, when that text is set and differs from the one shown.
 * Other text set from outside (the welcome line) stays until the progress data brings new text.
 */
public class ProgressDataMarqueeLabel extends TextView {

    private SessionModel session;

    public ProgressDataMarqueeLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // -1 repeats the marquee without end.
        setMarqueeRepeatLimit(-1);
        // A marquee only runs while the view is selected or focused.
        setSelected(true);
    }

    /**
     * Until this is called with a session, every event is ignored.
     */
    public void setSesison(SessionModel session) {
        this.session = session;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows the window lifecycle, so the bus stops delivering to a view once it
        // has left the window.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUpdateData(NotificationEvent event) {
        if (session == null || !event.getType().equals(SessionDataCollector.IRCCurrentTimeNotification)) {
            return;
        }
        // The track time is in milliseconds; the progress data has one entry per second.
        float time = event.getData().getFloat(SessionDataCollector.kKeyAudioTrackTime);
        SessionProgressDataModel model =
                SessionProgressDataModel.progressDataForTimeInterval((int) (time / 1000));
        // contentEquals compares by characters, so the text is set only when it actually changes;
        // an entry that is missing or has empty text keeps whatever is shown.
        if (model != null && !TextUtils.isEmpty(model.getText())
                && !model.getText().contentEquals(getText())) {
            setText(model.getText());
        }
    }
}
