/*
 * Wraps the connectivity service to answer whether a network is currently connected.
 */
package com.qualario.jetblackpro.utils.hardware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the given context's connectivity service sees it.
 */
public class NetworkUtil {

    private final ConnectivityManager connectivityManager;

    private NetworkUtil(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkUtil getInstance(Context context) {
        // Creates a new wrapper on each call; nothing is cached between calls.
        return new NetworkUtil(context);
    }

    /**
     * True when a network is connected.
     */
    public boolean isConnect() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // When there is no active network the call returns null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
