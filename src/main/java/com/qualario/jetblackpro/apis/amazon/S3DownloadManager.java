package com.qualario.jetblackpro.apis.amazon;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.models.SessionModel;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that runs session downloads as S3Task runnables on a thread pool and passes their
 * state to the main thread, which broadcasts it.
 */
public class S3DownloadManager {

    private static final String TAG = "S3DownloadManager";

    /**
     * Local broadcast actions sent when a download finishes; receivers have to register for these
     * exact strings.
     */
    public static final String ACTION_DOWNLOAD_SESSION_SUCCESS = "com.indoorroadcycling.cyclecoach.services.action.DOWNLOAD_SESSION_SUCCESS";
    public static final String ACTION_DOWNLOAD_SESSION_FAIL = "com.indoorroadcycling.cyclecoach.services.action.DOWNLOAD_SESSION_FAIL";
    public static final String ACTION_DOWNLOAD_SESSION_CANCEL = "com.indoorroadcycling.cyclecoach.services.action.DOWNLOAD_SESSION_CANCEL";

    /**
     * State codes passed to handleState; they are also used as Message.what values.
     */
    static final int DOWNLOAD_FAILED = -1;
    static final int DOWNLOAD_STARTED = 1;
    static final int DOWNLOAD_COMPLETE = 2;
    static final int DOWNLOAD_PROGRESS = 3;
    static final int DOWNLOAD_CANCEL = 4;

    // Sets the size for each thread pool
    private static final int CORE_POOL_SIZE = 2;
    /**
     * With the unbounded LinkedBlockingQueue used below, the pool never grows beyond the core
     * size, so at most 2 downloads run at the same time.
     */
    private static final int MAXIMUM_POOL_SIZE = 8;

    private static int NUMBER_OF_CORES =
            Runtime.getRuntime().availableProcessors();

    /*
     * Single static instance of the download manager
     */
    private static S3DownloadManager mInstance;

    private BlockingQueue<Runnable> mDownloadWorkQueue;
    private Queue<S3Task> mTaskWorkQueue;
    private ThreadPoolExecutor mDownloadThreadPool;
    private BaseActionBarActivity mActivity;
    private Handler mHandler;

    // How long idle threads above the core pool size are kept alive
    private static final int KEEP_ALIVE_TIME = 3;
    private static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 4;

    /**
     * The activity given on the latest call is the one the singleton reports progress to.
     */
    public static S3DownloadManager getInstance(BaseActionBarActivity context) {
        if (mInstance == null) {
            mInstance = new S3DownloadManager(context);
        } else {
            mInstance.mActivity = context;
        }
        return mInstance;
    }

