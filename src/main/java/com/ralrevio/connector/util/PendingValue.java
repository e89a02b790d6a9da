package com.ralrevio.connector.util;

/**
 * Utility class to handle a pending value
 *
 * @param <T> the value type
 */
public class PendingValue<T> {

    private T confirmed;
    private T pending;

    /**
     * Value confirmed.
     */
    public synchronized void confirm() {
        // The pending slot is consumed, so a second confirm() with nothing pending sets confirmed
        // to null.
        confirmed = pending;
        pending = null;
    }

    /**
     * Value confirmed.
     *
     * @param confirmed the confirmed value
     */
    public synchronized void confirm(T confirmed) {
        this.confirmed = confirmed;
        this.pending = null;
    }

    /**
     * The confirmed value or null.
     *
     * @return The confirmed value or null.
     */
    public synchronized T getConfirmed() {
        return confirmed;
    }

    /**
     * A null passed to confirm(T) counts as not confirmed.
     */
    public synchronized boolean isConfirmed() {
        return confirmed != null;
    }

    /**
     * Value is pending.
     *
     * @param pending the pending value
     */
    public synchronized void pending(T pending) {
        // Replaces any earlier pending value; the confirmed value is left unchanged until
        // confirm() is called.
        this.pending = pending;
    }

}
