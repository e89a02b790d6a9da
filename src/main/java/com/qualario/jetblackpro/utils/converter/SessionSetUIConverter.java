/*
 * Builds the list of graph points for session set models, and provides effort axis bounds and
 * minute/millisecond conversions. Each set or rest becomes a pair of points with one effort value:
 * the first flagged true at the segment's start time, the second flagged false at its end. Times
 * build up from 0 across the session. convertSessionDataListToSessionGraphDataList builds the
 * whole list, optionally framed by a leading and a trailing model, and
 * addSessionDataToSessionGraphDataList inserts another model's points before the trailing pair.
 * getSetEffort and getRestEffort pick the effort field by effort type.
 */
package com.qualario.jetblackpro.utils.converter;

import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.SessionSetUIModel;

import java.util.ArrayList;
import java.util.List;

public class SessionSetUIConverter {

    // Effort types: 10 = perceived effort, 11 = target power, 12 = resistance
    public static float getMaxEffort(int effortType) {
        switch (effortType) {
            case 10:
                return 10.0f;
            case 11:
                return 500.0f;
            case 12:
                return 20.0f;
        }

        return 0.0f;
    }

    /**
     * The lower bound is 0 whatever the effort type.
     */
    public static float getMinEffort(int effortType) {
        return 0.0f;
    }

    public static ArrayList<SessionSetUIModel> convertSessionDataListToSessionGraphDataList(int effort, SessionSetModel positionZeroSessionSetModel, List<SessionSetModel> sessionDataList, SessionSetModel endPositionSessionSetModel) {
        ArrayList<SessionSetUIModel> sessionGraphDataList = new ArrayList<>();
        // Holds the end of the last segment added, so each segment starts where the previous one
        // ended.
        long time = 0;

        if (positionZeroSessionSetModel != null) {
            // The leading model always gets a set pair from 0 to its set time, even when that time
            // is 0, unlike the models in the list.
            SessionSetUIModel sessionSetGraphModelStart = new SessionSetUIModel(getSetEffort(positionZeroSessionSetModel, effort), 0, positionZeroSessionSetModel.getSetPrompt(), true, positionZeroSessionSetModel, "set");
            SessionSetUIModel sessionSetGraphModelEnd = new SessionSetUIModel(getSetEffort(positionZeroSessionSetModel, effort), positionZeroSessionSetModel.getSetTime(), positionZeroSessionSetModel.getSetPrompt(), false, positionZeroSessionSetModel, "set");
            sessionGraphDataList.add(sessionSetGraphModelStart);
            sessionGraphDataList.add(sessionSetGraphModelEnd);
            time += positionZeroSessionSetModel.getSetTime();
        }

        if (sessionDataList != null) {
            for (SessionSetModel sessionSetModel : sessionDataList) {
                if (sessionSetModel != null) {
                    // A model with count n is laid out n times in a row; a count of 0 or less adds
                    // nothing.
                    for (int i = 0; i < sessionSetModel.getCount(); i++) {
                        // Zero or negative durations add no pair. E.g. count 2, set 30000, rest
                        // 15000 starting at 60000 gives set 60000-90000, rest 90000-105000, set
                        // 105000-135000, rest 135000-150000.
                        if (sessionSetModel.getSetTime() > 0) {
                            SessionSetUIModel sessionSetGraphModelStart = new SessionSetUIModel(getSetEffort(sessionSetModel, effort), time, sessionSetModel.getSetPrompt(), true, sessionSetModel, "set");
                            time += sessionSetModel.getSetTime();
                            SessionSetUIModel sessionSetGraphModelEnd = new SessionSetUIModel(getSetEffort(sessionSetModel, effort), time, sessionSetModel.getSetPrompt(), false, sessionSetModel, "set");

                            sessionGraphDataList.add(sessionSetGraphModelStart);
                            sessionGraphDataList.add(sessionSetGraphModelEnd);
                        }

                        if (sessionSetModel.getRestTime() > 0) {
                            SessionSetUIModel sessionSetGraphModelStart = new SessionSetUIModel(getRestEffort(sessionSetModel, effort), time, sessionSetModel.getRestPrompt(), true, sessionSetModel, "rest");
                            time += sessionSetModel.getRestTime();
                            SessionSetUIModel sessionSetGraphModelEnd = new SessionSetUIModel(getRestEffort(sessionSetModel, effort), time, sessionSetModel.getRestPrompt(), false, sessionSetModel, "rest");

                            sessionGraphDataList.add(sessionSetGraphModelStart);
                            sessionGraphDataList.add(sessionSetGraphModelEnd);
                        }
                    }
                }
            }
        }

        if (endPositionSessionSetModel != null) {
            // The trailing model starts at the accumulated end time and is added even when its set
            // time is 0.
            SessionSetUIModel sessionSetGraphModelStart = new SessionSetUIModel(getSetEffort(endPositionSessionSetModel, effort), time, endPositionSessionSetModel.getSetPrompt(), true, endPositionSessionSetModel, "set");
            time += endPositionSessionSetModel.getSetTime();
            SessionSetUIModel sessionSetGraphModelEnd = new SessionSetUIModel(getSetEffort(endPositionSessionSetModel, effort), time, endPositionSessionSetModel.getSetPrompt(), false, endPositionSessionSetModel, "set");
            sessionGraphDataList.add(sessionSetGraphModelStart);
            sessionGraphDataList.add(sessionSetGraphModelEnd);
        }

        return sessionGraphDataList;
    }

