/*
 * Wraps android.os.Handler so that each instance logs its creation and every dispatched message
 * under a caller-supplied lifecycle prefix. Constructors without a Looper bind to the calling
 * thread's Looper, as the base class does.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.os.Message;

import com.ralrevio.common.log.Logger;

public class Handler extends android.os.Handler {
	
	/**
	 * Per instance, not static, because each handler sets its own log prefix.
	 */
	private final Logger L = new Logger("Handler");
	
	public Handler(Callback callback, String lifecycle) {
		super(callback);
		L.setPrefix(lifecycle);
		L.v(this);
	}

	public Handler(Looper looper, Callback callback, String lifecycle) {
		super(looper, callback);
		L.setPrefix(lifecycle);
		L.v(this);
	}

	public Handler(Looper looper, String lifecycle) {
		super(looper);
		L.setPrefix(lifecycle);
		L.v(this);
	}

	public Handler(String lifecycle) {
		L.setPrefix(lifecycle);
		L.v(this);
	}

	@Override
	public void dispatchMessage(Message msg) {
		L.v("dispatchMessage");
		super.dispatchMessage(msg);
	}
	
	/**
	 * Bound to the main Looper, so it can be created from any thread.
	 */
	public static Handler main(String lifecycle) {
		return new Handler(Looper.getMainLooper(), lifecycle);
	}
}
