// Stand-in for the Bugfender remote-logging SDK: messages go to the device log; there is no remote end to set up.
package com.bugfender.sdk;

import android.content.Context;
import android.util.Log;

public final class Bugfender {

    /**
     * Does nothing here, where the real SDK starts sending logs to its service for appKey; d, w
     * and e always log locally, whatever printToLogcat says.
     */
    public static void init(Context context, String appKey, boolean printToLogcat) {
    }

    public static void d(String tag, String text) {
        Log.d(tag, text);
    }

    public static void w(String tag, String text) {
        Log.w(tag, text);
    }

    public static void e(String tag, String text) {
        Log.e(tag, text);
    }
}
