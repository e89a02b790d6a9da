/*
 * Wraps android.util.Log so that every message goes out under the single tag LOGTAG, and each
 * level (verbose, debug, info, warn, error) is printed only while its static boolean flag is true.
 * With the defaults, only debug and error output reaches the platform log. Callers can change the
 * public flags or the tag at runtime, and the change applies to every later call.
 */
package com.qualario.jetblackpro.utils;

public class Log {
    /**
     * The flags are public and not final, so each call checks them at runtime rather than having
     * the code removed at build time; the caller still builds the message string even when its
     * level is off.
     */
    public static boolean LOGV = false;
    public static boolean LOGD = true;
    public static boolean LOGI = false;
    public static boolean LOGW = false;
    public static boolean LOGE = true;

    public static String LOGTAG = "QualaRio";

    //VERBOSE
    public static void v(String msg) {
        if (LOGV) {
            android.util.Log.v(LOGTAG, msg);
        }
    }
    public static void v(String msg, Throwable tr) {
        if (LOGV) {
            android.util.Log.v(LOGTAG, msg, tr);
        }
    }
    //DEBUG
    public static void d(String msg) {
        if (LOGD) {
            android.util.Log.d(LOGTAG, msg);
        }
    }
    public static void d(String msg, Throwable tr) {
        if (LOGD) {
            android.util.Log.d(LOGTAG, msg, tr);
        }
    }
    //ERROR
    public static void e(String msg) {
        if (LOGE) {
            android.util.Log.e(LOGTAG, msg);
        }
    }
    public static void e(String msg, Throwable tr) {
        if (LOGE) {
            android.util.Log.e(LOGTAG, msg, tr);
        }
    }
    //INFO
    public static void i(String msg) {
        if (LOGI) {
            android.util.Log.i(LOGTAG, msg);
        }
    }
    public static void i(String msg, Throwable tr) {
        if (LOGI) {
            android.util.Log.i(LOGTAG, msg, tr);
        }
    }
    //WARN
    public static void w(String msg) {
        if (LOGW) {
            android.util.Log.w(LOGTAG, msg);
        }
    }
    public static void w(String msg, Throwable throwable) {
        if (LOGW) {
            android.util.Log.w(LOGTAG, msg, throwable);
        }
    }
}
