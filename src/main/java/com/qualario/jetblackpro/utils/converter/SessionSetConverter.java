/*
 * Turns the flat list of graph points edited in the UI back into an ordered list of session set
 * models. Points flagged as headline are skipped, and each other point is handled by the type of
 * the model it carries. For type 1, makeSessionSet builds an entry from neighbouring points found
 * by index in the same list, and canGroup merges it into the previous entry when every field
 * matches. setSetEffort and setRestEffort copy the point's effort into the field chosen by the
 * effort type. The order of points matters, because durations are taken as the difference between
 * a point and the one before it.
 */
package com.qualario.jetblackpro.utils.converter;

import android.text.TextUtils;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.SessionSetUIModel;

import java.util.ArrayList;
import java.util.List;

public class SessionSetConverter {
    // Set types: 0 keeps the absolute end time of its point, 2 is timed from the previous point,
    // 1 is rebuilt from set/rest points and grouped with an equal preceding set.
    public static ArrayList<SessionSetModel> convertSessionSetGraphToSessionSet(List<SessionSetUIModel> uiSetList,
                                                                                int effortType) {
        ArrayList<SessionSetModel> setList = new ArrayList<>();
        // item tracks the index of uiModel in uiSetList so that neighbours can be read by
        // position; it sits outside every check so that it also advances for headline points.
        int item = 0;
        // Becomes true once a type 0 model has been added; makeSessionSet uses it to require a
        // larger position before it looks back for a preceding set.
        boolean hasModels = false;
        for (SessionSetUIModel uiModel : uiSetList) {
            if(!uiModel.isHeadLine()) {
                // For types 0 and 2 it is this returned model that is updated and added to the
                // result.
                SessionSetModel sessionSetModel = uiModel.getSessionSet();
                if (sessionSetModel != null) {
                    if (sessionSetModel.getType() == 0) {
                        setSetEffort(sessionSetModel, uiModel, effortType);
                        sessionSetModel.setSetPrompt(uiModel.getComment());
                        // The point's own time is stored, not a difference, e.g. a point at 60000
                        // gives a set time of 60000.
                        sessionSetModel.setSetTime(uiModel.getTime());

                        setList.add(sessionSetModel);
                        hasModels = true;
                    } else if (sessionSetModel.getType() == 2) {
                        setSetEffort(sessionSetModel, uiModel, effortType);
                        sessionSetModel.setSetPrompt(uiModel.getComment());

                        // At index 0 there is no previous point, so the set time the model already
                        // had is kept.
                        if (item > 0) {
                            SessionSetUIModel previousUiSet = uiSetList.get(item - 1);
                            if (previousUiSet != null) {
                                // E.g. a previous point at 60000 and this one at 90000 give a set
                                // time of 30000.
                                sessionSetModel.setSetTime(uiModel.getTime() - previousUiSet.getTime());
                            }
                        }

                        setList.add(sessionSetModel);
                    } else if (sessionSetModel.getType() == 1) {
                        // A set point followed by a rest is held back here, so that the set and
                        // the rest become one entry when the rest point is reached.
                        if (canMakeSessionSet(uiSetList, item)) {
                            SessionSetModel newSet = makeSessionSet(uiSetList, item, hasModels, effortType);

                            int setListSize = setList.size();
                            if (setListSize > 0) {
                                SessionSetModel lastSet = setList.get(setListSize - 1);
                                // An entry equal in every set and rest field to the last one only
                                // raises that entry's count, e.g. three identical intervals in a
                                // row end as one entry with count 3.
                                if (canGroup(newSet, lastSet)) {
                                    lastSet.setCount(lastSet.getCount() + 1);
                                    setList.set(setListSize - 1, lastSet);
                                } else if(newSet != null) {
                                    // The order is the list size before adding, e.g. 2 when two
                                    // entries are already present.
                                    newSet.setOrder(setListSize);
                                    setList.add(newSet);
                                }
                            } else {
                                // makeSessionSet returns null for a point at index 0 or of an
                                // unknown type, and then nothing is added.
                                if(newSet != null) {
                                    newSet.setOrder(1);
                                    setList.add(newSet);
                                }
                            }
                        }
                    }
                }
            }
            item++;
        }

        return setList;
    }

