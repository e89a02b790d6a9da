package com.qualario.jetblackpro.apis.amazon;

import android.widget.ProgressBar;

import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.models.SessionModel;

import java.lang.ref.WeakReference;

/**
 * Contains all the state for an individual S3 session download task.
 */
public class S3Task implements S3DownloadRunnable.TaskRunnableDownloadMethods {

    /**
     * Static, so every task shares one manager; each new task or initialize call overwrites it for
     * all tasks.
     */
    private static S3DownloadManager mS3Manager;

    private SessionModel mSession;
    private Runnable mDownloadRunnable;
    private Thread mCurrentThread;


    private WeakReference<ProgressBar> mProgressWeakRef;

    S3Task(BaseActionBarActivity baseActionBarActivity) {
        mDownloadRunnable = new S3DownloadRunnable(this);
        // Overwritten by initializeDownloaderTask, which passes the manager explicitly.
        mS3Manager = S3DownloadManager.getInstance(baseActionBarActivity);
    }

    void initializeDownloaderTask(S3DownloadManager downloadManager, ProgressBar progressView, SessionModel session) {
        // Sets the shared download manager field to the input argument
        mS3Manager = downloadManager;

        // Instantiates the weak reference to the progress bar
        mProgressWeakRef = new WeakReference<ProgressBar>(progressView);

        mSession = session;
    }

    /**
     * Interface method inherited from S3DownloadRunnable that allows the runnable
     * to set the current Thread for this task.
     */
    @Override
    public void setDownloadThread(Thread thread) {
        setCurrentThread(thread);
    }

    /**
     * Interface method inherited from S3DownloadRunnable that reports the download state
     * @param state integer code for the download state
     * @param progress download progress in percent
     */
    @Override
    public void handleDownloadState(int state, int progress) {
        int outState;

        // Converts the download state to the overall state
        switch(state) {
            case S3DownloadRunnable.HTTP_STATE_FAILED:
                outState = -1;
                break;
            case S3DownloadRunnable.HTTP_STATE_COMPLETED:
                outState = 2;
                break;
            case S3DownloadRunnable.HTTP_STATE_PROGRESS:
                outState = 3; break;
            case S3DownloadRunnable.HTTP_STATE_INTERRUPTED:
                outState = 4; break;
            case S3DownloadRunnable.HTTP_STATE_STARTED:
            default:
                outState = 1;
                break;
        }

        // Passes the state to the download manager
        handleState(outState, progress);
    }

    @Override
    public SessionModel getSession() {
        return mSession;
    }

    // Delegates handling the current state of the task to the download manager
    void handleState(int state, int progress) {
        mS3Manager.handleState(this, state, progress);
    }

    // Clears the reference to the progress bar.
    void recycle() {
        if (null != mProgressWeakRef) {
            mProgressWeakRef.clear();
            mProgressWeakRef = null;
        }
    }

    // Returns the Runnable that downloads this task's session file.
    Runnable getHTTPDownloadRunnable() {
        return mDownloadRunnable;
    }

    /*
     * Returns the Thread that this Task is running on. The lock is taken on the
     * shared S3DownloadManager object.
     */
    public Thread getCurrentThread() {
        // Locks on the shared manager, so every task contends on the same monitor; the lock
        // changes if mS3Manager is reassigned.
        synchronized(mS3Manager) {
            return mCurrentThread;
        }
    }

    // Sets the current Thread under the same lock.
    public void setCurrentThread(Thread thread) {
        synchronized(mS3Manager) {
            mCurrentThread = thread;
        }
    }

    public void setProgressView(ProgressBar progressView) {
        // The old reference is cleared before replacing it so the previous bar is no longer
        // tracked.
        recycle();
        mProgressWeakRef = new WeakReference<ProgressBar>(progressView);
    }

    public ProgressBar getProgressView() {
        // May return null after recycle or once the bar has been garbage collected; callers must
        // check.
        return mProgressWeakRef != null ? mProgressWeakRef.get() : null;
    }

}
