/*
 * Every toast is posted to the main looper, so callers on worker threads never touch Toast
 * directly. The two static fields are read and written only inside those posted runnables, which
 * keeps them on the main thread.
 */
package com.qualario.jetblackpro.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.qualario.jetblackpro.AppApplication;

/**
 * Short toasts from any thread; they are shown on the main thread.
 */
public class ToastUtil {

    /**
     * Interval, in milliseconds, at which showWithLimitTime shows its toast again.
     */
    private static final long REPEAT_INTERVAL = 1000;

    private static String limitedMessage;
    private static long limitedUntil;

    public static void show(String message) {
        show(AppApplication.get(), message);
    }

    public static void show(int resId) {
        show(AppApplication.get(), resId);
    }

    public static void show(Context context, int resId) {
        // The string is resolved on the caller's thread, before the toast is posted.
        show(context, context.getString(resId));
    }

    private static void show(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps the message on screen for limitTime ms. The same message asked for again while it is
     * still up is not shown twice.
     */
    public static void showWithLimitTime(final String message, final long limitTime) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.elapsedRealtime();
                // Example: "Saved" with limitTime 3000 shown at 10000 ms sets limitedUntil to
                // 13000. The same text requested at 11500 is dropped, while at 13500 it shows
                // again. A different message replaces the tracked one.
                if (message.equals(limitedMessage) && now < limitedUntil) {
                    return;
                }
                limitedMessage = message;
                limitedUntil = now + limitTime;
                final Toast toast = Toast.makeText(AppApplication.get(), message, Toast.LENGTH_SHORT);
                // A short toast fades before the window ends, so the timer shows it again every
                // second and cancels it when it finishes at limitTime.
                new CountDownTimer(limitTime, REPEAT_INTERVAL) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }

                    @Override
                    public void onFinish() {
                        toast.cancel();
                    }
                }.start();
            }
        });
    }
}
