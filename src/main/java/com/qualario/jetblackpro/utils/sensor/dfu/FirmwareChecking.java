/*
 * Fetches a firmware description file from S3, parses it for one model and reports the outcome to
 * a LatestVersionListener. onPreExecute calls onStart. doInBackground never throws: it folds every
 * failure into an AsyncTaskResult carrying an ERROR_CHECKING value. onPostExecute then calls
 * exactly one of onChecked or the matching error callback, unless the task was cancelled or
 * unRegisterListener cleared the listener first.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

import com.qualario.jetblackpro.apis.amazon.S3ClientManager;
import com.qualario.jetblackpro.apis.parse.PlistConvert;
import com.qualario.jetblackpro.utils.AsyncTaskResult;
import com.qualario.jetblackpro.utils.bitmap.resource.AsyncTask;

import java.io.InputStream;
import java.net.UnknownHostException;

public class FirmwareChecking extends AsyncTask<String, Void, AsyncTaskResult<Firmware>> {

    /**
     * Set to null by unRegisterListener; both onPreExecute and onPostExecute skip their callbacks
     * while it is null.
     */
    private LatestVersionListener listener;
    private S3ClientManager s3ClientManager;

    /**
     * Becomes true only after a network error has been passed to the listener; no other outcome
     * sets it.
     */
    public boolean called = false;

    public FirmwareChecking(S3ClientManager s3ClientManager, LatestVersionListener listener) {
        this.s3ClientManager = s3ClientManager;
        this.listener = listener;
    }

    public void unRegisterListener() {
        listener = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected AsyncTaskResult<Firmware> doInBackground(String... params) {

        // params[0] is the S3 object name and params[1] the model handed to the plist parser;
        // fewer than two arguments throw here, outside any catch.
        String fileS3Name = params[0];
        String model = params[1];

        InputStream in = null;
        try {
            in = s3ClientManager.getInputStream(fileS3Name);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return new AsyncTaskResult<>(ERROR_CHECKING.NETWORK);
        }

        // A null stream is reported the same way as an unreachable host.
        if (in == null) {
            return new AsyncTaskResult<>(ERROR_CHECKING.NETWORK);
        }

        try {
            final Firmware firmware = PlistConvert.parseFirmwares(in, model);

            if (firmware == null) {
                return new AsyncTaskResult<>(ERROR_CHECKING.WRONG_FORMAT);
            }

            // When the plist gives no update date, the S3 object's own date is used instead.
            if (firmware.getUpdateDate() == null) {
                firmware.setUpdateDate(s3ClientManager.getFileDate(fileS3Name));
            }

            return new AsyncTaskResult<>(firmware);

        } catch (Exception e) {
            e.printStackTrace();
            return new AsyncTaskResult<>(ERROR_CHECKING.WRONG_FORMAT);
        }

    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Firmware> result) {
        // A cancelled task or a removed listener gets no callback at all.
        if (isCancelled()) {
            return;
        }
        if (listener == null) {
            return;
        }
        if (result.getError() != null) {
            switch (result.getError()) {
                case NETWORK:
                    listener.onNetworkError();
                    called = true;
                    break;
                case IO:
                    listener.onIOError();
                    break;
                case WRONG_FORMAT:
                    listener.onWrongFormat();
                    break;
            }
        } else {
            listener.onChecked(result.getResult());
        }
    }

    public enum ERROR_CHECKING {
        NETWORK, IO, WRONG_FORMAT
    }

    public interface LatestVersionListener {
        void onStart();

        void onChecked(Firmware firmware);

        void onNetworkError();

        void onIOError();

        void onWrongFormat();
    }

}
