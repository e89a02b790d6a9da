package com.ralrevio.common.threading;

import android.os.Looper;

public class RunPoller extends Poller {

	private final Runnable runnable;
	
	/**
	 * 
	 * @param looper The thread for polling to run on.
	 * @param lifecycle A debug tag.
	 */
	public RunPoller(int pollTimeMs, Looper looper, String lifecycle, Runnable runnable) {
		super(pollTimeMs, looper, lifecycle);
		this.runnable = runnable;
	}
	
	/**
	 * This method cannot be called on a thread that doesn't have looper prepared.
	 * 
	 * @param lifecycle A debug tag.
	 */
	public RunPoller(int pollTimeMs, String lifecycle, Runnable runnable) {
		super(pollTimeMs, lifecycle);
		this.runnable = runnable;
	}
	
	/**
	 * The wrapped runnable runs on the poller's Looper thread with no lock held.
	 */
	@Override
	protected final void onPoll() {
		runnable.run();
	}
	
	/**
	 * This can be created from any thread, because it binds to the main Looper.
	 */
	public static RunPoller main(int pollTimeMs, String lifecycle, Runnable runnable) {
		return new RunPoller(pollTimeMs, Looper.getMainLooper(), lifecycle, runnable);
	}
}
