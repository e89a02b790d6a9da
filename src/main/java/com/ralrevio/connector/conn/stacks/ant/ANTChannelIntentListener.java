/*
 * Tracks how many ANT channels the channel provider reports as free by listening for its
 * state-changed broadcast. Each broadcast stores the count under a lock and then calls
 * onStateChange. It calls onNewChannelsAvailable only when the broadcast flags new channels, and
 * subclasses override these two hooks. notifyChannelCount sends the same broadcast from inside the
 * package.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.intents.GlobalIntentListener;

public class ANTChannelIntentListener extends GlobalIntentListener {

    private static final String HCS_INTENT_ACTION_CHANNEL_PROVIDER_STATE_CHANGED = "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED";

    private static final String HCS_INTENT_EXTRA_NEW_CHANNELS_AVAILABLE = "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE";

    private static final String HCS_INTENT_EXTRA_NUM_CHANNELS_AVAILABLE = "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE";

    /**
     * The count is only read or written while synchronized on this object, so readers on other
     * threads see the latest stored value.
     */
    private static class MustLock {
        int numChannelsAvailable = 0;
    }

    private final MustLock state = new MustLock();

    public int getNumChannelsAvailable() {
        synchronized (state) {
            return state.numChannelsAvailable;
        }
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        switch (action) {
            case HCS_INTENT_ACTION_CHANNEL_PROVIDER_STATE_CHANGED:
                // Missing extras default to false and zero, so a broadcast without them reads as
                // no new channels and none available.
                final boolean newChannelsAvailable = intent.getBooleanExtra(
                        HCS_INTENT_EXTRA_NEW_CHANNELS_AVAILABLE, false);
                final int numChannelsAvailable = intent.getIntExtra(HCS_INTENT_EXTRA_NUM_CHANNELS_AVAILABLE, 0);
                // The count is stored before the hooks run, so a hook that calls
                // getNumChannelsAvailable sees the new value.
                synchronized (state) {
                    state.numChannelsAvailable = numChannelsAvailable;
                }

                onStateChange(newChannelsAvailable, numChannelsAvailable);

                if (newChannelsAvailable) {
                    onNewChannelsAvailable(numChannelsAvailable);
                }
                break;
        }
    }

    protected void onStateChange(boolean newChannelsAvailable, int numChannelsAvailable) {

    }

    protected void onNewChannelsAvailable(int numChannelsAvailable) {

    }

    @Override
    protected void populateFilter(IntentFilter intentFilter) {
        intentFilter.addAction(HCS_INTENT_ACTION_CHANNEL_PROVIDER_STATE_CHANGED);
    }

    /**
     * Sets only the count extra, so receivers read newChannelsAvailable as false. For a count of
     * 3, onStateChange(false, 3) runs and onNewChannelsAvailable does not.
     */
    static void notifyChannelCount(Context context, int count) {
        Intent intent = new Intent(HCS_INTENT_ACTION_CHANNEL_PROVIDER_STATE_CHANGED);
        intent.putExtra(HCS_INTENT_EXTRA_NUM_CHANNELS_AVAILABLE, count);
        GlobalIntentListener.sendGlobalBroadcast(context, intent);
    }

}
