/*
 * Runs inside the OkHttp chain for each request. It posts a local START broadcast before
 * forwarding the request and a STOP broadcast after it, both carrying the same URL, method and
 * path segments, so receivers can match the pair.
 */
package com.qualario.jetblackpro.rest.interceptors;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Broadcasts locally the start and the end (also a failed one) of every request, so screens can
 * show a loading dialog per request URL.
 */
public class RequestStateInterceptor implements Interceptor {
    public static final String ACTION_REQUEST_START = "com.qualario.jetblackpro.rest.ACTION_REQUEST_START";
    public static final String ACTION_REQUEST_STOP = "com.qualario.jetblackpro.rest.ACTION_REQUEST_STOP";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_HTTP_VERB = "http_verb";
    /**
     * All path segments of the URL, the API root first.
     */
    public static final String EXTRA_PATH_SEGMENTS = "path_segments";

    /**
     * Used only to reach the LocalBroadcastManager for this context on every broadcast.
     */
    private final Context mContext;

    public RequestStateInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        sendState(ACTION_REQUEST_START, request);
        try {
            return chain.proceed(request);
        } finally {
            sendState(ACTION_REQUEST_STOP, request);
        }
    }

    private void sendState(String action, Request request) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_URL, request.url().toString());
        intent.putExtra(EXTRA_HTTP_VERB, request.method());
        intent.putStringArrayListExtra(EXTRA_PATH_SEGMENTS, new ArrayList<>(request.url().pathSegments()));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
