/*
 * Runs posted work on its own named HandlerThread that can be started and stopped repeatedly. The
 * thread and its handler live together in one lock object, so post calls and start/stop never see
 * one without the other. Posting before start() or after stop() logs an error and returns false
 * instead of running the work.
 */
package com.ralrevio.common.threading;

import android.os.HandlerThread;

import com.ralrevio.common.log.Logger;

/**
 * Posts runnables onto a dedicated, named HandlerThread.
 */
public class HandlerThreadPoster {
	
	private static final Logger L = new Logger("HandlerThreadPoster");
	
	private final String mName;
	
	/**
	 * Both fields are read and written only while holding this object's monitor.
	 */
	private final MustLock ML = new MustLock();
	
	public HandlerThreadPoster(String name) {
		mName = name;
	}
	
	public boolean post(Runnable r) {
		synchronized (ML) {
			if (ML.handler != null) {
				return ML.handler.post(r);
			} else {
    			L.e("post no handler");
    			return false;
			}
		}
	}

	public boolean postDelayed(Runnable r, long delayMillis) {
		synchronized (ML) {
			if (ML.handler != null) {
				return ML.handler.postDelayed(r, delayMillis);
			} else {
    			L.e("post no handler");
    			return false;
			}
		}
	}
	
	public HandlerThreadPoster start() {
		synchronized (ML) {
			if (ML.handlerThread == null) {
    			ML.handlerThread = new HandlerThread(mName);
    	        ML.handlerThread.start();
    	        // getLooper() blocks until the new thread has prepared its Looper, so the handler
    	        // is valid as soon as start() returns.
    	        ML.handler = new android.os.Handler(ML.handlerThread.getLooper());
			} else {
				L.w("start already started");
			}
			return this;
		}
	}
	
	public void stop() {
		synchronized (ML) {
			if (ML.handlerThread != null) {
        		// quit() drops messages still queued, so delayed runnables posted earlier never
        		// run. A later start() creates a fresh thread.
        		ML.handlerThread.quit();
        		ML.handlerThread = null;
        		ML.handler = null;
			} else {
				L.w("stop already stopped");
			}
		}
	}

	private static class MustLock {
		HandlerThread handlerThread;
		android.os.Handler handler;
	}
}
