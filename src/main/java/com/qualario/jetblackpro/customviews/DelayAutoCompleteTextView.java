/*
 * Debounces autocomplete filtering. Each call to performFiltering shows the optional progress bar,
 * cancels any pending message and posts a new one after the delay. Only the last text typed within
 * the delay reaches the real filter, and onFilterComplete hides the bar. For example, three
 * keystrokes 200 ms apart with the default 750 ms delay run one filter, 750 ms after the third.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * This widget defers AutoCompleteTextView results to the end of a delay period.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;                          //in ms

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private ProgressBar mLoadingIndicator;

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so the deferred
     * filter runs on that thread.
     */
    private final Handler mHandler = new Handler()
    {
       @Override
       public void handleMessage(Message msg) {
           // obtainMessage(what, obj) leaves arg1 at 0, so the superclass always receives keyCode
           // 0.
           DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
       }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar)
    {
        mLoadingIndicator = progressBar;
    }

    /**
     * The delay is in milliseconds; a value of 0 still defers filtering to a later message rather
     * than running it inline.
     */
    public void setAutoCompleteDelay(int autoCompleteDelay)
    {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode)
    {
        if (mLoadingIndicator != null)
        {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        // Removing the pending message first means only the newest text is filtered when a burst
        // of typing ends.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED,
                text), mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count)
    {
        if (mLoadingIndicator != null)
        {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }

}
