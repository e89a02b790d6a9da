/*
 * Downloads a session's file from S3 to a local path on a low-priority thread, reporting state
 * codes and percentage progress to its owning task through TaskRunnableDownloadMethods. run()
 * registers the current thread with the task, gets the stream and size from the S3ClientManager
 * singleton, replaces any existing local file, and copies the data in 16 KB chunks. It reports
 * PROGRESS after each chunk read and checks for interruption after each write. The finally block
 * closes the input stream and reports FAILED for an interruption, a null stream, or a missing or
 * unreadable output file, then unregisters the thread.
 */
package com.qualario.jetblackpro.apis.amazon;

import android.os.Process;

import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class S3DownloadRunnable implements Runnable {

    /**
     * State codes passed to handleDownloadState; S3Task maps them to the numbers its download
     * manager expects.
     */
    static final int HTTP_STATE_FAILED      = -1;
    static final int HTTP_STATE_STARTED     = 0;
    static final int HTTP_STATE_COMPLETED   = 1;
    static final int HTTP_STATE_PROGRESS    = 2;
    static final int HTTP_STATE_INTERRUPTED = 3;

    /**
     * The amount of data that the downloader reads at one time: 16k.
     */
    private static final int READ_SIZE = 1024 * 16;

    /**
     * Callbacks the runnable needs from its owner; S3Task implements them and forwards each state
     * to S3DownloadManager.
     */
    interface TaskRunnableDownloadMethods {
        void setDownloadThread(Thread currentThread);
        void handleDownloadState(int state, int progress);
        SessionModel getSession();
    }

    private TaskRunnableDownloadMethods mS3Task;

    S3DownloadRunnable(TaskRunnableDownloadMethods downloadTask) {
        mS3Task = downloadTask;
    }

    @Override
    public void run() {
        // Lets the task hold this thread so it can be interrupted; the finally block clears it
        // again.
        mS3Task.setDownloadThread(Thread.currentThread());
        // Moves the current Thread into the background
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        InputStream instream = null;
        File outfile = null;
        boolean wasInterrupted = false;

        try {
            SessionModel session = mS3Task.getSession();

            mS3Task.handleDownloadState(HTTP_STATE_STARTED, 0);

            // The stream and the size are both looked up by the session's local file name.
            instream = S3ClientManager.getInstance().getInputStream(session.getLocalFileName());
            long sourceFileContentLength = S3ClientManager.getInstance().getFileSize(session.getLocalFileName());

            // Checks once for cancellation after the remote calls, before any local file is
            // touched.
            if (Thread.interrupted()) {
                Log.d("Thread interrupted");
                throw new InterruptedException();
            }
            outfile = new File(session.pathName());

            if (outfile.exists()) outfile.delete();
            try {
                outfile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            byte[] buffer = new byte[READ_SIZE];
            long total = 0;
            // If the file cannot be opened, the generic catch below reports FAILED because the
            // input stream is already set.
            OutputStream out = new FileOutputStream(outfile);
            int count;
            while ( (count = instream.read(buffer)) != -1) {
                total += count;
                // Percentage from bytes read, e.g. 8192 of 32768 bytes gives 25. A content length
                // of 0 throws ArithmeticException, which the generic catch reports as a failure.
                int progress = (int) ((total * 100) / sourceFileContentLength);
                mS3Task.handleDownloadState(HTTP_STATE_PROGRESS, progress);
                out.write(buffer, 0, count);
                // Here the streams are closed and the thrown InterruptedException sets
                // wasInterrupted, so the task gets INTERRUPTED and then FAILED from the finally
                // block.
                if (Thread.interrupted()) {
                    Log.d("Thread interrupted");
                    mS3Task.handleDownloadState(HTTP_STATE_INTERRUPTED, 0);
                    // Flush out stream
                    out.flush();
                    out.close();

                    instream.close();
                    throw new InterruptedException();
                }
            }
            out.flush();
            out.close();

            instream.close();

            // Sets the state to indicate the download task is complete
            mS3Task.handleDownloadState(HTTP_STATE_COMPLETED, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
            wasInterrupted = true;
        } catch (Exception e) {
            e.printStackTrace();
            // A null stream is reported as failed in the finally block.
            if (instream != null) {
                mS3Task.handleDownloadState(HTTP_STATE_FAILED, 0);
            }
        } finally {

            // Also closes the stream on paths that threw before the explicit close; errors from
            // close are ignored.
            if (instream != null) {
                try {
                    instream.close();
                } catch(Exception e) {
                }
            }

            // An interrupted download is always reported as failed
            if (wasInterrupted || instream == null) {
                Log.d("interrupted: ");
                mS3Task.handleDownloadState(HTTP_STATE_FAILED, 0);
            }

            // A null outfile means the run stopped before the file was created, and that case is
            // reported through the other checks; otherwise a missing or unreadable file adds a
            // FAILED report.
            if ( outfile == null ||
                (outfile != null && outfile.exists() && outfile.canRead())) {
            } else {
                Log.d("output error ");
                mS3Task.handleDownloadState(HTTP_STATE_FAILED, 0);
            }

            mS3Task.setDownloadThread(null);
            // Clears any pending interrupt flag so the thread does not leave run() still
            // interrupted.
            Thread.interrupted();
        }
    }
}
