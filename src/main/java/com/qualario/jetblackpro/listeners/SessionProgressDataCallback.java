package com.qualario.jetblackpro.listeners;

/**
 * Callback of data from session in progressing
 */
public interface SessionProgressDataCallback {
    /**
     * True when the session is being resumed rather than started fresh.
     */
    void processDataFromSession(boolean isResume);
}
