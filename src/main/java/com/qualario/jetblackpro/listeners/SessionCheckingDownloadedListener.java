package com.qualario.jetblackpro.listeners;

/**
 * Check downloaded session callback
 */
public interface SessionCheckingDownloadedListener {
    /**
     * True when the session is already stored on the device.
     */
    void onChecked(boolean hasDownloaded);
}
