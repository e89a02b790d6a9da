/*
 * Deprecated abstract subclass that keeps the old package name for the common threading Poller;
 * each constructor passes its interval in milliseconds and its optional looper and name unchanged
 * to the superclass, and subclasses still supply whatever that superclass leaves abstract.
 */
package com.ralrevio.connector.util.threading;

import android.os.Looper;

/**
 * Deprecated - Please import com.ralrevio.common.threading.Poller instead.
 * 
 */
@Deprecated
public abstract class Poller extends com.ralrevio.common.threading.Poller {

    /**
     * @see com.ralrevio.common.threading.Poller#Poller(int)
     */
    @Deprecated
    public Poller(int intervalMs) {
        super(intervalMs);
    }

    /**
     * @see com.ralrevio.common.threading.Poller#Poller(int, Looper, String)
     * 
     */
    @Deprecated
    public Poller(int intervalMs, Looper looper, String name) {
        super(intervalMs, looper, name);
    }

    /**
     * @see com.ralrevio.common.threading.Poller#Poller(int, String)
     */
    @Deprecated
    public Poller(int intervalMs, String name) {
        super(intervalMs, name);
    }
}
