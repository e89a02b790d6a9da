/*
 * Brings a local data file up to date with its S3 copy, then applies the records to local storage.
 * merge() decides whether a download is needed, downloads, then runs MergeTask over the
 * S3MergeData callbacks. If a step fails, it logs an analytics event named after that step and
 * returns false. A download is needed when there is no local file or the remote date is later; the
 * stale copy is deleted first.
 */
package com.qualario.jetblackpro.apis.amazon;

import android.os.Bundle;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.utils.Log;

import java.io.File;
import java.util.Date;
import java.util.List;

public class S3MergeRemoteAndLocalData<T> {

    private S3ClientManager s3Client;

    public S3MergeRemoteAndLocalData(S3ClientManager s3Client) {
        this.s3Client = s3Client;
    }

    /**
     * Returns true when no download was needed as well as when download and update both succeed;
     * dataType only labels the analytics event.
     */
    public boolean merge(S3MergeData s3MergeData, String dataType) {
        if (needDownload(s3MergeData)) {
            if (download(s3MergeData)) {
                if (update(s3MergeData)) {

                } else {
                    logUpdateDataFailed(dataType);
                    return false;
                }
            } else {
                logDownloadDataFailed(dataType);
                return false;
            }
        }
        return true;
    }

    /**
     * A null remote date skips the download, so an existing local file is kept.
     */
    private <T> boolean needDownload(S3MergeData<T> s3MergeData) {
        File localFile = new File(s3MergeData.getLocalFilePath());
        if (localFile.isFile() && localFile.exists()) {
            Date localFileDate = new Date(localFile.lastModified());
            Date remoteFileDate = s3Client.getFileDate(s3MergeData.getRemoteFileName());
            if (remoteFileDate == null) return false;

            boolean download = false;
            // Date.compareTo yields -1, 0 or 1; for example a local date of 10:00 against a remote
            // date of 11:00 gives -1 and triggers the download.
            switch(localFileDate.compareTo(remoteFileDate)) {
                case -1:
                    Log.d("AWS date is newer so we download the aws file");
                    download = true;
                    break;
                case 1:
                    Log.d("AWS is older");
                    break;
                case 0:
                    Log.d("Dates are the same");
                    break;
            }
            if (download) {
                localFile.delete();
                return true;
            } else {
                return false;
            }

        } else {
            return true;
        }
    }

    /**
     * The client signals success by returning null.
     */
    private <T> boolean download(S3MergeData<T> s3MergeData) {
        return s3Client.download(s3MergeData.getRemoteFileName(), s3MergeData.getLocalFilePath()) == null;
    }

    private <T> boolean update(S3MergeData<T> s3MergeData) {
        boolean valid = new MergeTask<T>().merge(s3MergeData);
        // Deleting the rejected file means needDownload finds no local file next time, so the
        // following merge downloads it again.
        if (!valid) {
            File localFile = new File(s3MergeData.getLocalFilePath());
            if(localFile.isFile() && localFile.exists()) {
                localFile.delete();
            }
        }
        return valid;
    }

    private void logDownloadDataFailed(String dataType) {
        Bundle bundle = new Bundle();
        bundle.putString("data_type", dataType);
        AppApplication.get().getFirebaseAnalytics().logEvent("download_data_failed", bundle);
    }

    private void logUpdateDataFailed(String dataType) {
        Bundle bundle = new Bundle();
        bundle.putString("data_type", dataType);
        AppApplication.get().getFirebaseAnalytics().logEvent("update_data_failed", bundle);
    }

    /**
     * Callbacks for one data set: where the files are, how to read and parse the records, how to
     * match and merge them, and how to persist the changes.
     */
    public interface S3MergeData<T> {
        String getRemoteFileName();
        String getLocalFilePath();
        List<T> readLocalData();
        List<T> parseRemoteData();
        T findInList(T search, List<T> list);
        T mergeData(T local, T remote);
        boolean create(T data);
        boolean update(T data);
        boolean delete(T data);
    }
}
