package com.ralrevio.connector.util.net;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncStartDownloadResult;

import java.io.ByteArrayOutputStream;

/**
 * AsyncStringDownload safely opens an HTTP connection, reads response data into a string and notifies you of success or failure via 
 * an {@link Observer} interface.
 * 
 * <b>NOTE:</b> You must call {@link #begin()} before data starts to flow and use the provided
 * {@link Observer} interface to receive progress updates, success or failure.
 */
public class AsyncStringDownload {
    
    public interface Observer {
        
        /**
         * Notifies you that an HTTP connection was made successfully and a string was created.<br>
         * 
         * Invoked from the UI thread.
         * 
         * @param download - the download which completed.
         * @param string   - the string read from the HTTP response, guaranteed to be not null.
         */
        public void onDownloadComplete(AsyncStringDownload download, String string);

        /**
         * Notifies you that a file download has failed.<br>
         * 
         * Invoked from the UI thread.
         * 
         * @param download - the download which failed.
         * @param error    - error describing the reason for the failure.
         */
        public void onDownloadFailed(AsyncStringDownload download, AsyncDownloadError error);

        /**
         * Notifies you that a file download has progressed.<br>
         * 
         * Invoked from the UI thread.
         * 
         * @param download - the download in progress.
         * @param percent  - the progress of the download (values between 0-100).
         */
        public void onDownloadProgressChanged(AsyncStringDownload download, int percent);

    }
    
    /**
     * @param url       - must not be null
     * @param context   - must not be null
     * @param observer  - must not be null
     */
    public AsyncStringDownload(String url, Context context, Observer observer) {
        L = new Logger("AsyncStringDownload").setPrefix(url);
        mObserver = observer;
        
        // The byte buffer is created once and closed after the first run, so this instance
        // downloads only once; a second begin returns DOWNLOAD_IN_PROGRESS.
        mDownload = new AsyncDownload(url, new ByteArrayOutputStream(), context, mDownloadObserver);
    }
    
    private final Logger L;
    private final Observer mObserver;
    private final AsyncDownload mDownload;
    
    private final AsyncDownload.Observer mDownloadObserver = new AsyncDownload.Observer() {
        
        @Override 
        public void onDownloadComplete(AsyncDownload download) {
            L.d("<< onDownloadComplete");
            // The cast holds because the constructor always passes a ByteArrayOutputStream.
            ByteArrayOutputStream byteAOS = (ByteArrayOutputStream)download.getOutputStream();
            // Bytes are decoded with the platform default charset, not a charset the server
            // declares; the result is empty, not null, for an empty body.
            String text = new String(byteAOS.toByteArray());
            mObserver.onDownloadComplete(AsyncStringDownload.this, text);
        }
        
        @Override 
        public void onDownloadFailed(AsyncDownload download, AsyncDownloadError error) {
            L.e("<< onDownloadFailed", error);
            mObserver.onDownloadFailed(AsyncStringDownload.this, error);
        }
        
        @Override 
        public void onDownloadProgressChanged(AsyncDownload download, int percent) {
            L.d("<< onDownloadProgressChanged", percent);
            mObserver.onDownloadProgressChanged(AsyncStringDownload.this, percent);
        }
    };

    /**
     * @return AsyncStartDownloadResult
     */
    public AsyncStartDownloadResult begin() {
        L.d("begin");
        return mDownload.begin();
    }
    
    public void cancel() {
        L.d("cancel");
        mDownload.cancel();
    }

    public String getUrl() {
        return mDownload.getUrl();
    }

}
