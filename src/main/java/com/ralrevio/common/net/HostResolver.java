package com.ralrevio.common.net;

import android.os.AsyncTask;
import android.os.Looper;

import com.ralrevio.common.log.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver {
    private static final Logger L = new Logger("HostResolver");

    /**
     * This function does a blocking DNS resolution on a DNS server you want to connect with.
     * Up to 5 attempts are made, sleeping one second after each failed attempt.
     */
    public static void resolveHost(String host) {
        // The pre-increment runs i from 1 to 5, giving five attempts. Nothing is thrown after the
        // last failure, so the caller cannot tell success from failure.
        int i = 0;
        while (++i < 6) {
            try {
                InetAddress address = InetAddress.getByName(host);
                if (i == 1) {
                    L.v("create", host, "resolved to", address, "on first attempt");
                } else {
                    L.w("create", host, "resolved to", address, "on attempt", i);
                }
                return; // success
            } catch (UnknownHostException e) {
                L.w("create UnknownHostException", host, "resolution failed on attempt", i);

                try {
                    // Sleeps even after the fifth failure, so a host that never resolves blocks
                    // for about 5 seconds. An interrupt only skips the current wait.
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when a host DNS resolution is complete.
     */
    public interface ResolveListener {

        /**
         * Called when the host DNS resolution is complete.
         */
        void onComplete();
    }

    /**
     * This function does a blocking DNS resolution on a DNS server you want to connect with if it is called
     * from any thread that is not the UI thread.
     * Otherwise, it spins up and executes an AsyncTask which calls the blocking function and executes
     * a callback on the UI thread when the DNS resolution is complete.
     */
    public static void resolveHostSafe(final String host, final ResolveListener listener) {

        // Blocking DNS on the main thread is avoided by running it on the AsyncTask pool.
        // onPostExecute then calls the listener back on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current thread is Main thread.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    HostResolver.resolveHost(host);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    listener.onComplete();
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // On any other thread the lookup blocks here and the listener runs on this same
            // thread.
            resolveHost(host);
            listener.onComplete();
        }
    }
}
