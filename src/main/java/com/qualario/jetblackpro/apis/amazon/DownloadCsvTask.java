/*
 * Runs off the main thread to make sure a named CSV exists in the local documents directory. It
 * downloads the file from S3 when there is no local copy, or when the local copy is older than the
 * server object's last-modified date. doInBackground takes its callback from the first execute
 * argument and returns the local path or null. onPostExecute then reports that result on the main
 * thread, unless removeCallBack was called.
 */
package com.qualario.jetblackpro.apis.amazon;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.sdcard.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DownloadCsvTask extends AsyncTask<DownloadCsvCallback, Void, String> {
    private String fileName;
    private DownloadCsvCallback callback;
    /**
     * Checked as well because doInBackground reassigns callback from its argument, so clearing the
     * field before that step runs would be undone.
     */
    private boolean callbackRemoved;

    public DownloadCsvTask(String fileName) {
        this.fileName = fileName;
    }

    public void removeCallBack() {
        callback = null;
        callbackRemoved = true;
    }

    @Override
    protected String doInBackground(DownloadCsvCallback... callbacks) {
        this.callback = callbacks[0];
        String localPath = String.format("%s/%s", FileManager.documentsDirectory(), fileName);
        File f = new File(localPath);
        if (f.isFile()&&f.exists()) {
            // Stays 0 when the server date can't be read, so the local file is kept.
            int result = 0;
            Date localFileDate = new Date(f.lastModified());
            Date s3FileDate = S3ClientManager.getInstance().getFileDate(fileName);

            if (s3FileDate != null) {
                Log.d("date of aws: " + s3FileDate.toString());
                result = localFileDate.compareTo(s3FileDate);
            }
            boolean needDownload = false;
            switch (result) {
                // Only -1 triggers a download, meaning the local file was modified earlier than
                // the server copy; a file changed an hour before the server object compares as -1
                // and is replaced.
                case -1:
                    Log.d("AWS date is newer, reseting so we download the aws file");
                    needDownload = true;
                    break;
                case 0:
                    Log.d("Dates are the same");
                    break;
                case 1:
                    Log.d("AWS is older");
                    break;
            }
            // The short-circuit order matters. With no download needed, the existing path is
            // returned. Otherwise the file is deleted first, because download only writes into a
            // newly created file, and a failed delete skips the download and yields null.
            if(!needDownload || (f.delete() && download(fileName, localPath))){
                return localPath;
            } else {
                return null;
            }

        } else {
            Log.d("Local file isn't exist, download file");
            if (download(fileName, localPath)) {
                return localPath;
            } else {
                return null;
            }
        }
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (callback != null && !callbackRemoved) {
            // A null or empty path counts as failure.
            if (!TextUtils.isEmpty(filePath)) {
                callback.onDownloadFileSuccess(filePath);
            } else {
                callback.onDownloadFailed();
            }
        }
    }

    private boolean download(String name, String localPath) {
        InputStream in = null;
        try {
            in = S3ClientManager.getInstance().getInputStream(name);
            if (in != null) {
                File file = new File(localPath);
                // createNewFile returns false when the file already exists, so an existing file is
                // never overwritten here and failure is reported.
                if (file.createNewFile()) {
                    byte[] buf = new byte[2048];
                    OutputStream out = new FileOutputStream(file);

                    int read;
                    while ((read = in.read(buf)) != -1) {
                        out.write(buf, 0, read);
                    }

                    out.flush();
                    out.close();
                    in.close();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
