/*
 * Reports a CSV download's result: the local file path, or failure.
 */
package com.qualario.jetblackpro.apis.amazon;

public interface DownloadCsvCallback {
    void onDownloadFileSuccess(String filePath);
    void onDownloadFailed();
}
