/*
 * Downloads one firmware file from S3 to a local path on the IntentService worker thread and
 * reports each stage over the Otto bus. onHandleIntent reads the S3 name and path from the intent
 * that startDownloadFirmware builds, then runs start. start copies the stream in 16 KB chunks and
 * posts progress as it goes. Pause, resume and stop arrive as NotificationEvents, are matched to
 * this download by S3 name, and only flip the isPaused and isAborted flags that the copy loop
 * polls between reads. State events are posted through a main-looper Handler, and the error and
 * stop paths delete the partial local file.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.apis.amazon.S3ClientManager;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

public class FirmwareDownloadingService extends IntentService {

    /**
     * Action types that other components post as NotificationEvents; the event's data bundle must
     * carry the target S3 file name under ACTION_EXTRA_S3_FIRMWARE_FILE.
     */
    public static final String ACTION_STOP = "action_firmware_stop";

    public static final String ACTION_PAUSE = "action_firmware_pause";

    public static final String ACTION_RESUME = "action_firmware_resume";

    public static final String ACTION_EXTRA_S3_FIRMWARE_FILE = "s3_firmware_name";

    /**
     * Event types this service posts; STATE_DOWNLOADING carries EXTRA_SEND_PROGRESS and
     * STATE_ERROR carries EXTRA_SEND_ERROR_CODE.
     */
    public static final String STATE_STARTED = "state_started";

    public static final String STATE_PAUSED = "state_paused";

    public static final String STATE_STOPPED = "state_stopped";

    public static final String STATE_DOWNLOADING = "state_downloading";

    public static final String STATE_DOWNLOADED = "state_downloaded";

    public static final String STATE_ERROR = "state_error";

    public static final String EXTRA_SEND_PROGRESS = "progress";

    public static final String EXTRA_SEND_ERROR_CODE = "error_code";

    /**
     * Codes sent under EXTRA_SEND_ERROR_CODE; ERROR_NETWORK also covers a null stream and a
     * reported file size of zero.
     */
    public static final int ERROR_NETWORK = 0;

    public static final int ERROR_IO = 1;

    public static final int ERROR_OTHER = 2;

    public static final String EXTRA_S3_FILE_NAME = "amz_file_name";

    public static final String EXTRA_LOCAL_FILE_PATH = "local_file_path";

    private String s3FileName;

    private String localFilePath;

    /**
     * Set just before the copy loop begins and never cleared, so control actions that arrive
     * earlier are ignored.
     */
    private boolean isStarted;

    private boolean isPaused;

    /**
     * Polled by the copy loop in start, set by stop from a bus callback, and cleared again once
     * the loop has reacted.
     */
    private boolean isAborted;

    /**
     * Lets bus events be posted on the main thread, whichever thread produced them.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public FirmwareDownloadingService() {
        super(FirmwareDownloadingService.class.getSimpleName());
        isStarted = false;
        isPaused = false;
        isAborted = false;
    }

    /**
     * Starts the service with the two extras that onHandleIntent reads back.
     */
    public static void startDownloadFirmware(Context context, String s3FileName, String localFilePath) {
        Intent intent = new Intent(context, FirmwareDownloadingService.class);
        intent.putExtra(FirmwareDownloadingService.EXTRA_S3_FILE_NAME, s3FileName);
        intent.putExtra(FirmwareDownloadingService.EXTRA_LOCAL_FILE_PATH, localFilePath);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service stays registered for its whole life, so control actions can reach it while
        // start is running; onDestroy unregisters it.
        BusProvider.getInstance().register(this);
    }

    /**
     * This will catch global actions called to control the service
     * <p>
     * {@link FirmwareDownloadingService#ACTION_STOP}
     * {@link FirmwareDownloadingService#ACTION_PAUSE}
     * {@link FirmwareDownloadingService#ACTION_RESUME}
     * <p>
     * Dispatch when call from Otto
     *
     * @param eventObject event is detected
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void controlledFromOtherComponents(NotificationEvent eventObject) {
        final String event = eventObject.getType();
        if (acceptActions(eventObject)) {
            if (talkAboutMe(eventObject)) {
                // An action is applied only if the current flags allow the change; for example,
                // resume needs a download that is started, not aborted and paused.
                switch (event) {
                    case FirmwareDownloadingService.ACTION_PAUSE:
                        if (isStarted && !isAborted && !isPaused) {
                            pause();
                        }
                        break;
                    case FirmwareDownloadingService.ACTION_RESUME:
                        if (isStarted && !isAborted && isPaused) {
                            resume();
                        }
                        break;
                    case FirmwareDownloadingService.ACTION_STOP:
                        if (isStarted && !isAborted) {
                            stop();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Check if this service will handle the action
     *
     * @param eventObject is the event or action need to be check
     * @return true if we can handle the action, false if the others might handler it
     */
    private boolean acceptActions(NotificationEvent eventObject) {
        return FirmwareDownloadingService.ACTION_PAUSE.equals(eventObject.getType()) || FirmwareDownloadingService.ACTION_STOP.equals(eventObject.getType())
                || FirmwareDownloadingService.ACTION_RESUME.equals(eventObject.getType());
    }

    /**
     * Check if the action is meant for this service to be run,
     * There might have many files being downloaded at the same time, so we need to check on which file the service is handling and the file name on the action
     *
     * @param eventObject is the event or action that we need to check
     * @return true indicate the action will be executed or ignored
     */
    private boolean talkAboutMe(NotificationEvent eventObject) {
        if (eventObject.getData() != null) {
            String whoIAm = eventObject.getData().getString(FirmwareDownloadingService.ACTION_EXTRA_S3_FIRMWARE_FILE);
            // Both an empty name and a different name return false, so an action without a file
            // name reaches no download.
            return !TextUtils.isEmpty(whoIAm) && whoIAm.equals(this.s3FileName);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * This will start the download of firmware
     */
    public void start(String s3FileName, String localFilePath) {
        InputStream in = null;
        try {
            in = getInputStream(s3FileName);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            handleError(ERROR_NETWORK);
            return;
        }
        if (in == null) {
            handleError(ERROR_NETWORK);
            return;
        }
        OutputStream out = null;
        try {
            out = getOutputStream(localFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            handleError(ERROR_IO);
            return;
        }

        Log.d("DFU", "is exist " + (in != null));

        // download firmware
        byte[] buf = new byte[16384];
        int len = 0;
        boolean result = false;
        long totalReadBytes = 0;
        // The S3 size is used for the percentage; a size of zero is reported as a network error,
        // and handleError then deletes the file that getOutputStream just created.
        long fileSize = getFileSize(s3FileName);
        if (fileSize == 0) {
            handleError(ERROR_NETWORK);
            return;
        }

        try {
            handleStarted();
            // The loop ends on end of stream (result) or on stop (isAborted).
            while (!isAborted && !result) {
                // While paused, each pass posts STATE_PAUSED and reads nothing, so paused events
                // repeat until resume or stop.
                if (isPaused) {
                    handlePause();
                    continue;
                }
                len = in.read(buf);
                // End of stream clears both flags, so the run is treated as completed.
                if ((len) == -1) {
                    result = true;
                    isPaused = false;
                    isAborted = false;
                } else {
                    totalReadBytes += len;
                    out.write(buf, 0, len);
                    // Progress is a percentage of the S3 size; with 40,000 bytes, the first full
                    // 16,384-byte chunk reports 40.96.
                    handleInProgress(((float) totalReadBytes * 100) / fileSize);
                }
            }
            out.flush();
            out.close();
            in.close();
            // Only the abort branch deletes the partial file; a stream that ended normally keeps
            // the file and posts STATE_DOWNLOADED.
            if (isAborted) {
                isAborted = false;
                isPaused = false;
                handleStop();
            } else if (result) {
                handleCompleted();
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleError(ERROR_IO);
        }
    }

    /**
     * Abort download process; the downloaded file is deleted afterwards
     */
    public void stop() {
        isAborted = true;
    }

    /**
     * Pause download process
     */
    public void pause() {
        this.isPaused = true;
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Resume download process
     */
    public void resume() {
        this.isPaused = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on its worker thread, so a second download
        // waits for the first, and s3FileName then names the current one.
        if (intent == null) return;
        s3FileName = intent.getStringExtra(EXTRA_S3_FILE_NAME);
        localFilePath = intent.getStringExtra(EXTRA_LOCAL_FILE_PATH);
        start(s3FileName, localFilePath);
    }

    private void handleStarted() {
        isStarted = true;
        notifyEvent(STATE_STARTED);
    }

    /**
     * Deletes whatever was written at localFilePath before posting STATE_ERROR with the code.
     */
    private void handleError(int errCode) {
        Log.d("DFU", "error");
        deleteFileDownloadedIfExist();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_SEND_ERROR_CODE, errCode);
        notifyEventWithData(STATE_ERROR, bundle);
    }

    private void handleCompleted() {
        notifyEvent(STATE_DOWNLOADED);
    }

    private void handleInProgress(float progress) {
        Log.d("DFU", "progress: " + progress);
        Bundle bundle = new Bundle();
        bundle.putFloat(EXTRA_SEND_PROGRESS, progress);
        notifyEventWithData(STATE_DOWNLOADING, bundle);
    }

    private void handlePause() {
        notifyEvent(STATE_PAUSED);
    }

    private void handleStop() {
        deleteFileDownloadedIfExist();
        notifyEvent(STATE_STOPPED);
    }

    /**
     * Depends on localFilePath, which onHandleIntent sets; an empty path deletes nothing.
     */
    private void deleteFileDownloadedIfExist() {
        if (!TextUtils.isEmpty(localFilePath)) {
            final File fileDownloaded = new File(localFilePath);
            if (fileDownloaded.exists()) {
                fileDownloaded.delete();
            }
        }
    }

    public InputStream getInputStream(String s3FileName) throws UnknownHostException {
        return S3ClientManager.getInstance().getInputStream(s3FileName);
    }

    /**
     * Any existing file at the path is removed first, so each download starts from an empty file.
     */
    public OutputStream getOutputStream(String filePath) throws FileNotFoundException {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        return new FileOutputStream(file);
    }

    public long getFileSize(String s3FileName) {
        return S3ClientManager.getInstance().getFileSize(s3FileName);
    }

    public void notifyEvent(final String event) {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new NotificationEvent(event));
            }
        });
    }

    public void notifyEventWithData(final String event, final Bundle bundle) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new NotificationEvent(event, bundle));
            }
        });
    }

    /**
     * Changes the name that talkAboutMe matches against; onHandleIntent overwrites it for each
     * intent.
     */
    public void setS3FileName(String s3FileName) {
        this.s3FileName = s3FileName;
    }
}
