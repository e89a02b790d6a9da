/*
 * Imports a custom session from a ZIP file as an AsyncTask job. importZipFile runs a
 * SessionZipImport through an ImportSessionTask, whose importFile returns an error message.
 * onPostExecute then calls onImportError when that message is non-empty, or onImportSuccess when
 * it is null or empty.
 */
package com.qualario.jetblackpro.onlineservice.file;

import android.text.TextUtils;

import com.qualario.jetblackpro.utils.bitmap.resource.AsyncTask;

import java.io.File;

public class SessionFileImport {

	/**
	 * Holds only the most recent import task.
	 */
	private ImportSessionTask task;

	public void importZipFile(File file, OnImportSession onImport) {
		ImportCustomSession fileImport = new SessionZipImport();
		task = new ImportSessionTask(fileImport, onImport);
		task.execute(file);
	}

	/**
	 * import session task
	 */
	private class ImportSessionTask extends AsyncTask<File, Void, String> {

		private OnImportSession onImportSession;
		private ImportCustomSession fileImport;

		ImportSessionTask(ImportCustomSession fileImport, OnImportSession onImportSession) {
			this.fileImport = fileImport;
			this.onImportSession = onImportSession;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(File... files) {
			// Only the first file given to execute is imported.
			return fileImport.importFile(files[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);
			// TextUtils.isEmpty treats null and "" alike, so either one counts as success.
			if (!TextUtils.isEmpty(error)) {
				onImportSession.onImportError(error);
			} else {
				onImportSession.onImportSuccess();
			}
		}
	}

	/**
	 * Imports a session from a file; returns an error message, or an empty value on success
	 */
	interface ImportCustomSession {
		String importFile(File file);
	}
}
