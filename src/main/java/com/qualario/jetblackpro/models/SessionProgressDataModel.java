/*
 * Loads a session's progress CSV into the shared static list `data`, where, once expanded, each
 * entry covers one second of the session. `progressDataFromSession` parses a local file for custom
 * sessions or downloads one through `DownloadCsvTask`, retrying with a second file name on
 * failure, and reports success through the callback. `parse` reads rows with `parseCSV`, turns the
 * h:m:s column into seconds, and then `fillInTimeIntervals` repeats rows so that list positions
 * follow time. The static `session` must be set before parsing because the padding step reads its
 * length. The static query methods read whatever the last load left behind.
 */
package com.qualario.jetblackpro.models;

import au.com.bytecode.opencsv.CSVReader;

import com.qualario.jetblackpro.apis.amazon.DownloadCsvCallback;
import com.qualario.jetblackpro.apis.amazon.DownloadCsvTask;
import com.qualario.jetblackpro.listeners.SessionProgressDataCallback;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/* Defines data structure needed to store data from a progress CSV file. */
public class SessionProgressDataModel
{
    public static final String RECOVERY = "RECOVERY";
    public static final String RECOVERY_PROMPT = "PROMPT";
    /**
     * Set by both loaders and read by fillInTimeIntervals to pad the list out to the session
     * length; clearData resets it to null.
     */
    public static SessionModel session;
    /**
     * Shared by every caller; after a successful parse, position i holds the row in effect at
     * second i, counting from the first row's time.
     */
    public static List<SessionProgressDataModel> data = new ArrayList<>();
    /**
     * Running minimum and maximum of goalPREFloat, widened in addProgressData; each loader resets
     * them, and clearData leaves them as they are.
     */
    private static float minLevel;
    private static float maxLevel;
    private int time;
    /**
     * Raw CSV strings from columns 1 to 5, stored without validation.
     */
    private String text, goalRPM, goalIntensity, goalPRE, gearing;
    /**
     * Numeric form of goalPRE; parse stores 0 when that column can't be read as a number.
     */
    private float goalPREFloat;
    private String customAction;
    private int power;
    private float resistance;

