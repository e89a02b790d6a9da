package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.PowerManager;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.threading.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncDownload safely opens an HTTP connection, reads response data into the specified {@link OutputStream}
 * and notifies you of success or failure via an {@link Observer} interface.
 * 
 * <b>NOTE:</b> You must call {@link #begin()} before data starts to flow and use the provided
 * {@link Observer} interface to receive progress updates, success or failure.
 */
public class AsyncDownload {
    
    public static enum AsyncDownloadError {
        CONNECTION_ERROR,
        SERVER_ERROR,
        CANCELLED,
        CONNECTION_TIMEOUT
    }
    
    public static enum AsyncStartDownloadResult {
        DOWNLOAD_IN_PROGRESS,
        FILE_ERROR,
        INVALID_URL_ERROR,
        SUCCESS;
        
        public boolean success() {
            return this == SUCCESS;
        }
    }
    
    private static class Cancelled extends Exception {
        private static final long serialVersionUID = 1L;
    }
    
    public interface Observer {
        
        /**
         * Notifies you that a file download has completed successfully.<br>
         * 
         * Invoked from the UI thread.
         * 
         * @param download - the download which completed.
         */
        public void onDownloadComplete(AsyncDownload download);

        /**
         * Notifies you that a file download has failed.<br>
         * 
         * Invoked from the UI thread.
         * 
         * @param download - the download which failed.
         * @param error    - error describing the reason for the failure.
         */
        public void onDownloadFailed(AsyncDownload download, AsyncDownloadError error);

        /**
         * Notifies you that a file download has progressed.<br>
         * 
         * Invoked from the UI thread.
         * 
         * @param download - the download in progress.
         * @param percent  - the progress of the download (values between 0-100).
         */
        public void onDownloadProgressChanged(AsyncDownload download, int percent);

    }
    
    /**
     * @param url                  - must not be null
     * @param outputStream         - must not be null
     * @param context              - must not be null
     * @param connectionTimeoutMs  - connect and read timeout, 0 means no timeout
     * @param observer             - must not be null
     */
    public AsyncDownload(String url, OutputStream outputStream, Context context, int connectionTimeoutMs, Observer observer) {
        L = new Logger("AsyncDownload").setPrefix(url);
        
        mUrl = url;
        mOutputStream = outputStream;
        mObserver = observer;
        mConnectionTimeoutMs = connectionTimeoutMs;
        // Partial wake lock keeps the CPU running while the download thread works with the screen
        // off; it is acquired in begin and released in onPostExecute.
        mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
    }
    
    /**
     * @param url                 - must not be null
     * @param outputStream        - must not be null
     * @param context             - must not be null
     * @param observer            - must not be null
     */
    public AsyncDownload(String url, OutputStream outputStream, Context context, Observer observer) {
        this(url, outputStream, context, 0, observer);
    }
    
    private final Logger L;
    private final String mUrl;
    private final OutputStream mOutputStream;
    private final Observer mObserver;
    private final int mConnectionTimeoutMs;
    private final PowerManager.WakeLock mWakeLock;

    private final class MustLock {
        DownloadThread downloadThread;
    }
    private final MustLock ML = new MustLock();

    private class DownloadThread extends Thread {
        
        final URL url;
        final Handler handler;
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        
        DownloadThread(URL url, Handler handler) {
            this.url = url;
            this.handler = handler;
        }
        
        // NOTE: Invoked on seperate download thread, keep to minimum.
        @Override
        public void run() {
            L.d("run");

            AsyncDownloadError err = null;
            HttpURLConnection connection = null;
            InputStream is = null;

            try {
                connection = HttpURLConnectionFactory.create(url); // throws IOException
                connection.setConnectTimeout(mConnectionTimeoutMs);
                connection.setReadTimeout(mConnectionTimeoutMs);
                
                connection.connect(); // throws IOException
                // Cancellation is checked after each blocking step, because interrupt() alone does
                // not unblock connect or getResponseCode.
                if (cancelled.get()) throw new Cancelled();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                int responseCode = connection.getResponseCode(); // throws IOException
                if (cancelled.get()) throw new Cancelled();
                // Any non-200 status, redirects and 206 included, fails with SERVER_ERROR and no
                // body is read.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String responseMessage = connection.getResponseMessage(); // throws IOException
                    L.e("run invalid response code", responseCode, responseMessage, url);
                    err = AsyncDownloadError.SERVER_ERROR;
                } else {
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    publishProgress(0);
                    // -1 when the server sends no length; progress is then reported only as the
                    // initial 0 and never reaches 100.
                    final int fileLength = connection.getContentLength();

                    is = connection.getInputStream();

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;

                    int lastPercent = -1;
                    while ((count = is.read(data)) != -1) {
                        // Allow thread to be interrupted if we need to exit
                        if (interrupted() || cancelled.get()) {
                            throw new Cancelled();
                        }
                        
                        total += count;
                        if (fileLength > 0) {
                            // only if total length is known
                            int percent = (int) (total * 100 / fileLength);
                            // Publishes only when the whole percent rises, so a large file posts
                            // at most about 101 updates instead of one per 4096-byte read.
                            if (percent > lastPercent) {
                                // publish only when the percentage increases
                                publishProgress(percent);
                                lastPercent = percent;
                            }
                        }
                        
                        mOutputStream.write(data, 0, count); // throws IOException
                    }
                    if (cancelled.get()) throw new Cancelled();

                    L.d("run download complete");
                }
                
            } catch (SocketTimeoutException e) {
                L.e("run SocketTimeoutException", e);
                err = AsyncDownloadError.CONNECTION_TIMEOUT;
                
            } catch (InterruptedIOException e) {
                L.w("run download cancelled");
                err = AsyncDownloadError.CANCELLED;

            } catch (IOException e) {
                L.e("run IOException", e);
                err = AsyncDownloadError.CONNECTION_ERROR;

            } catch (Cancelled e) {
                L.w("run download cancelled");
                err = AsyncDownloadError.CANCELLED;

            } finally {
                L.d("run closing");

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        L.e("run close input error", e.getMessage());
                        e.printStackTrace();
                    }
                }

                // The output stream is closed in every outcome, including failure and cancel, so
                // an instance cannot be reused for a second download.
                try {
                    if (mOutputStream != null)
                        mOutputStream.close();
                } catch (IOException e) {
                    L.e("run close output error", e.getMessage());
                    e.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
            }
            
            // Use the handler to post onto the UI thread.
            final AsyncDownloadError finalErr = err;
            // Failure or success is posted only after cleanup, so the observer always sees a
            // closed stream and, for files, a complete file.
            handler.post(new Runnable() {
                @Override public void run() { onPostExecute(finalErr); }
            });
        }

        /**
         * Set the progress of the download. Values range from 0 (0%) to 100 (100%)
         */
        private void publishProgress(int progress) {
            final int finalProgress = progress;
            handler.post(new Runnable() {
                @Override public void run() { mObserver.onDownloadProgressChanged(AsyncDownload.this, finalProgress); }
            });
        }
        
        /**
         * Invoked on UI thread.
         */
        private void onPostExecute(AsyncDownloadError err) {
            L.d("onPostExecute");
            
            // The isHeld check guards against release throwing when the lock was never acquired.
            if (mWakeLock.isHeld())
                mWakeLock.release();
            
            if (err != null) {
                mObserver.onDownloadFailed(AsyncDownload.this, err);
            } else {
                mObserver.onDownloadComplete(AsyncDownload.this);
            }
        }
        
        public void cancel() {
            cancelled.set(true);
            interrupt();
        }
        
    }
    
    /**
     * @return AsyncStartDownloadResult
     */
    public AsyncStartDownloadResult begin() {
        URL url = null;
        
        try {
            url = new URL(mUrl); // throws MalformedURLException
        } catch (MalformedURLException e) {
            L.e("begin", e.getMessage());
            e.printStackTrace();
            return AsyncStartDownloadResult.INVALID_URL_ERROR;
        }
        
        synchronized (ML) {
            // The thread field is never cleared, so begin succeeds once per instance; later calls,
            // even after completion or cancel, return DOWNLOAD_IN_PROGRESS.
            if (ML.downloadThread == null) {
                L.d("begin starting download", mUrl);
                ML.downloadThread = new DownloadThread(url, Handler.main("AsyncDownload"));
                
                ML.downloadThread.start();
                // Acquired after start(); a very fast failure reaches onPostExecute only through
                // the main handler, which runs after this method returns when begin is called on
                // the main thread.
                mWakeLock.acquire();
                return AsyncStartDownloadResult.SUCCESS;
                
            } else {
                L.e("begin already started");
                return AsyncStartDownloadResult.DOWNLOAD_IN_PROGRESS;
            }
        }
    }
    
    /**
     * Cancel still ends in onDownloadFailed with CANCELLED, or with another error if the cancel
     * comes during a blocking call.
     */
    public void cancel() {
        synchronized (ML) {
            if (ML.downloadThread != null) {
                L.d("cancel");
                ML.downloadThread.cancel();
                
            } else {
                L.e("cancel aready cancelled");
            }
        }
    }
    
    public OutputStream getOutputStream() {
        return mOutputStream;
    }
    
    public String getUrl() {
        return mUrl;
    }
    
}
