/*
 * Repeatedly calls the subclass's onPoll on a Handler's thread, at a fixed interval, using a
 * single self-rescheduling runnable. start() sets the running flag, resets the count and queues
 * the first poll; each run reschedules the next poll before calling onPoll, and stop() clears the
 * flag and removes the queued runnable. The interval, count and running flag live in one lock
 * object shared by the runnable and the public methods, and every public method also synchronizes
 * on the Poller.
 */
package com.ralrevio.common.threading;

import android.os.Looper;

/**
 * Executes a method periodically on the specified thread. 
 * 
 * Intended for abstracting out common polling mechanisms used in Android. 
 * This Poller doesn't send Messages to the handler but is all based on runnables.
 *
 */
public abstract class Poller {
	
	private final MustLock ML = new MustLock();
	
	private final Handler mPollHandler;
	
	private final Runnable mPollRunnable = new Runnable() {
		// The next poll is queued before onPoll runs, so the interval counts from the start of one
		// poll to the next and a slow onPoll does not stretch it. onPoll is called outside the ML
		// lock, and a run already dequeued when stop() clears the flag does nothing.
		public synchronized void run() {
			boolean pollNow = false;
			synchronized (ML) {
				pollNow = ML.running;
				if (pollNow) {
	    			ML.pollCount++;
	    			schedulePoll();
				}
			}
			if (pollNow) {
				onPoll();
			}
		}
	};
	
	@Deprecated
	public Poller(int pollTimeMs) {
		ML.pollTimeMs = pollTimeMs;
		mPollHandler = new Handler("Poller");
	}
	
	public Poller(int pollTimeMs, String lifecycle) {
		ML.pollTimeMs = pollTimeMs;
		mPollHandler = new Handler(lifecycle);
	}
	
	public Poller(int pollTimeMs, Looper looper, String lifecycle) {
		ML.pollTimeMs = pollTimeMs;
		mPollHandler = new Handler(looper, lifecycle);
	}
	
	protected abstract void onPoll();
	
	public synchronized long getPollCount() {
		synchronized (ML) {
			return ML.pollCount;
		}
	}
	
	public synchronized long getPollCountMs() {
		synchronized (ML) {
			// Estimated elapsed polling time; 5 polls at 200 ms give 1000 ms. The count resets on
			// every start, so a changed interval is applied to a fresh count.
			return ML.pollCount*ML.pollTimeMs;
		}
	}
	
	public synchronized long getPollCountSec() {
		// Integer division drops the remainder, so 1999 ms reports 1.
		return this.getPollCountMs() / 1000;
	}
	
	public synchronized boolean isPolling() {
		synchronized (ML) {
			return ML.running;
		}
	}
	
	public synchronized void resetPollCount() {
		synchronized (ML) {
			ML.pollCount = 0;
		}
	}
	
	public synchronized void restart() {
		restart(false);
	}
	
	public synchronized void restart(boolean pollNow) {
		synchronized (ML) {
			// stop() then start() also resets the poll count, and restart leaves the poller
			// running even if it was stopped before.
			stop();
			start(pollNow);
		}
	}
	
	public synchronized void setPollTimeMs(int pollTimeMs) {
		synchronized (ML) {
			ML.pollTimeMs = pollTimeMs;
			// Applying the new interval goes through restart(), so this call also starts a stopped
			// poller and resets the count.
			restart();
		}
	} 

	public synchronized boolean start() {
	    return start(false);
	}
	
	public synchronized boolean start(boolean pollNow) {
		synchronized (ML) {
    	    // A second start returns false and changes neither the count nor the schedule.
    	    if (ML.running) {
    	        return false;
    	    }
    	    
    	    ML.running = true;
    	    ML.pollCount = 0;
    	    if (pollNow) {
    	    	// With pollNow the first onPoll runs as soon as the handler's thread gets to it;
    	    	// otherwise it waits one full interval.
    	    	mPollHandler.post(mPollRunnable);
    	    } else {
    	    	schedulePoll();
    	    }
    	    return true;
		}
	}
	
	public synchronized boolean stop() {
		synchronized (ML) {
			// The return value tells callers whether the poller was running before this call.
			boolean wasRunning = ML.running;
			ML.running = false;
			mPollHandler.removeCallbacks(mPollRunnable);
			return wasRunning;
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// Remaining methods are private and require synchronization ML
	//---------------------------------------------------------------------------------------------
	
	private void schedulePoll() {
		synchronized (ML) {
    	    // Removing first keeps at most one poll queued, even if start and a running poll both
    	    // schedule.
    	    mPollHandler.removeCallbacks(mPollRunnable);
    	    mPollHandler.postDelayed(mPollRunnable, ML.pollTimeMs);
		}
	}
	
	private static class MustLock {
		        int pollTimeMs;
		        long pollCount = 0;
		        boolean running = false;
	}

}