    public int getTime()
    {
        return time;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getGoalRPM()
    {
        return goalRPM;
    }

    public void setGoalRPM(String goalRPM)
    {
        this.goalRPM = goalRPM;
    }

    public String getGoalIntensity()
    {
        return goalIntensity;
    }

    public void setGoalIntensity(String goalIntensity)
    {
        this.goalIntensity = goalIntensity;
    }

    public String getGoalPRE()
    {
        return goalPRE;
    }

    public void setGoalPRE(String goalPRE)
    {
        this.goalPRE = goalPRE;
    }

    public String getGearing()
    {
        return gearing;
    }

    public void setGearing(String gearing)
    {
        this.gearing = gearing;
    }

    public float getGoalPREFloat()
    {
        return goalPREFloat;
    }

    public void setGoalPREFloat(float goalPREFloat)
    {
        this.goalPREFloat = goalPREFloat;
    }

    public String getCustomAction()
    {
        if(customAction == null)
            return "";
        return customAction;
    }

    public void setCustomAction(String customAction)
    {
        this.customAction = customAction;
    }

    public float getResistance()
    {
        return resistance;
    }

    public void setResistance(float resistance)
    {
        this.resistance = resistance;
    }

    public int getPower()
    {
        return power;
    }

    public void setPower(int power)
    {
        this.power = power;
    }

    public float getValueForGraphVerticalAxis(SessionModel session)
    {
        int sessionType = 10;
        if(session != null && session.getSessionType() != null)
            sessionType = session.getSessionType().getType();
        switch(sessionType)
        {
            case 10:
                return goalPREFloat;
            case 11:
                return power;
            case 12:
                return resistance;
        }
        return goalPREFloat;
    }

    @Override
    public String toString()
    {
        return "SessionProgressDataModel{" +
                "time=" + time +
                ", text='" + text + '\'' +
                ", goalRPM='" + goalRPM + '\'' +
                ", goalIntensity='" + goalIntensity + '\'' +
                ", goalPRE='" + goalPRE + '\'' +
                ", gearing='" + gearing + '\'' +
                ", goalPREFloat=" + goalPREFloat +
                ", customAction='" + customAction + '\'' +
                ", power=" + power +
                ", resistance=" + resistance +
                '}';
    }

    private static SessionProgressDataModel progressDataWithProgressData(SessionProgressDataModel originalModel)
    {
        SessionProgressDataModel psModelCopy = new SessionProgressDataModel();
        psModelCopy.setText(originalModel.getText());
        psModelCopy.setCustomAction(originalModel.getCustomAction());
        psModelCopy.setGearing(originalModel.getGearing());
        psModelCopy.setGoalIntensity(originalModel.getGoalIntensity());
        psModelCopy.setGoalPRE(originalModel.getGoalPRE());
        psModelCopy.setGoalPREFloat(originalModel.getGoalPREFloat());
        psModelCopy.setGoalRPM(originalModel.getGoalRPM());
        psModelCopy.setTime(originalModel.getTime());
        psModelCopy.setCustomAction(originalModel.customAction);
        psModelCopy.setPower(originalModel.getPower());
        psModelCopy.setResistance(originalModel.getResistance());
        return psModelCopy;
    }

    private static void addProgressData(SessionProgressDataModel psModel)
    {
        data.add(psModel);
        minLevel = Math.min(minLevel, psModel.getGoalPREFloat());
        maxLevel = Math.max(maxLevel, psModel.getGoalPREFloat());
    }

    public static void progressDataFromSession(SessionModel session, SessionProgressDataCallback callback)
    {
        boolean sessionHasCustomRC = session.isPRECustom() || session.isERGCustom() || session.isResistanceCustom();
        if (sessionHasCustomRC)
            progressDataFromCustomSession(session, callback);
        else
            progressDataFromAwsSession(session, callback);
    }

    private static void progressDataFromAwsSession(SessionModel session, SessionProgressDataCallback callback)
    {
        SessionProgressDataModel.session = session;
        data.clear();
        maxLevel = 0;
        minLevel = 10;
        final String fileCsvTransName = SessionProgressDataModel.session.getFileCsvTrans();
        final DownloadCsvTask downloadCsvTransTask = new DownloadCsvTask(fileCsvTransName);
        downloadCsvTransTask.execute(new DownloadCsvCallback(){
            @Override
            public void onDownloadFileSuccess(String csvFilePath)
            {
                downloadCsvTransTask.removeCallBack();
                boolean parsed = parse(csvFilePath);
                callback.processDataFromSession(parsed);
            }
            @Override
            public void onDownloadFailed()
            {
                downloadCsvTransTask.removeCallBack();
                String fileCsv = SessionProgressDataModel.session.getFileCsv();
                if(!fileCsvTransName.equals(fileCsv))
                {
                    final DownloadCsvTask downloadCsvTask = new DownloadCsvTask(fileCsv);
                    downloadCsvTask.execute(new DownloadCsvCallback(){
                        @Override
                        public void onDownloadFileSuccess(String csvFilePath)
                        {
                            downloadCsvTransTask.removeCallBack();
                            boolean parsed = parse(csvFilePath);
                            callback.processDataFromSession(parsed);
                        }
                        @Override
                        public void onDownloadFailed()
                        {
                            downloadCsvTransTask.removeCallBack();
                            callback.processDataFromSession(false);
                        }
                    });
                }
                else
                {
                    callback.processDataFromSession(false);
                }
            }
        });
    }

    private static void progressDataFromCustomSession(SessionModel session, SessionProgressDataCallback callback)
    {
        SessionProgressDataModel.session = session;
        data.clear();
        maxLevel = 10;
        minLevel = 0;
        try
        {
            String csvFilePath = session.getCsvFileForCustomSession();
            boolean parsed = parse(csvFilePath);
            callback.processDataFromSession(parsed);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            callback.processDataFromSession(false);
        }
    }

    public static boolean parse(String csvFilePath)
    {
        List<String[]> lines = null;
        try
        {
            lines = parseCSV(csvFilePath);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        if (lines != null)
        {
            for (String[] line : lines)
            {
                // parseCSV pads or cuts every row to the header width, so line.length is the
                // header's column count. A header under 7 columns skips every row, and line[0] is
                // null only when that row was shorter than the header.
                if (line.length < 7 || line[0] == null)
                    continue;
                SessionProgressDataModel model = new SessionProgressDataModel();
                // A time such as "0:05:30" becomes 0*3600 + 5*60 + 30 = 330 seconds. Any time that
                // doesn't split into exactly three numeric parts is stored as -1.
                String[] timeParts = line[0].split("[:]");
                if (timeParts.length == 3)
                {
                    try
                    {
                        int hours = Integer.parseInt(timeParts[0]);
                        int minutes = Integer.parseInt(timeParts[1]);
                        int seconds = Integer.parseInt(timeParts[2]);
                        int totalSeconds = hours * 60 * 60 + minutes * 60 + seconds;
                        model.setTime(totalSeconds);
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        model.setTime(-1);
                    }
                }
                else
                {
                    model.setTime(-1);
                }
                model.setText(line[1]);
                model.setGoalRPM(line[2]);
                model.setGoalIntensity(line[3]);
                model.setGoalPRE(line[4]);
                try
                {
                    float preFloat = StringUtil.parseFloat(line[4]);
                    model.setGoalPREFloat(preFloat);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                    model.setGoalPREFloat(0);
                }
                model.setGearing(line[5]);
                model.setCustomAction(line[6]);
                // Power (column 7) and resistance (column 8) are read only when the header is wide
                // enough; otherwise they stay 0.
                if(line.length > 7)
                {
                    int power = StringUtil.parseInteger(line[7]);
                    model.setPower(power);
                }

                if(line.length > 8)
                {
                    float resistance = StringUtil.parseFloat(line[8]);
                    model.setResistance(resistance);
                }
                addProgressData(model);
            }
            // Expands the rows into one entry per second; this must run after every row has been
            // added, because it pads between neighbours.
            fillInTimeIntervals();
        }

        return data != null && data.size() > 0;
    }

    private static List<String[]> parseCSV(String csvFilePath) throws FileNotFoundException
    {
        boolean firstLine = true;
        int rowSize = 0;
        String[] nextLine;
        String[] row;
        CSVReader reader = null;
        List<String[]> rows = new ArrayList<>();
        try
        {
            FileReader fileReader = new FileReader(csvFilePath);
            reader = new CSVReader(fileReader);
            do
            {
                nextLine = reader.readNext();
                if (nextLine != null)
                {
                    if (firstLine)
                    {
                        rowSize = nextLine.length;
                        firstLine = false;
                    }
                    else
                    {
                        row = new String[rowSize];
                        System.arraycopy(nextLine, 0, row, 0, Math.min(rowSize, nextLine.length));
                        rows.add(row);
                    }
                }
            }
            while (nextLine != null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return rows;
    }

    public static boolean isLastProgressDataRecord(SessionProgressDataModel model)
    {
        int indexOfLastRecord = data.size() - 1;
        int indexOfRecord = data.indexOf(model);
        return indexOfRecord == indexOfLastRecord;
    }

    private static void fillInTimeIntervals()
    {
        List<SessionProgressDataModel> prdModels = new ArrayList<>();
        for (int i = 0; i < data.size() - 1; i++)
        {
            SessionProgressDataModel currentModel = data.get(i);
            prdModels.add(currentModel);
            SessionProgressDataModel nextModel = data.get(i + 1);
            long timeDifference = nextModel.getTime() - currentModel.getTime();
            long numberOfIntervalsToAdd = timeDifference - 1;
            while (numberOfIntervalsToAdd > 0)
            {
                SessionProgressDataModel timeIntervalModel;
                if(currentModel.getCustomAction() != null)
                {
                    timeIntervalModel = progressDataWithProgressData(currentModel);
                }
                else
                {
                    timeIntervalModel = currentModel;
                }
                prdModels.add(timeIntervalModel);
                numberOfIntervalsToAdd--;
            }
        }
        if (data.size() > 0)
        {
            SessionProgressDataModel fillInRecord = data.get(data.size() - 1);
            prdModels.add(fillInRecord);


            while (prdModels.size() < fillInRecord.getTime())
            {
                SessionProgressDataModel timeIntervalModel;
                if(fillInRecord.getCustomAction() != null)
                {
                    timeIntervalModel = progressDataWithProgressData(fillInRecord);
                }
                else
                {
                    timeIntervalModel = fillInRecord;
                }
                prdModels.add(timeIntervalModel);
            }

            while (prdModels.size() < session.lengthAsTimeInterval())
            {
                SessionProgressDataModel timeIntervalModel;
                if(fillInRecord.getCustomAction() != null)
                {
                    timeIntervalModel = progressDataWithProgressData(fillInRecord);
                }
                else
                {
                    timeIntervalModel = fillInRecord;
                }
                prdModels.add(timeIntervalModel);
            }
        }

        // Replaces the contents in place instead of reassigning, so any code holding the `data`
        // reference sees the expanded list.
        data.clear();
        data.addAll(prdModels);
    }

    public static String description()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++)
        {
            String s = String.format("%s :%s\n", i, data.get(i));
            sb.append(s);
        }
        return sb.toString();
    }

    public static void clearData()
    {
        session = null;
        data.clear();
    }

    public static SessionProgressDataModel progressDataForTimeInterval(int interval)
    {
        if (data != null && Math.round(interval) < data.size() && Math.round(interval) >= 0)
        {
            return data.get(interval);
        }
        else
        {
            return null;
        }
    }

    public static float levelForTimeInterval(int interval)
    {
        SessionProgressDataModel model = progressDataForTimeInterval(interval);
        return model != null ? model.getGoalPREFloat() : -1;
    }

    public static int count()
    {
        return data.size();
    }

    public static int duration()
    {
        if (data != null && data.size() > 0)
        {
            return data.get(data.size() - 1).getTime() + 300;
        }
        else
        {
            return 0;
        }
    }

    public static boolean hasResistance()
    {
        if(data != null)
        {
            for (SessionProgressDataModel data : data)
            {
                if(data != null && data.getResistance() > 0)
                    return true;
            }
        }
        return false;
    }
}
