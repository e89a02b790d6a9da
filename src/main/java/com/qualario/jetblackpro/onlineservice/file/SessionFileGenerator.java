/*
 * Exports a custom session to a file through one AsyncTask job. generateZipFile pairs a
 * SessionZipGenerator with a GenerateFileTask, whose doInBackground passes the session's title and
 * the session to the generator. The result, null included, is passed to onGenerateSuccess.
 */
package com.qualario.jetblackpro.onlineservice.file;

import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.utils.bitmap.resource.AsyncTask;

import java.io.File;

public class SessionFileGenerator {

	/**
	 * Only the latest task is kept, because each call replaces the reference.
	 */
	private GenerateFileTask task;

	public void generateZipFile(SessionModel customSession, OnGenerate onGenerate){
		OnGenerateFile fileGenerator = new SessionZipGenerator();
		task = new GenerateFileTask(customSession, fileGenerator, onGenerate);
		// execute gets no arguments, so filePath stays empty and the session title serves as the
		// file name.
		task.execute();
	}

	private class GenerateFileTask extends AsyncTask<String, Integer, File> {

		private SessionModel customSession;
		private OnGenerate onGenerate;
		private OnGenerateFile fileGenerator;

		GenerateFileTask(SessionModel customSession, OnGenerateFile fileGenerator, OnGenerate onGenerate) {
			this.customSession = customSession;
			this.fileGenerator = fileGenerator;
			this.onGenerate = onGenerate;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected File doInBackground(String... filePath) {
			// A null session or generator gives a null result.
			if (customSession != null && fileGenerator != null) {
				final String title = customSession.getTitle();
				return fileGenerator.onGenerateFile(title, customSession);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(File file) {
			super.onPostExecute(file);
			if (onGenerate != null) {
				onGenerate.onGenerateSuccess(file);
			}
		}
	}

	interface OnGenerateFile {
		File onGenerateFile(String title, SessionModel customSession);
	}
}
