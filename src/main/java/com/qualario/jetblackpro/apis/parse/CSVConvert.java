/*
 * Turns the rows of a CSV file into SessionProgressDataModel objects. parseSessionProgressData
 * reads a file through parseCSV and then maps each row's columns by position. Column 0 is an
 * hh:mm:ss time, which is converted to seconds. Columns 1 to 6 are the text, goal RPM, goal
 * intensity, goal PRE, gearing and custom action. A second parseCSV overload reads a fixed asset
 * file instead of a path. A read error is printed, and the rows read before it are kept.
 */
package com.qualario.jetblackpro.apis.parse;

import android.content.Context;

import au.com.bytecode.opencsv.CSVReader;

import com.qualario.jetblackpro.models.SessionProgressDataModel;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVConvert {

    /**
     * Builds one model per CSV row, and no row is skipped, so a header row also becomes a model.
     * Each row needs at least seven columns, or data[6] throws ArrayIndexOutOfBoundsException,
     * which is not caught here. A missing file is already caught inside parseCSV as an
     * IOException, so this then returns an empty list rather than null.
     */
    public static List<SessionProgressDataModel> parseSessionProgressData(Context context, String filePath) {
        List<SessionProgressDataModel> list = null;
        try {
            List<String[]> csvDataList = parseCSV(context, filePath);

            if (csvDataList != null) {
                list = new ArrayList<>();

                for (String[] data : csvDataList) {

                    SessionProgressDataModel sessionProgressData = new SessionProgressDataModel();

                    String timeValue = data[0];

                    // Time is given as hh:mm:ss and stored in seconds
                    String[] timeSegments = timeValue.split("[:]");
                    // For example, "01:02:03" gives 1*3600 + 2*60 + 3 = 3723. Any other segment
                    // count, such as "02:03", stores -1. A non-numeric segment throws
                    // NumberFormatException, which is not caught.
                    if (timeSegments.length == 3) {
                        sessionProgressData.setTime(
                                Integer.parseInt(timeSegments[0]) * 60 * 60
                                        + Integer.parseInt(timeSegments[1]) * 60
                                        + Integer.parseInt(timeSegments[2]));
                    } else {
                        sessionProgressData.setTime(-1);
                    }

                    sessionProgressData.setText(data[1]);
                    sessionProgressData.setGoalRPM(data[2]);
                    sessionProgressData.setGoalIntensity(data[3]);
                    sessionProgressData.setGoalPRE(data[4]);
                    sessionProgressData.setGearing(data[5]);
                    sessionProgressData.setCustomAction(data[6]);

                    list.add(sessionProgressData);
                }

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The Context argument is not used. Each element holds one row's fields as CSVReader split
     * them, and rows keep their file order. If reading fails partway through, the rows read before
     * the error are still returned.
     */
    public static List<String[]> parseCSV(Context context, String filePath) throws FileNotFoundException {
        List<String[]> data = new ArrayList<>();
        try {
            FileReader in = new FileReader(filePath);
            CSVReader reader = new CSVReader(in);
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                data.add(nextLine);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Runs the same row loop as the path overload, but reads the named asset through the Context's
     * AssetManager. The text is decoded with InputStreamReader's default charset.
     */
    public static List<String[]> parseCSV(Context context) throws FileNotFoundException {
        List<String[]> data = new ArrayList<>();
        try {
            CSVReader reader = new CSVReader(new InputStreamReader(context.getAssets().open("anaerobic_madness.csv")));
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                data.add(nextLine);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }
}
