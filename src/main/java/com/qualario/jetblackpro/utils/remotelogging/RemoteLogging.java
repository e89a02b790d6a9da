/*
 * Forwards debug, warning and error messages to the Bugfender SDK when enabled. The t variants
 * pass through a shared 5-second throttle first.
 */
package com.qualario.jetblackpro.utils.remotelogging;

import android.app.Application;

import com.bugfender.sdk.Bugfender;

public class RemoteLogging {
    private static final int DEBUG = 0;
    private static final int WARNING = 1;
    private static final int ERROR = 2;
    private static final int TIMER_INTERVAL = 5000; //5s

    private static boolean isEnable = false;
    private static long lastTime = 0;

    public static void init(Application application){
        // The flag is set to false just before it is tested, so as written Bugfender is not
        // initialised and log drops every message.
        isEnable = false;

        if (isEnable) {
            Bugfender.init(application, "YOUR_BUGFENDER_APP_KEY", true);
        }
    }

    public static void d(String tag, String text) {
        log(DEBUG, tag, text);
    }

    public static void dt(String tag, String text) {
        logTimer(DEBUG, tag, text);
    }

    public static void w(String tag, String text) {
        log(WARNING, tag, text);
    }

    public static void wt(String tag, String text) {
        logTimer(WARNING, tag, text);
    }

    public static void e(String tag, String text) {
        log(ERROR, tag, text);
    }

    public static void et(String tag, String text) {
        logTimer(ERROR, tag, text);
    }

    private static void logTimer(int level, String tag, String text) {
        long currentTime = System.currentTimeMillis();

        // One timestamp covers all levels and tags: after a log at 10000 ms, a call at 13000 is
        // dropped and one at 15000 passes. lastTime updates even while logging is disabled.
        if (lastTime == 0 || (currentTime - lastTime) >= TIMER_INTERVAL) {
            lastTime = currentTime;
            log(level, tag, text);
        }
    }

    private static void log(int level, String tag, String text) {
        if (!isEnable) return;

        switch (level) {
            case DEBUG:
                Bugfender.d(tag, text);
                break;
            case WARNING:
                Bugfender.w(tag, text);
                break;
            case ERROR:
                Bugfender.e(tag, text);
                break;
        }
    }


}