    /**
     * Needs a non-null model and a non-null list with at least two points, the last two being the
     * trailing segment.
     */
    public static ArrayList<SessionSetUIModel> addSessionDataToSessionGraphDataList(SessionSetModel sessionSetModel, ArrayList<SessionSetUIModel> sessionGraphDataList, int effort) {
        long time = 0;
        if (sessionGraphDataList != null && sessionGraphDataList.size() > 2) {
            // The new points begin where the trailing segment starts; when the list has two points
            // or fewer they begin at 0.
            time = sessionGraphDataList.get(sessionGraphDataList.size() - 2).getTime();
        }

        // New points go before the last two, which are shifted to the new end time
        for (int i = 0; i < sessionSetModel.getCount(); i++) {
            if (sessionSetModel.getSetTime() > 0) {
                SessionSetUIModel sessionSetGraphModelStart = new SessionSetUIModel(getSetEffort(sessionSetModel, effort), time, sessionSetModel.getSetPrompt(), true, sessionSetModel, "set");
                time += sessionSetModel.getSetTime();
                SessionSetUIModel sessionSetGraphModelEnd = new SessionSetUIModel(getSetEffort(sessionSetModel, effort), time, sessionSetModel.getSetPrompt(), false, sessionSetModel, "set");

                // Inserting at size - 2 keeps the trailing pair at the end after each insertion.
                sessionGraphDataList.add(sessionGraphDataList.size() - 2, sessionSetGraphModelStart);
                sessionGraphDataList.add(sessionGraphDataList.size() - 2, sessionSetGraphModelEnd);
            }

            if (sessionSetModel.getRestTime() > 0) {
                SessionSetUIModel sessionSetGraphModelStart = new SessionSetUIModel(getRestEffort(sessionSetModel, effort), time, sessionSetModel.getRestPrompt(), true, sessionSetModel, "rest");
                time += sessionSetModel.getRestTime();
                SessionSetUIModel sessionSetGraphModelEnd = new SessionSetUIModel(getRestEffort(sessionSetModel, effort), time, sessionSetModel.getRestPrompt(), false, sessionSetModel, "rest");

                sessionGraphDataList.add(sessionGraphDataList.size() - 2, sessionSetGraphModelStart);
                sessionGraphDataList.add(sessionGraphDataList.size() - 2, sessionSetGraphModelEnd);
            }
        }

        // The trailing segment keeps its length and moves to the new end. E.g. a trailing pair at
        // 150000 and 180000, plus one 20000 set, gives a set at 150000-170000 and a trailing pair
        // at 170000 and 200000.
        long timeDiff = sessionGraphDataList.get(sessionGraphDataList.size() - 1).getTime() - sessionGraphDataList.get(sessionGraphDataList.size() - 2).getTime();
        sessionGraphDataList.get(sessionGraphDataList.size() - 2).setTime(time);
        sessionGraphDataList.get(sessionGraphDataList.size() - 1).setTime(time + timeDiff);

        return sessionGraphDataList;
    }

    private static float getSetEffort(SessionSetModel sessionSetModel, int effort) {
        // Any effort type other than 10, 11 or 12 gives 0.
        switch (effort) {
            case 10:
                return sessionSetModel.getSetPRE();
            case 11:
                return sessionSetModel.getSetTargetPower();
            case 12:
                return sessionSetModel.getSetResistance();
        }

        return 0;
    }

    private static float getRestEffort(SessionSetModel sessionSetModel, int effort) {
        switch (effort) {
            case 10:
                return sessionSetModel.getRestPRE();
            case 11:
                return sessionSetModel.getRestTargetPower();
            case 12:
                return sessionSetModel.getRestResistance();
        }

        return 0;
    }

    public static float convertMillisecondsToMinutes(long time) {
        // E.g. 90000 gives 1.5.
        return ((float) time) / 1000f / 60f;
    }

    public static long convertMinutesToMilliseconds(float time) {
        // The cast drops any fractional millisecond, e.g. 1.5 gives 90000.
        return (long) (time * 60f * 1000f);
    }
}
