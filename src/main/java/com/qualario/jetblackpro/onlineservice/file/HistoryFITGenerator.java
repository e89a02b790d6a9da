/*
 * Converts a recorded workout's CSV into a FIT activity file in the workout folder and returns it,
 * or null on failure. onGenerateFile reads the rows through WorkoutFileHandler, then writes
 * messages to one FileEncoder in a fixed order: file ID, an optional user profile, a workout START
 * event, one record per row, and a STOP event. Record times are the history's start date plus each
 * row's offset in seconds. The encoder must be closed for the file to be finished.
 */
package com.qualario.jetblackpro.onlineservice.file;

import android.text.TextUtils;

import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.Gender;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.UserProfileMesg;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.AthleteModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.sdcard.FileManager;
import com.qualario.jetblackpro.utils.text.DateUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * this class is used to export history to .FIT file
 */
public class HistoryFITGenerator implements HistoryFileGenerator.OnGenerateFile {

	@Override
	public File onGenerateFile(String fileName, String csvFilePath, HistoryModel history) {
		// get all workouts from csv file
		List<WorkoutRecorder> workouts = WorkoutFileHandler.init(csvFilePath).data;
		// A null or empty row list ends here, so every later step, including workouts.get(size -
		// 1) for the STOP event, has at least one row.
		if (workouts != null) {
			if (workouts.size() == 0) {
				return null;
			}
		} else {
			return null;
		}

		// encode log
		DateTime sessionStartTime = new DateTime(history.getDate());
		if (TextUtils.isEmpty(fileName)) {
			fileName = String.format(System.currentTimeMillis() + ".fit");
		}
		// A null from forceCreateNewFile ends the export before any encoding.
		File fileFIT = FileManager.forceCreateNewFile(new File(Key.FOLDER_WORKOUT_PATH), fileName);

		// check file
		if (fileFIT == null) {
			return null;
		}
		// init encoder
		FileEncoder encode = new FileEncoder(fileFIT);

		//Every FIT file MUST contain a File ID message
		FileIdMesg fileIdMesg = new FileIdMesg();
		fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
		fileIdMesg.setManufacturer(1);
		fileIdMesg.setTimeCreated(sessionStartTime);

		encode.write(fileIdMesg);

		// get athlete
		AthleteModel athlete = AthleteModel.findAthlete();
		Date today = Calendar.getInstance().getTime();
		// With no stored athlete no profile message is written, but the file is still produced.
		if (athlete != null) {
			UserProfileMesg userProfileMesg = new UserProfileMesg();
			// A sex of 1 maps to MALE and every other value maps to FEMALE. Age is the whole years
			// between the birth date and today, cast to short.
			userProfileMesg.setGender(athlete.getSex() == 1 ? Gender.MALE : Gender.FEMALE);
			userProfileMesg.setAge((short) DateUtil.dateDistance(today, athlete.getDob(), true).years);
			userProfileMesg.setWeight(athlete.getWeight());
			String userName = userProfileMesg.getName();
			if (!TextUtils.isEmpty(userName)) {
				try {
					String decodeName = new String(userName.getBytes("UTF-8"), "UTF-8");
					userProfileMesg.setFriendlyName(decodeName);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					userProfileMesg.setFriendlyName("");
				}
			} else {
				userProfileMesg.setFriendlyName("");
			}
			encode.write(userProfileMesg);
		}

		//Timer Events are a BEST PRACTICE for FIT ACTIVITY files
		EventMesg eventMesg = new EventMesg();
		eventMesg.setTimestamp(sessionStartTime);
		eventMesg.setEvent(Event.WORKOUT);
		eventMesg.setEventType(EventType.START);
		encode.write(eventMesg);

		//Every FIT ACTIVITY file MUST contain at least one Record message
		//But it is BEST PRACTICE to record as many messages as are recorded in the
		//original source.
		int size = workouts.size();
		int unit = UserDefaults.getInstance().unit();
		long sessionStartTimeC = history.getDate().getTime();
		Calendar calendar = Calendar.getInstance();
		for (WorkoutRecorder workout : workouts) {
			RecordMesg recordMesg = new RecordMesg();
			// Offsets are seconds from the session start. A row at 12.5 with a start of T gives T
			// + 12500 ms, and the long cast drops any fraction below a millisecond.
			calendar.setTimeInMillis(sessionStartTimeC + ((long) (workout.getTimeStamp() * 1000)));
			DateTime dateTime = new DateTime(calendar.getTime());

			recordMesg.setTimestamp(dateTime);
			// Heart rate and cadence are cast to short and power to int, which drops fractions, so
			// 142.9 becomes 142.
			recordMesg.setHeartRate((short) workout.getHeartRate());
			recordMesg.setCadence((short) workout.getCadence());
			float distance = workout.getDistance();
			// When the user's unit setting is 1, the stored distance first goes through
			// Units.convert. The result is then scaled by 1000, so 2.5 becomes 2500 metres.
			if(unit == 1){
				distance = Units.convert(distance, 1, 0, 0);
			}
			recordMesg.setDistance(distance * 1000);
			recordMesg.setPower((int)workout.getPower());

			encode.write(recordMesg);
		}

		//Add the closing timer event to the Timer Events
		EventMesg stopEventMesg = new EventMesg();
		// Uses the same offset rule on the last row, so the STOP time equals the final record's
		// timestamp.
		calendar.setTimeInMillis(history.getDate().getTime() + ((long) (workouts.get(size - 1).getTimeStamp() * 1000)));
		DateTime dateTime = new DateTime(calendar.getTime());
		stopEventMesg.setTimestamp(dateTime);
		stopEventMesg.setEvent(Event.WORKOUT);
		stopEventMesg.setEventType(EventType.STOP);
		encode.write(stopEventMesg);

		// If closing throws FitRuntimeException, failure is reported as null.
		try {
			encode.close();
		} catch (FitRuntimeException e) {
			Log.e("Error closing encode.");
			return null;
		}
		return fileFIT;
	}
}
