/*
 * Builds a PWX XML document from a history summary plus one sample per row of its workout CSV,
 * then writes it to the workout folder. onGenerateFile first stores the parsed rows and the
 * history in fields. It then joins the section builders in document order: header (which opens pwx
 * and workout), athlete, sport type, title, device, start time, summary, samples, and footer
 * (which closes both). The builders read those fields, so they only work after onGenerateFile sets
 * them, and an instance holds one export's state at a time. It returns the file, or null on empty
 * input or a write failure.
 */
package com.qualario.jetblackpro.onlineservice.file;

import android.text.TextUtils;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.AthleteModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;
import com.qualario.jetblackpro.utils.AppUtil;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.hardware.DeviceUtil;
import com.qualario.jetblackpro.utils.sdcard.FileManager;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class HistoryPWXGenerator implements HistoryFileGenerator.OnGenerateFile {

	/**
	 * Set at the start of each export and read by title, time and summary.
	 */
	private HistoryModel history;
	/**
	 * Parsed CSV rows, read by sampleFor.
	 */
	private List<WorkoutRecorder>data;

	@Override
	public File onGenerateFile(String fileName, String csvFilePath, HistoryModel history) {
		// get workout from file csv
		List<WorkoutRecorder> records = WorkoutFileHandler.init(csvFilePath).data;
		if (records != null) {
			if (records.size() == 0) {
				return null;
			}
		} else {
			return null;
		}

		// These must be assigned before the builders below run.
		this.data = records;
		this.history = history;
		String headerStr = header();
		StringBuilder xmlFile = new StringBuilder();
		xmlFile.append(headerStr)
				.append(athlete())
				.append(sportType())
				.append(title())
				.append(device())
				.append(time())
				.append(summary())
				.append(sampleFor())
				.append(footer());

		// save file
		if (TextUtils.isEmpty(fileName)) {
			fileName = String.format(System.currentTimeMillis() + ".pwx");
		}

		// init file
		File fileXML = FileManager.forceCreateNewFile(new File(Key.FOLDER_WORKOUT_PATH), fileName);
		if (fileXML == null) {
			return null;
		}

		// init output stream
		try {
			FileOutputStream outputStream = new FileOutputStream(fileXML);
			// getBytes() uses the platform default charset. Any IOException from opening or
			// writing, FileNotFoundException included, makes the result null.
			outputStream.write(xmlFile.toString().getBytes());
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fileXML = null;
		} catch (IOException e) {
			e.printStackTrace();
			fileXML = null;
		}
		return fileXML;
	}

	/**
	 * get file header
	 */
	private String header() {
		StringBuilder headerXml = new StringBuilder();
		// The two format arguments are the app name and version, placed in the creator attribute.
		headerXml.append(String.format("<pwx xmlns=\"http://www.peaksware.com/PWX/1/0\" xmlns:xsi=\"http://www.w3" +
				".org/2001/XMLSchema-instance\" "
						+ "xsi:schemaLocation=\"http://www.peaksware" +
						".com/PWX/1/0 "
						+
						"http://www" +
						".peaksware.com/PWX/1/0/pwx.xsd\" version=\"1.0\" creator=\"trainerapp.example %s " +
						"%s\">\n",
				AppUtil.getAppName(AppApplication.get()), AppUtil.getVersionApp(AppApplication.get())));

		headerXml.append("<workout>\n");
		return headerXml.toString();
	}

	/**
	 * get athlete info
	 */
	private String athlete() {
		StringBuilder athlete = new StringBuilder();
		AthleteModel athleteModel = AthleteModel.findAthlete();
		// Without an athlete record, %s renders the name as the text "null" and the weight as 0.
		athlete.append("<athlete>\n")
				.append(String.format("<name>%s</name>\n", athleteModel == null ? null : athleteModel.getName()))
				.append(String.format("<weight>%s</weight>\n",
						athleteModel == null ? 0 : athleteModel.getWeight())).append
				("</athlete>\n");
		return athlete.toString();
	}

	/**
	 * append title
	 */
	private String title() {
		// The title is XML escaped before it is inserted.
		String title = history.getTitle();
		// A null title is rendered by %s as the text "null" inside cmt.
		String titleStr = String.format("<cmt>%s</cmt>\n", title == null ? null : TextUtils.htmlEncode(title));
		return titleStr;
	}

	private String device() {
		// append device
		String deviceInfo = String.format("<device id=\"%s\">\n",
				DeviceUtil.getDeviceId(AppApplication.get()));
		deviceInfo += "<make>trainerapp.example</make>\n";
		deviceInfo += String.format("<model>%s</model>\n", AppUtil.getAppName(AppApplication.get()));
		deviceInfo += "</device>\n";
		return deviceInfo;
	}

	/**
	 * append time
	 */
	private String time() {
		// Date and time are formatted separately and joined with T, giving yyyy-MM-ddTHH:mm:ss
		// with no zone offset.
		String dateStr = StringUtil.dateWithFormat("yyyy-MM-dd", history.getDate())
				+ "T" + StringUtil.dateWithFormat("HH:mm:ss", history.getDate());
		dateStr = String.format("<time>%s</time>\n", dateStr);
		return dateStr;
	}

	private String summary() {
		StringBuilder time = new StringBuilder();
		time.append("<summarydata>\n")
				.append(String.format("<beginning>%s</beginning>\n", "0.0"))
				.append(String.format("<duration>%f</duration>\n", history.getTime()));
		int unit = UserDefaults.getInstance().unit();
		float distance = history.getDistance();
		// When the unit setting is 1 the value is first routed through Units.convert. Scaling by
		// 1000 then gives metres, so 42.5 becomes 42500.000000.
		if (unit == 1) {
			distance = Units.convert(distance, 1, 0, 0);
		}
		time.append(String.format("<dist>%f</dist>\n", distance * 1000));
		// The minimums for heart rate, power and cadence are always written as 0.
		time.append(String.format("<hr max=\"%f\" min=\"0\" avg=\"%f\"/>\n", history.getHeartRateMax(), history
				.getHearRateAve()));
		// convert speed from km/h to m/s
		float speedMax = history.getSpeedMax();
		float speedAve = history.getSpeedAve();
		if(unit == 1){
			speedMax = Units.convert(speedMax, 1, 0, 3);
			speedAve = Units.convert(speedAve, 1, 0, 3);
		}
		// Multiplying by 1000 and dividing by 60 twice turns km/h into m/s, so 36 becomes 36000 /
		// 3600 = 10.000000.
		time.append(String.format("<spd max=\"%f\" min=\"0\" avg=\"%f\"/>\n", speedMax * 1000 / 60 / 60,
				speedAve * 1000 / 60 / 60));
		time.append(String.format("<pwr max=\"%f\" min=\"0\" avg=\"%f\"/>\n", history.getPowerMax(), history
				.getPowerAve()));
		time.append(String.format("<cad max=\"%f\" min=\"0\" avg=\"%f\"/>\n", history.getCadenceMax(), history
				.getCadenceAve()));
		time.append("</summarydata>\n");
		return time.toString();
	}

	/**
	 * get sampleFor
	 */
	private String sampleFor() {
		StringBuilder stringBuilder = new StringBuilder();
		int unit = UserDefaults.getInstance().unit();
		// Writes one sample element per CSV row, in file order.
		for (WorkoutRecorder workout : data) {
			stringBuilder.append("<sample>\n");
			// The offset keeps one decimal, so 12.34 prints as 12.3. Heart rate, power and cadence
			// use %.0f, which rounds, so 142.6 prints as 143.
			stringBuilder.append(String.format("<timeoffset>%.1f</timeoffset>\n", workout.getTimeStamp()));
			stringBuilder.append(String.format("<hr>%.0f</hr>\n", workout.getHeartRate()));
			float speed = workout.getSpeed();
			if(unit == 1){
				speed = Units.convert(speed, 1, 0, 3);
			}
			stringBuilder.append(String.format("<spd>%f</spd>\n", speed * 1000 / 60 / 60)); // M/s
			float distance = workout.getDistance();
			if(unit == 1){
				distance = Units.convert(distance, 1, 0, 0);
			}
			stringBuilder.append(String.format("<dist>%f</dist>\n", distance * 1000)); // m
			stringBuilder.append(String.format("<pwr>%.0f</pwr>\n", workout.getPower()));
			stringBuilder.append(String.format("<cad>%.0f</cad>\n", workout.getCadence()));
			stringBuilder.append("</sample>\n");
		}
		return stringBuilder.toString();
	}

	/**
	 * Closes the workout and pwx elements opened by header.
	 */
	private String footer() {
		return "</workout>\n" + "</pwx>";
	}

	/**
	 * Every export is labelled Bike.
	 */
	private String sportType() {
		return "<sportType>Bike</sportType>\n";
	}
}