    /**
     * Returns true for the last point of the list whatever its type, for a rest point, and for a
     * set point only when the following point is also a set; a headline point always gives false.
     */
    private static boolean canMakeSessionSet(List<SessionSetUIModel> uiSetModelList, int position) {
        SessionSetUIModel prevSet = uiSetModelList.get(position);
        SessionSetUIModel currentSet = null;

        if (position + 1 < uiSetModelList.size()) {
            currentSet = uiSetModelList.get(position + 1);
        }

        if (!prevSet.isHeadLine()) {
            if (currentSet != null) {
                // A set whose next point is a rest gives false here, because the rest point later
                // picks that set up in makeSessionSet.
                if (prevSet.getType().equals("set")) {
                    if (currentSet.getType().equals("set")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (prevSet.getType().equals("rest")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds a type 1 entry with count 1 from the point at position and the point just before it.
     * Returns null for a null point, at position 0, or when the type is neither set nor rest.
     */
    private static SessionSetModel makeSessionSet(List<SessionSetUIModel> uiSetModelList, int position, boolean hasModels, int effortType) {
        SessionSetUIModel currentUiSet = uiSetModelList.get(position);
        if (currentUiSet != null) {
            if (currentUiSet.getType().equals("set")) {
                if (position > 0) {
                    SessionSetUIModel nextUiSet = uiSetModelList.get(position - 1);

                    SessionSetModel newSet = new SessionSetModel();
                    newSet.setName(AppApplication.get().getString(R.string.set));
                    newSet.setType(1);
                    newSet.setCount(1);
                    setSetEffort(newSet, currentUiSet, effortType);
                    // The duration is this point's time minus the previous point's time, e.g.
                    // 60000 - 0 = 60000.
                    newSet.setSetTime(currentUiSet.getTime() - nextUiSet.getTime());
                    newSet.setSetPrompt(currentUiSet.getComment());
                    return newSet;
                }
            } else if (currentUiSet.getType().equals("rest")) {
                if (position > 0) {
                    SessionSetUIModel nextUiSet = uiSetModelList.get(position - 1);

                    SessionSetModel newSet = new SessionSetModel();
                    newSet.setName(AppApplication.get().getString(R.string.set));
                    newSet.setType(1);
                    newSet.setCount(1);
                    setRestEffort(newSet, currentUiSet, effortType);
                    newSet.setRestTime(currentUiSet.getTime() - nextUiSet.getTime());
                    newSet.setRestPrompt(currentUiSet.getComment());

                    // A rest also takes in the set just before it when position - 2 is a
                    // non-headline set point and position - 3 a headline set point. After a type 0
                    // model a larger position is needed, so a rest at position 3 straight after a
                    // type 0 segment at 0 and 1 gets no set part.
                    if ((!hasModels && position > 1) || (hasModels && position > 3)) {
                        SessionSetUIModel previousFirst = uiSetModelList.get(position - 2);
                        if (!previousFirst.isHeadLine()) {
                            if (previousFirst.getType().equals("set")) {
                                if(position > 2) {
                                    SessionSetUIModel previousHeadLine = uiSetModelList.get(position - 3);
                                    if(previousHeadLine.isHeadLine()) {
                                        if (previousHeadLine.getType().equals("set")) {
                                            setSetEffort(newSet, previousFirst, effortType);
                                            // E.g. points set 0, set 60000, rest 60000, rest 90000
                                            // give, for the rest at position 3, a set time of
                                            // 60000 and a rest time of 30000.
                                            newSet.setSetTime(previousFirst.getTime() - previousHeadLine.getTime());
                                            newSet.setSetPrompt(previousFirst.getComment());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    return newSet;
                }
            }
        }

        return null;
    }

    // Effort types: 10 = perceived effort, 11 = target power, 12 = resistance
    private static void setSetEffort(SessionSetModel sessionSetModel, SessionSetUIModel sessionSetUIModel, int effortType) {
        // Types 11 and 12 truncate the float effort to an int, e.g. 150.7 becomes 150; any other
        // type writes nothing.
        switch (effortType) {
            case 10:
                sessionSetModel.setSetPRE(sessionSetUIModel.getEffort());
                break;
            case 11:
                sessionSetModel.setSetTargetPower((int) sessionSetUIModel.getEffort());
                break;
            case 12:
                sessionSetModel.setSetResistance((int) sessionSetUIModel.getEffort());
                break;
        }
    }

    private static void setRestEffort(SessionSetModel sessionSetModel, SessionSetUIModel sessionSetUIModel, int effortType) {
        // Same mapping as setSetEffort, but written to the rest fields.
        switch (effortType) {
            case 10:
                sessionSetModel.setRestPRE(sessionSetUIModel.getEffort());
                break;
            case 11:
                sessionSetModel.setRestTargetPower((int) sessionSetUIModel.getEffort());
                break;
            case 12:
                sessionSetModel.setRestResistance((int) sessionSetUIModel.getEffort());
                break;
        }
    }

    private static boolean canGroup(SessionSetModel set, SessionSetModel lastSet) {
        if (set != null && lastSet != null) {
            // The non-short-circuit & evaluates every comparison even after a mismatch. A null or
            // empty prompt is treated as "", so the two count as equal.
            return set.getType() == lastSet.getType() &
                    set.getSetPRE() == lastSet.getSetPRE() &
                    set.getSetTargetPower() == lastSet.getSetTargetPower() &
                    set.getSetResistance() == lastSet.getSetResistance() &
                    set.getSetTime() == lastSet.getSetTime() &
                    ((TextUtils.isEmpty(set.getSetPrompt())) ? "" : set.getSetPrompt()).equals(((TextUtils.isEmpty(lastSet.getSetPrompt())) ? "" : lastSet.getSetPrompt())) &
                    set.getRestPRE() == lastSet.getRestPRE() &
                    set.getRestTargetPower() == lastSet.getRestTargetPower() &
                    set.getRestResistance() == lastSet.getRestResistance() &
                    set.getRestTime() == lastSet.getRestTime() &
                    ((TextUtils.isEmpty(set.getRestPrompt())) ? "" : set.getRestPrompt()).equals(((TextUtils.isEmpty(lastSet.getRestPrompt())) ? "" : lastSet.getRestPrompt()));
        } else {
            // A null on either side never groups.
            return false;
        }
    }
}
