package com.ralrevio.connector.util.threading;

import android.os.Looper;

/**
 * Deprecated - Please import com.ralrevio.common.threading.RunPoller instead.
 * 
 */
@Deprecated
public class RunPoller extends com.ralrevio.common.threading.RunPoller {

    /**
     * @see com.ralrevio.common.threading.RunPoller#RunPoller(int, Looper, String, Runnable)
     */
    @Deprecated
    public RunPoller(int intervalMs, Looper looper, String description, Runnable runnable) {
        // Kept so older imports still compile. Every constructor passes its arguments straight to
        // the common RunPoller, with the runnable as the polled work.
        super(intervalMs, looper, description, runnable);
    }

    /**
     * @see com.ralrevio.common.threading.RunPoller#RunPoller(int, String, Runnable)
     */
    @Deprecated
    public RunPoller(int intervalMs, String description, Runnable runnable) {
        super(intervalMs, description, runnable);
    }

    /**
     * Creates a poller that runs on the main looper.
     */
    @Deprecated
    public static RunPoller main(int intervalMs, String description, Runnable runnable) {
        // Uses Looper.getMainLooper(), so the runnable runs on the UI thread.
        return new RunPoller(intervalMs, Looper.getMainLooper(), description, runnable);
    }
}