    private S3DownloadManager(BaseActionBarActivity context) {
        mActivity = context;

        mDownloadWorkQueue = new LinkedBlockingQueue<>();
        //Queue of active download tasks
        mTaskWorkQueue = new LinkedBlockingQueue<>();

        mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
        // Bound to the main looper so that progress bars, the activity and broadcasts are touched
        // only on the UI thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            /*
             * handleMessage() defines the operations to perform when
             * the Handler receives a new Message to process.
             */
            @Override
            public void handleMessage(Message inputMessage) {
                // Gets the download task from the incoming Message object.
                S3Task mS3Task = (S3Task) inputMessage.obj;
                // Gets the progress bar for this task
                ProgressBar progressBar = mS3Task.getProgressView();
                // arg1 holds data only for DOWNLOAD_PROGRESS messages.
                int progress = inputMessage.arg1;

                switch (inputMessage.what) {
                    case DOWNLOAD_STARTED:
                        Log.d(TAG, "DOWNLOAD_STARTED");
                        break;
                    case DOWNLOAD_COMPLETE:
                        Log.d(TAG, "DOWNLOAD_COMPLETE");
                        sendBroadcast(DOWNLOAD_COMPLETE);
                        recycleTask(mS3Task);
                        break;
                    case DOWNLOAD_PROGRESS:
                        Log.d(TAG, "DOWNLOAD_PROGRESS: " + progress);
                        mActivity.setProgress(progress);
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }else{
                            Log.d(TAG, "PROGRESS IS NULL");
                        }
                        break;
                    case DOWNLOAD_FAILED:
                        Log.d(TAG, "DOWNLOAD_FAILED");
                        sendBroadcast(DOWNLOAD_FAILED);
                        // A failed download deletes its partial session file before the task is
                        // recycled.
                        mS3Task.getSession().deleteSessionFile();
                        recycleTask(mS3Task);
                        break;
                    case DOWNLOAD_CANCEL:
                        Log.d(TAG, "DOWNLOAD_CANCEL");
                        sendBroadcast(DOWNLOAD_CANCEL);
                        recycleTask(mS3Task);
                        break;
                    default:
                        super.handleMessage(inputMessage);
                }

            }
        };
    }

    /**
     * States other than these three send an Intent with no action.
     */
    private void sendBroadcast(int action) {
        Intent intent = new Intent();
        switch (action) {
            case DOWNLOAD_FAILED:
                intent.setAction(ACTION_DOWNLOAD_SESSION_FAIL);
                break;
            case DOWNLOAD_COMPLETE:
                intent.setAction(ACTION_DOWNLOAD_SESSION_SUCCESS);
                break;
            case DOWNLOAD_CANCEL:
                intent.setAction(ACTION_DOWNLOAD_SESSION_CANCEL);
                break;
        }
        LocalBroadcastManager.getInstance(AppApplication.get()).sendBroadcast(intent);
    }

    /**
     * Cancels all Threads in the ThreadPool
     */
    public static void cancelAll() {
        /*
         * Creates an array of tasks that's the same size as the download work queue
         */
        S3Task[] taskArray = new S3Task[mInstance.mDownloadWorkQueue.size()];

        // Populates the array with the task objects in the queue
        mInstance.mDownloadWorkQueue.toArray(taskArray);

        // Stores the array length in order to iterate over the array
        int taskArraylen = taskArray.length;

        /*
         * Locks on the singleton to ensure that other processes aren't mutating Threads, then
         * iterates over the array of tasks and interrupts the task's current Thread.
         */
        synchronized (mInstance) {

            // Iterates over the array of tasks
            for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {

                // Gets the task's current thread
                Thread thread = taskArray[taskArrayIndex].getCurrentThread();

                // if the Thread exists, post an interrupt to it
                if (null != thread) {
                    // Only tasks still waiting in the executor queue are reached here, not the
                    // ones already running; each is cast to S3Task.
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Handle action download of DownloadTask calls this method
     * This method invokes localHandler, sets the download status in the handler,
     *
     * @param mS3Task A task object
     * @param state  The current state of the task
     */
    public void handleState(S3Task mS3Task, int state, int progress) {
        // Only DOWNLOAD_PROGRESS carries the progress value; every other state is forwarded
        // without it.
        switch (state) {
            case DOWNLOAD_COMPLETE:
                mHandler.obtainMessage(state, mS3Task)
                        .sendToTarget();
                break;
            case DOWNLOAD_FAILED:
                mHandler.obtainMessage(state, mS3Task)
                        .sendToTarget();
                break;
            case DOWNLOAD_STARTED:
                mHandler.obtainMessage(state, mS3Task)
                        .sendToTarget();
                break;
            case DOWNLOAD_PROGRESS:
                Message message = mHandler.obtainMessage(state, mS3Task);
                message.arg1 = progress;
                message.sendToTarget();
                break;
            case DOWNLOAD_CANCEL:
                mHandler.obtainMessage(state, mS3Task)
                        .sendToTarget();
                break;
            default:
                mHandler.obtainMessage(state, mS3Task)
                        .sendToTarget();
                break;
        }
    }

    /**
     * Removes mS3Task from the queue of active tasks, even if tasks finish out of order.
     */
    void recycleTask(S3Task mS3Task) {
        // Frees up memory in the task
        mS3Task.recycle();
        mTaskWorkQueue.remove(mS3Task);
        Log.d(TAG, "Size Pool: " + mTaskWorkQueue.size());
    }

    /**
     * Finds a queued task by session id, or returns null if none matches.
     */
    public S3Task getTaskDownload(SessionModel sessionModel) {
        S3Task[] taskArray = new S3Task[mInstance.mTaskWorkQueue.size()];
        mInstance.mTaskWorkQueue.toArray(taskArray);

        int taskArraylen = taskArray.length;
        Log.d(TAG, "taskArrayLength: " + taskArraylen);
        synchronized (mInstance) {
            // Iterates over the array of tasks
            for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {
                S3Task task = taskArray[taskArrayIndex];
                SessionModel session = task.getSession();
                if(session.getId() == sessionModel.getId()){
                    return task;
                }
            }
        }
        Log.d(TAG, "NotFound");
        return null;
    }

    /**
     * Uses mInstance, so getInstance must have been called first; the task is queued before it is
     * executed so getTaskDownload can find it right away.
     */
    public S3Task startDownload(ProgressBar progressBar, SessionModel sessionModel) {
        S3Task mS3Task = new S3Task(mActivity);
        mS3Task.initializeDownloaderTask(mInstance, progressBar, sessionModel);
        mInstance.mTaskWorkQueue.offer(mS3Task);
        // The runnable that performs the session download
        mInstance.mDownloadThreadPool.execute(mS3Task.getHTTPDownloadRunnable());
        return mS3Task;
    }

    public void removeDownload(S3Task task, SessionModel sessionModel) {
        // Tasks are matched here by session title, while getTaskDownload matches by id.
        if (task != null && task.getSession().getTitle().equals(sessionModel.getTitle())) {
            synchronized (mInstance) {

                // Gets the task's current thread
                Thread thread = task.getCurrentThread();

                // if the Thread exists, post an interrupt to it
                if (null != thread) {
                    thread.interrupt();
                }
            }
            // Removes the runnable only if it has not started yet; a running download is stopped
            // only by the interrupt above.
            mInstance.mDownloadThreadPool.remove(task.getHTTPDownloadRunnable());
            task.getSession().deleteSessionFile();
            recycleTask(task);
            Log.d(TAG, "Remove Thread");
        } else {
            Log.d(TAG, "Could not remove Thread");
        }
    }
}
