/*
 * Packs a history's workout rows into a ZIP holding one CSV. onGenerateFile reads the rows from
 * the source CSV and creates the empty ZIP file. It then writes a fresh CSV, named after the
 * sanitized history title, with WorkoutFileHandler's header and one line per row, and compresses
 * that CSV into the ZIP. It returns the ZIP, or null when the input is empty or a file step fails.
 */
package com.qualario.jetblackpro.onlineservice.file;

import android.text.TextUtils;

import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.sdcard.Compress;
import com.qualario.jetblackpro.utils.sdcard.FileManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class HistoryZipGenerator implements HistoryFileGenerator.OnGenerateFile {

	@Override
	public File onGenerateFile(String fileName, String csvFilePath, HistoryModel history) {

		List<WorkoutRecorder> records = WorkoutFileHandler.init(csvFilePath).data;
		// check
		if (records != null) {
			if (records.size() == 0) {
				return null;
			}
		} else {
			return null;
		}

		// init file name
		if (TextUtils.isEmpty(fileName)) {
			fileName = String.format(System.currentTimeMillis() + ".zip");
		}

		File fileZIP = new File(Key.FOLDER_WORKOUT_PATH);
		// create zip file
		fileZIP = FileManager.forceCreateNewFile(fileZIP, fileName);
		if (fileZIP == null) {
			return null;
		}

		// create csv file
		File fileCSV = new File(Key.FOLDER_WORKOUT_PATH);
		// The name comes from encodeHistoryTitleToFileName, so two histories whose titles sanitize
		// alike share one CSV path.
		fileCSV = FileManager.forceCreateNewFile(fileCSV, encodeHistoryTitleToFileName(history) + ".csv");
		if (fileCSV == null) {
			return null;
		}

		// store workout
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(fileCSV));
			writer.write(WorkoutFileHandler.createHeader()); // header
			writer.newLine();
			// row object
			for (WorkoutRecorder workout : records) {
				// The column layout is whatever WorkoutRecorder.toString produces, under the
				// header from createHeader.
				writer.write(workout.toString());
				writer.newLine();
			}
		} catch (IOException e) {
			Log.e(e.toString());
			return null;
		} finally {
			// close stream
			if (writer != null) {
				// Closing flushes the buffered rows, and this must happen before Compress reads
				// the CSV.
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		// compress csv file into the zip file
		new Compress(new String[]{fileCSV.getAbsolutePath()}, fileZIP.getAbsolutePath()).zip();
		return fileZIP;
	}

	/**
	 * make history title to file name
	 */
	public String encodeHistoryTitleToFileName(HistoryModel historyModel) {
		String titleName;
		if (historyModel != null && !TextUtils.isEmpty(historyModel.getTitle())) {
			// Every character other than an ASCII letter, digit, dot or hyphen becomes an
			// underscore, so "Hill Climb #2" gives "Hill_Climb__2". A null history or an empty
			// title gives "untitled".
			titleName = historyModel.getTitle().replaceAll("[^a-zA-Z0-9.-]", "_");
		} else {
			titleName = "untitled";
		}
		return titleName;
	}
}
