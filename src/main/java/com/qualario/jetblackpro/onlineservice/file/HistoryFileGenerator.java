/*
 * Runs history exports as AsyncTask jobs. Each generate method pairs a format generator (FIT, PWX
 * or ZIP) with a GenerateFileTask, starts it with the requested file name and keeps it in tasks.
 * The task's doInBackground calls the generator. onPostExecute turns a non-null File into
 * onGenerateSuccess and a null into onGenerateFailure. destroy cancels every tracked task and
 * empties the list.
 */
package com.qualario.jetblackpro.onlineservice.file;

import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.utils.bitmap.resource.AsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryFileGenerator {
	/**
	 * Holds every task started by this instance, finished ones included, until destroy clears it.
	 */
	private List<GenerateFileTask> tasks;

	public HistoryFileGenerator() {
		tasks = new ArrayList<>();
	}

	/**
	 * generate history FIT file
	 */
	public void generateFITFile(String fileName, String csvFilePath, HistoryModel history, OnGenerate onGenerate) {
		// A new generator is made per call, so a generator that keeps per-export fields, like the
		// PWX one, is never shared between tasks.
		HistoryFITGenerator fileGenerator = new HistoryFITGenerator();
		GenerateFileTask generateFileTask = new GenerateFileTask(csvFilePath, history, fileGenerator, onGenerate);
		// The name given to execute arrives in doInBackground as filePath[0].
		generateFileTask.execute(fileName);
		tasks.add(generateFileTask);
	}

	/**
	 * generate history PWX file
	 */
	public void generatePWXFile(String fileName, String csvFilePath, HistoryModel history, OnGenerate onGenerate) {
		OnGenerateFile fileGenerator = new HistoryPWXGenerator();
		GenerateFileTask generateFileTask = new GenerateFileTask(csvFilePath, history, fileGenerator, onGenerate);
		generateFileTask.execute(fileName);
		tasks.add(generateFileTask);
	}

	/**
	 * generate history ZIP File
	 */
	public void generateZIPFile(String fileName, String csvFilePath, HistoryModel history, OnGenerate onGenerate) {
		OnGenerateFile fileGenerator = new HistoryZipGenerator();
		GenerateFileTask generateFileTask = new GenerateFileTask(csvFilePath, history, fileGenerator, onGenerate);
		generateFileTask.execute(fileName);
		tasks.add(generateFileTask);
	}

	/**
	 * Tasks already cancelled are skipped, and cancel(true) asks running ones to stop.
	 */
	public void destroy() {
		for (GenerateFileTask task : tasks) {
			if (task != null && !task.isCancelled()) {
				task.cancel(true);
			}
		}
		tasks.clear();
	}

	/**
	 * get standard file name, ex: history_name_MM_dd_yyyy_HH_mm_ss.fit
	 */
	public String genStandardFileName(HistoryModel history, String fileType) {
		// Requires a non-null title. Only spaces become underscores before lower-casing, so "Hill
		// Climb" with type "fit" gives "hill_climb_MM_dd_yyyy_HH_mm_ss.fit" with the date fields
		// filled in.
		String historyName = history.getTitle().replace(' ', '_').toLowerCase();
		// Locale.ENGLISH keeps the digit format independent of the device locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_MM_dd_yyyy_HH_mm_ss", Locale.ENGLISH);
		String dateString = simpleDateFormat.format(history.getDate());
		return historyName + dateString + "." + fileType;
	}

	private class GenerateFileTask extends AsyncTask<String, Integer, File> {
		private String fileCsvPath;
		private HistoryModel history;
		private OnGenerateFile fileGenerator;
		private OnGenerate onGenerate;

		public GenerateFileTask(String fileCsvPath, HistoryModel history, OnGenerateFile fileGenerator, OnGenerate onGenerate) {
			this.fileCsvPath = fileCsvPath;
			this.history = history;
			this.onGenerate = onGenerate;
			this.fileGenerator = fileGenerator;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected File doInBackground(String... filePath) {
			if (fileGenerator != null) {
				return fileGenerator.onGenerateFile(filePath[0], fileCsvPath, history);
			} else {
				return null;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(File file) {
			super.onPostExecute(file);
			// With no callback the result is dropped. A null file from any generator failure goes
			// to onGenerateFailure.
			if (onGenerate != null) {
				if (file != null) {
					onGenerate.onGenerateSuccess(file);
				} else {
					onGenerate.onGenerateFailure();
				}
			}
		}
	}

	/**
	 * Implemented by each format generator. It returns the written file, or null on failure.
	 */
	interface OnGenerateFile {
		File onGenerateFile(String filePath, String csvFilePath, HistoryModel history);
	}
}
