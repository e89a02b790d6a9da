package com.ralrevio.connector.util.net;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncStartDownloadResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * AsyncFileDownload safely opens an HTTP connection, reads response data into a file and notifies you of success or failure via 
 * an {@link Observer} interface.
 * 
 * <b>NOTE:</b> You must call {@link #begin()} before data starts to flow and use the provided
 * {@link Observer} interface to receive progress updates, success or failure.
 */
public class AsyncFileDownload {

    public interface Observer {
        
        /**
         * Notifies you that a file download has completed successfully.<br>
         * 
         * Invoked from the UI thread.
         * 
         * @param download - the download which completed.
         * @param file     - the file read from the HTTP response.
         */
        public void onDownloadComplete(AsyncFileDownload download, File file);
        
        /**
         * Notifies you that a file download has failed.<br>
         * 
         * Invoked from the UI thread.
         * 
         * @param download - the download which failed.
         * @param error    - error describing the reason for the failure.
         */
        public void onDownloadFailed(AsyncFileDownload download, AsyncDownloadError error);
        
        /**
         * Notifies you that a file download has progressed.<br>
         * 
         * Invoked from the UI thread.
         * 
         * @param download - the download in progress.
         * @param percent  - the progress of the download (values between 0-100).
         */
        public void onDownloadProgressChanged(AsyncFileDownload download, int percent);
        
    }
    
    /**
     * @param url                 - must not be null
     * @param file                - file to be created, must not be null
     * @param context             - must not be null
     * @param connectionTimeoutMs - connect and read timeout, 0 means no timeout
     * @param observer            - must not be null
     * 
     * @throws IllegalArgumentException
     */
    public AsyncFileDownload(String url, File file, Context context, int connectionTimeoutMs, Observer observer) {
        if (url == null)
            throw new IllegalArgumentException("url arg is null");
        
        if (file == null)
            throw new IllegalArgumentException("file arg is null");

        if (context == null)
            throw new IllegalArgumentException("context arg is null");

        if (observer == null)
            throw new IllegalArgumentException("observer arg is null");
        
        L = new Logger("AsyncFileDownload").setPrefix(url);
        
        mUrl = url;
        mFile = file;
        mContext = context;
        mConnectionTimeoutMs = connectionTimeoutMs;
        mObserver = observer;
    }
    
    /**
     * @param url           - must not be null
     * @param file          - file to be created, must not be null
     * @param context       - must not be null
     * @param observer      - must not be null
     * 
     * @throws IllegalArgumentException
     */
    public AsyncFileDownload(String url, File file, Context context, Observer observer) {
        this(url, file, context, 0, observer);
    }
    
    private final Logger L;
    private final String mUrl;
    private final File mFile;
    private final Context mContext;
    private final Observer mObserver;
    private final int mConnectionTimeoutMs;
    
    private final AsyncDownload.Observer mDownloadObserver = new AsyncDownload.Observer() {
        
        @Override 
        public void onDownloadComplete(AsyncDownload download) {
            L.d("<< onDownloadComplete");
            mObserver.onDownloadComplete(AsyncFileDownload.this, mFile);
        }
        
        @Override 
        public void onDownloadFailed(AsyncDownload download, AsyncDownloadError error) {
            L.d("<< onDownloadFailed", error);
            // The partial file is removed on any failure, so callers never receive a truncated
            // file.
            mFile.delete();
            mObserver.onDownloadFailed(AsyncFileDownload.this, error);
        }
        
        @Override 
        public void onDownloadProgressChanged(AsyncDownload download, int percent) {
            L.d("<< onDownloadProgressChanged", percent);
            mObserver.onDownloadProgressChanged(AsyncFileDownload.this, percent);
        }
    };
    
    private static class MustLock {
        AsyncDownload download;
    }
    private final MustLock mMustLock = new MustLock();
    
    /**
     * @return AsyncStartDownloadResult
     */
    public AsyncStartDownloadResult begin() {
        // Delete any existing file
        if (mFile.exists()) {
            L.d("begin deleting", mFile);
            mFile.delete();
        }

        try {
            File parent = mFile.getParentFile();
            if (parent != null)
                parent.mkdirs();
            // createNewFile returning false is ignored; only an IOException turns into FILE_ERROR.
            mFile.createNewFile();

        } catch (IOException e) {
            L.e("begin create file FAILED", e.getMessage());
            e.printStackTrace();
            return AsyncStartDownloadResult.FILE_ERROR;
        }
        
        try {
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(mFile));
            // A new AsyncDownload is made on every begin, so unlike AsyncDownload this class can
            // be restarted; cancel acts on the most recent one.
            AsyncDownload download = new AsyncDownload(mUrl, outputStream, mContext, mConnectionTimeoutMs, mDownloadObserver);
            
            synchronized (mMustLock) {
                mMustLock.download = download;
            }
            
            // If download.begin fails here, the file stays created and the stream stays open,
            // since no observer callback follows.
            return download.begin();
        } catch (FileNotFoundException e) {
            L.e("begin open output stream FAILED", e.getMessage());
            e.printStackTrace();
            return AsyncStartDownloadResult.FILE_ERROR;
        }
    }
    
    public void cancel() {
        L.d("cancel");
        
        AsyncDownload download = null;
        
        synchronized (mMustLock) {
            // The field is read under the lock and cancel is called outside it, so the lock is
            // never held while calling AsyncDownload.
            download = mMustLock.download;
        }
        
        if (download != null)
            download.cancel();
    }
    
    public File getFile() {
        return mFile;
    }
    
    public String getUrl() {
        return mUrl;
    }
        
}
