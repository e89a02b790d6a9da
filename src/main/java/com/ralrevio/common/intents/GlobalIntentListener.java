/*
 * start asks the subclass for its actions, keeps the context and registers one shared receiver;
 * every broadcast with a non-null action then goes to the subclass's onReceive until stop
 * unregisters through the same context. stop must follow a start, since it relies on the stored
 * context.
 */
package com.ralrevio.common.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives system-wide broadcasts for the actions a subclass puts in the filter, between start
 * and stop.
 */
public abstract class GlobalIntentListener {

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts without an action are ignored, so subclasses can rely on a non-null
			// action.
			if (action != null) {
				GlobalIntentListener.this.onReceive(action, intent);
			}
		}
	};

	private Context mContext;

	public void start(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		populateFilter(intentFilter);
		// Stored so stop can unregister from the same context the receiver was registered with.
		mContext = context;
		// The broadcasts may come from other apps (e.g. the ANT radio service), so the receiver
		// is exported.
		if (Build.VERSION.SDK_INT >= 33) {
			// The export flag constant exists from API 33; earlier releases take the two-argument
			// call.
			context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(mReceiver, intentFilter);
		}
	}

	public void stop() {
		mContext.unregisterReceiver(mReceiver);
		mContext = null;
	}

	protected abstract void onReceive(String action, Intent intent);

	protected abstract void populateFilter(IntentFilter intentFilter);

	public static void sendGlobalBroadcast(Context context, Intent intent) {
		context.sendBroadcast(intent);
	}

}
