/*
 * Writes workout samples as comma-separated lines to a CSV file in the workout folder, and reads
 * such files back into the public data list. Each instance holds one file path and an appending
 * writer that is opened on the first addRecord and closed by finish or delete. When the user's
 * unit setting is 1, speed and distance go through Units.convert one way before writing and the
 * opposite way after reading. init() starts a new file; init(path) also runs the constructor
 * first, so a new timestamped file is created before filePath is replaced and the given file is
 * loaded.
 */
package com.qualario.jetblackpro.uploadsession;

import android.text.TextUtils;

import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.sdcard.FileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WorkoutFileHandler {
    public List<WorkoutRecorder> data = new ArrayList<>();

    private BufferedWriter writer;
    private String filePath;

    /**
     * Makes sure the workout folder exists, then creates an empty file named after the current
     * time in milliseconds; a clock of 1234 gives "1234.csv". If the folder is missing and cannot
     * be created, it returns early and filePath stays null.
     */
    private WorkoutFileHandler() {
        if (!new File(Key.FOLDER_WORKOUT_PATH).isDirectory()) {
            if (FileManager.createNewFolder(Key.FOLDER_ROOT_PATH, "workout")) {
                Log.d("create folder " + Key.FOLDER_WORKOUT_PATH + " success");
            } else {
                Log.e("Can't create folder workout " + Key.FOLDER_WORKOUT_PATH);
                return;
            }
        } else {
            Log.d("folder " + Key.FOLDER_WORKOUT_PATH + " is exist");
        }
        long now = System.currentTimeMillis();
        filePath = Key.FOLDER_WORKOUT_PATH + File.separator + String.valueOf(now) + ".csv";
        if (FileManager.createNewFile(filePath)) {
            Log.d("create file workout " + filePath);
        } else {
            Log.e("can't create file workout" + filePath);
        }
    }

    public static WorkoutFileHandler init(String filePath){
        WorkoutFileHandler fileHandler = new WorkoutFileHandler();
        fileHandler.filePath = filePath;
        fileHandler.readRecord(filePath);
        return fileHandler;
    }

    public static WorkoutFileHandler init(){
        return new WorkoutFileHandler();
    }

    /**
     * Appends one entry as a line of text and flushes it at once, so every written sample is
     * already in the file even if finish is never called.
     */
    public void addRecord(WorkoutRecorder entry) {
        int unitType = UserDefaults.getInstance().unit();
        // With unit setting 1, a converted copy is built from the entry and used instead, so the
        // caller's object keeps its original values. readRecord applies the opposite conversion.
        if(unitType == 1){
            float speedImperial = Units.convert(entry.getSpeed(), 1, 0, 3);
            float distanceImperial = Units.convert(entry.getDistance(), 1, 0, 0);
            entry = new WorkoutRecorder.WorkoutRecorderBuilder(entry)
                    .speed(speedImperial)
                    .distance(distanceImperial)
                    .build();
        }
        String line = entry.toString();
        // The writer opens in append mode on first use, so earlier lines are kept. If it cannot be
        // opened, this record is dropped.
        if (writer==null ){
            File fileRecord = new File(filePath);
            try {
                writer = new BufferedWriter(new FileWriter(fileRecord, true));
            } catch (IOException e) {
                Log.e(e.toString());
                return;
            }
        }

        try {
            writer.write(line);
            writer.newLine();
            writer.flush();
            Log.d("written workout file with line: " + line);
        } catch (IOException e) {
            Log.e(e.toString());
            try {
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Parses each line in the column order written by WorkoutRecorder.toString and appends the
     * entries to data without clearing what is already there.
     */
    public void readRecord(String path) {
        FileInputStream fstream = null;
        int unitType = UserDefaults.getInstance().unit();
        try {
            fstream = new FileInputStream(new File(path));
            InputStreamReader is = new InputStreamReader(fstream);
            BufferedReader br = new BufferedReader(is);

            String line;
            while ((line = br.readLine()) != null) {
                if(TextUtils.isEmpty(line)) continue;
                String[] args = line.split(",");
                // Lines without exactly six fields are skipped, as is the header from createHeader.
                if (args.length != WorkoutRecorder.NUMBER_FIELDS) continue;
                // The header line also has six fields, so it is recognised by its first column
                // instead.
                if ("timestamp".equals(args[0])) continue;
                float speed = Float.valueOf(args[1]);
                float distance = Float.valueOf(args[4]);
                // Reverses the conversion addRecord applies, so the entries hold values in the
                // unit the user has selected.
                if(unitType == 1){
                    speed = Units.convert(speed, 0, 1, 3);
                    distance = Units.convert(distance, 0, 1, 0);
                }
                WorkoutRecorder entry = new WorkoutRecorder.WorkoutRecorderBuilder()
                        .timeStamp(Float.valueOf(args[0]))
                        .speed(speed)
                        .cadence(Float.valueOf(args[2]))
                        .power(Float.valueOf(args[3]))
                        .distance(distance)
                        .heartRate(Float.valueOf(args[5]))
                        .build();
                Log.d("read recorder " + entry.toString());
                data.add(entry);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fstream != null) {
                try {
                    fstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the largest timestamp times 1000, treating timestamps as seconds; 12.5 gives 12500.
     * It sorts data in place, newest first, so the list order changes. An empty list returns 0.
     */
    public long getLastTimeMillisecond() {
        if (data == null || data.size() == 0) return 0;
        Collections.sort(data, new Comparator<WorkoutRecorder>() {
            @Override
            public int compare(WorkoutRecorder o1, WorkoutRecorder o2) {
                return Float.compare(o2.getTimeStamp(), o1.getTimeStamp());
            }
        });
        return (long) (data.get(0).getTimeStamp() * 1000);
    }

    /**
     * Builds a header line whose speed and distance labels follow the current unit setting. It
     * uses the same unit codes (0 for distance, 3 for speed) that the conversions use. addRecord
     * does not write this header.
     */
    public static String createHeader(){
        int unitType = UserDefaults.getInstance().unit();
        String distanceUnit = Units.unitTypeName(0, unitType);
        String speedUnit = Units.unitTypeName(3, unitType);
        return String.format("timestamp,%s,rpm,W,%s,bpm", speedUnit, distanceUnit);
    }

    public void finish() {
        if (writer == null) return;
        Log.d("finish write workout file");
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(e.toString());
        }
    }

    /**
     * Closes the writer before removing the file so no open stream is left on it.
     */
    public void delete(){
        finish();
        new File(filePath).delete();
        Log.d("delete workout file " + filePath);
    }

    public String getFilePath() {
        return filePath;
    }
}
