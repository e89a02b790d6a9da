/*
 * Stores one block of a training session, a warm-up, a warm-down or a repeated set with a work
 * phase and a rest phase, through ORMLite. It checks the block against ranges that depend on its
 * parent SessionModel and builds default blocks for each session type. Blocks come from the make*
 * factories or from the find* queries, which join on the parent session id. save runs validate
 * first, and the messages validate records stay readable through getError and getErrors until the
 * next validate. genCsvFile walks the warm-up, the sets and the warm-down in order and writes a
 * timed CSV script, keeping a running time offset.
 */
package com.qualario.jetblackpro.models;

import android.content.Context;
import android.text.TextUtils;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.text.DateUtil;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows live in table SessionSet, and each row points to its parent session through the
 * sessionModel foreign column.
 */
@DatabaseTable(tableName = "SessionSet")
public class SessionSetModel implements Serializable {

    /**
     * The database generates the id on insert, while allowGeneratedIdInsert lets a row be created
     * with an id already set.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int id;

    @Expose
    @DatabaseField
    private String name;

    @Expose
    @DatabaseField
    private int count;

    /**
     * Holds one of TYPE_WARM_UP, TYPE_SET or TYPE_WARM_DOWN, and validate rejects any other value.
     */
    @Expose
    @DatabaseField
    private int type;

    /**
     * Gives the position among sets: findListSessionSetModel sorts on it in ascending order, and
     * validate requires it to be zero or more.
     */
    @Expose
    @DatabaseField
    private int order;


    //Session Set
    @Expose
    @DatabaseField
    private float setPRE;

    /**
     * Checked against 0..500 inclusive only when the parent session reports isERGCustom.
     */
    @Expose
    @DatabaseField
    private int setTargetPower;

    @Expose
    @DatabaseField
    private int setResistance;

    @Expose
    @DatabaseField
    private int setRPM;

    /**
     * Length of the work phase in milliseconds, e.g. makeSetDefault stores 3 * 60 * 1000 = 180000;
     * zero means the CSV gets no work row for a cycle.
     */
    @Expose
    @DatabaseField
    private long setTime;

    /**
     * Goes into the second CSV column of the work row.
     */
    @Expose
    @DatabaseField
    private String setPrompt;

    //Session Rest
    @Expose
    @DatabaseField
    private float restPRE;

    @Expose
    @DatabaseField
    private int restTargetPower;

    @Expose
    @DatabaseField
    private int restResistance;

    @Expose
    @DatabaseField
    private int restRPM;

    /**
     * Length of the rest phase in milliseconds; zero means no rest row is written for a cycle.
     */
    @Expose
    @DatabaseField
    private long restTime;

    @Expose
    @DatabaseField
    private String restPrompt;

    /**
     * Written as it stands into the gearing column; validate never checks it.
     */
    @Expose
    @DatabaseField
    private String setGearing;

    @Expose
    @DatabaseField
    private String restGearing;

    @Expose
    private float setValue;

    /**
     * Rest counterpart of setValue, likewise not stored in the table.
     */
    @Expose
    private float restValue;

    /**
     * Parent session, stored in column sessionModel_id. foreignAutoRefresh loads it in full when a
     * row is read, so validate and the update methods can read its flags and type straight after a
     * query.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private SessionModel sessionModel;

    /**
     * Values of the type field; the factories create each kind and the find methods filter on
     * them.
     */
    public static final int TYPE_WARM_UP = 0;
    public static final int TYPE_SET = 1;
    public static final int TYPE_WARM_DOWN = 2;

    /**
     * Inclusive bounds for the isValidate helpers; PRE is compared as a float, so 7.5 passes.
     */
    public static final int MIN_PRE = 0;
    public static final int MAX_PRE = 10;
    public static final int MIN_POWER = 0;
    public static final int MAX_POWER = 500;
    public static final int MIN_RESISTANCE = 0;
    public static final int MAX_RESISTANCE = 20;

    /**
     * ORMLite's default name for the foreign column, the field name followed by _id.
     * removeAllOfSession filters on it, and validate uses it as the error key when the parent is
     * missing.
     */
    public static final String FIELD_SESSION_MODEL_ID = "sessionModel_id";
    /**
     * These column names also serve as keys into the errors map.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_COUNT = "count";
    public static final String FIELD_SET_PRE = "setPRE";
    public static final String FIELD_SET_TIME = "setTime";
    public static final String FIELD_SET_PROMPT = "setPrompt";
    public static final String FIELD_REST_PRE = "restPRE";
    public static final String FIELD_REST_TIME = "restTime";
    public static final String FIELD_REST_PROMPT = "restPrompt";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ORDER = "order";
    /**
     * Error key for a fault of the whole object rather than of one field, used when both times are
     * zero.
     */
    public static final String FIELD_OBJECT = "$object";

    public static final String FIELD_SET_TARGET_POWER = "setTargetPower";
    public static final String FIELD_REST_TARGET_POWER = "restTargetPower";
    public static final String FIELD_SET_RESISTANCE = "setResistance";
    public static final String FIELD_REST_RESISTANCE = "restResistance";


    /**
     * Maps a field key to its message and is replaced on each validate call; it has no
     * DatabaseField annotation, so it is never stored.
     */
    private HashMap<String, String> errors = new HashMap<String, String>();

    /**
     * Has no annotation, so it is neither stored nor exposed and lives only on this in-memory
     * instance.
     */
    private boolean isSelected;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getSetPRE() {
        return setPRE;
    }

    public void setSetPRE(float setPRE) {
        this.setPRE = setPRE;
    }

    public long getSetTime() {
        return setTime;
    }

    public void setSetTime(long setTime) {
        this.setTime = setTime;
    }

    public float getRestPRE() {
        return restPRE;
    }

    public void setRestPRE(float restPRE) {
        this.restPRE = restPRE;
    }

    public long getRestTime() {
        return restTime;
    }

    public void setRestTime(long restTime) {
        this.restTime = restTime;
    }

    public String getSetPrompt() {
        return setPrompt;
    }

    public void setSetPrompt(String setPrompt) {
        this.setPrompt = setPrompt;
    }

    public String getRestPrompt() {
        return restPrompt;
    }

    public void setRestPrompt(String restPrompt) {
        this.restPrompt = restPrompt;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getSetRPM() {
        return setRPM;
    }

    public void setSetRPM(int setRPM) {
        this.setRPM = setRPM;
    }

    public int getRestRPM() {
        return restRPM;
    }

    public void setRestRPM(int restRPM) {
        this.restRPM = restRPM;
    }

    public String getSetGearing() {
        return setGearing;
    }

    public void setSetGearing(String setGearing) {
        this.setGearing = setGearing;
    }

    public String getRestGearing() {
        return restGearing;
    }

    public void setRestGearing(String restGearing) {
        this.restGearing = restGearing;
    }

    public SessionModel getSessionModel() {
        return sessionModel;
    }

    public void setSessionModel(SessionModel sessionModel) {
        this.sessionModel = sessionModel;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getSetTargetPower() {
        return setTargetPower;
    }

    public void setSetTargetPower(int setTargetPower) {
        this.setTargetPower = setTargetPower;
    }

    public int getRestTargetPower() {
        return restTargetPower;
    }

    public void setRestTargetPower(int restTargetPower) {
        this.restTargetPower = restTargetPower;
    }

    public int getSetResistance() {
        return setResistance;
    }

    public void setSetResistance(int setResistance) {
        this.setResistance = setResistance;
    }

    public int getRestResistance() {
        return restResistance;
    }

    public void setRestResistance(int restResistance) {
        this.restResistance = restResistance;
    }

    /**
     * Runs every check and records each failure instead of stopping at the first, so all messages
     * are available at once; it returns true only if none failed. Messages come from the
     * application's string resources, so AppApplication.get() must already be available.
     */
    public boolean validate() {
        boolean valid = true;

        // A fresh map drops messages from any earlier call, so a field that has since been
        // corrected no longer reports its old error.
        errors = new HashMap<String, String>();

        if (sessionModel == null) {
            errors.put(FIELD_SESSION_MODEL_ID, AppApplication.get().getString(R.string.session_is_not_existed));
            valid = false;
        }

        if (TextUtils.isEmpty(this.name)) {

            errors.put(FIELD_NAME, AppApplication.get().getString(R.string.session_set_name_cannot_be_empty));

            valid = false;
        }

        if (count <= 0) {

            errors.put(FIELD_COUNT, AppApplication.get().getString(R.string.session_set_count_is_invalid));

            valid = false;
        }

        if (type != TYPE_WARM_UP && type != TYPE_WARM_DOWN && type != TYPE_SET) {

            errors.put(FIELD_TYPE, AppApplication.get().getString(R.string.session_set_has_wrong_type));

            valid = false;
        }

        if (order < 0) {

            errors.put(FIELD_ORDER, AppApplication.get().getString(R.string.session_set_order_is_invalid));

            valid = false;
        }

        // Range checks run only for the value kinds the parent enables. For example, with only
        // isERGCustom true, a setPRE of 12 still passes while a setTargetPower of 600 fails.
        if (sessionModel != null) {
            if (sessionModel.isPRECustom()) {

                if (!isValidatePRE(setPRE)) {

                    errors.put(FIELD_SET_PRE, AppApplication.get().getString(R.string.session_set_pre_is_out_of_range));

                    valid = false;
                }

                if (!isValidatePRE(restPRE)) {

                    errors.put(FIELD_REST_PRE, AppApplication.get().getString(R.string.session_rest_pre_is_out_of_range));

                    valid = false;
                }
            }

            if (sessionModel.isERGCustom()) {

                if (!isValidateTargetPower(setTargetPower)) {

                    errors.put(FIELD_SET_TARGET_POWER, AppApplication.get().getString(R.string.session_set_target_power_is_out_of_range));

                    valid = false;
                }

                if (!isValidateTargetPower(restTargetPower)) {

                    errors.put(FIELD_REST_TARGET_POWER, AppApplication.get().getString(R.string.session_rest_target_power_is_out_of_range));

                    valid = false;
                }
            }

            if (sessionModel.isResistanceCustom()) {

                if (!isValidateResistance(setResistance)) {

                    errors.put(FIELD_SET_RESISTANCE, AppApplication.get().getString(R.string.session_set_resistance_is_out_of_range));

                    valid = false;
                }

                if (!isValidateResistance(restResistance)) {

                    errors.put(FIELD_REST_RESISTANCE, AppApplication.get().getString(R.string.session_rest_resistance_is_out_of_range));

                    valid = false;
                }
            }
        }

        if (setTime < 0) {

            errors.put(FIELD_SET_TIME, AppApplication.get().getString(R.string.session_set_time_is_invalid));

            valid = false;
        }

        // Warm-up and warm-down have only a work phase, so they need a positive setTime. A
        // negative setTime writes the same key again with the same message.
        if (type == TYPE_WARM_UP || type == TYPE_WARM_DOWN) {
            if (setTime == 0) {

                errors.put(FIELD_SET_TIME, AppApplication.get().getString(R.string.session_set_time_is_invalid));

                valid = false;
            }
        }

        if (restTime < 0) {
            errors.put(FIELD_REST_TIME, AppApplication.get().getString(R.string.session_rest_time_is_invalid));

            valid = false;
        }

        // A normal set may skip either phase but not both; e.g. setTime 0 with restTime 60000
        // passes.
        if (setTime == 0 && restTime == 0) {

            errors.put(FIELD_OBJECT, AppApplication.get().getString(R.string.session_set_need_at_least_set_time_or_rest_time));

            valid = false;
        }

        return valid;
    }

    /**
     * Returns the message the last validate stored under a field key, or null if that field passed
     * or validate never ran.
     */
    public String getError(String key) {

        if (errors != null && errors.containsKey(key)) {
            return errors.get(key);
        } else {
            return null;
        }
    }

    /**
     * Collects the messages in HashMap iteration order, which is not the order in which the checks
     * ran.
     */
    public List<String> getErrors() {

        List<String> errorList = new ArrayList<String>();

        if (errors != null) {
            errorList.addAll(errors.values());
        }

        return errorList;
    }

    /**
     * Because getErrors follows HashMap order, which message comes first has no link to the order
     * of the checks.
     */
    public String getFirstError() {

        List<String> errorList = getErrors();
        if (errorList != null && errorList.size() > 0) {
            return errorList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Inserts or updates only after validate passes. A failed validate or an SQLException gives
     * false, and any messages stay in errors.
     */
    public boolean save() {

        boolean isValided = validate();

        if (isValided) {

            Connection connection = Connection.getInstance(AppApplication.get());
            try {

                // createOrUpdate uses this object's id to decide between inserting and updating
                // the row.
                Dao.CreateOrUpdateStatus result = connection.getSessionSetDao().createOrUpdate(this);

                Log.d("SaveSessionResult: " + result.toString());

                return result.isCreated() || result.isUpdated();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Deletes by id and returns true only when exactly one row was removed; zero rows or an
     * SQLException give false.
     */
    public boolean delete() {

        Connection connection = Connection.getInstance(AppApplication.get());
        try {

            int numberRowChanged = connection.getSessionSetDao().delete(this);

            if (numberRowChanged == 1) { //EqualToOne
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds an unsaved five-minute warm-up (5 * 60 * 1000 = 300000 ms) with count 1. Session type
     * 10 gets PRE 5, 11 gets target power 180 and 12 gets resistance 4; any other type leaves all
     * three at 0. No parent is set, so validate fails until setSessionModel is called.
     */
    public static SessionSetModel makeWarmUpModel(int sessionType, Context context) {

        SessionSetModel model = new SessionSetModel();

        model.setName(context.getString(R.string.warm_up));
        model.setSetPrompt(context.getString(R.string.warm_up));

        model.setSetTime(5 * 60 * 1000);

        if (sessionType == 10) {
            model.setSetPRE(5f);
        }

        if (sessionType == 11) {
            model.setSetTargetPower(180);
        }

        if (sessionType == 12) {
            model.setSetResistance(4);
        }

        model.setCount(1);
        model.setType(TYPE_WARM_UP);

        return model;
    }

    /**
     * Joins to the session with the given id and returns its first warm-up row, or null when there
     * is none or the query throws.
     */
    public static SessionSetModel findWarmUpModel(int sessionId) {

        Connection connection = Connection.getInstance(AppApplication.get());

        try {

            QueryBuilder<SessionModel, Integer> sessionModelQb = connection.getSessionDao().queryBuilder();
            sessionModelQb.where().eq("id", sessionId);

            QueryBuilder<SessionSetModel, Integer> sessionSetModelQb = connection.getSessionSetDao().queryBuilder();
            sessionSetModelQb.where().eq(SessionSetModel.FIELD_TYPE, SessionSetModel.TYPE_WARM_UP);
            sessionSetModelQb.join(sessionModelQb);

            return sessionSetModelQb.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as makeWarmUpModel, but the block is typed TYPE_WARM_DOWN and uses the warm-down name
     * and prompt.
     */
    public static SessionSetModel makeWarmDownModel(int sessionType, Context context) {

        SessionSetModel model = new SessionSetModel();

        model.setName(context.getString(R.string.warm_down));
        model.setSetPrompt(context.getString(R.string.warm_down));

        model.setSetTime(5 * 60 * 1000);

        if (sessionType == 10) {
            model.setSetPRE(5f);
        }

        if (sessionType == 11) {
            model.setSetTargetPower(180);
        }

        if (sessionType == 12) {
            model.setSetResistance(4);
        }

        model.setCount(1);
        model.setType(TYPE_WARM_DOWN);

        return model;
    }

    /**
     * Mirrors findWarmUpModel for TYPE_WARM_DOWN rows.
     */
    public static SessionSetModel findWarmDownModel(int sessionId) {

        Connection connection = Connection.getInstance(AppApplication.get());

        try {

            QueryBuilder<SessionModel, Integer> sessionModelQb = connection.getSessionDao().queryBuilder();
            sessionModelQb.where().eq("id", sessionId);

            QueryBuilder<SessionSetModel, Integer> sessionSetModelQb = connection.getSessionSetDao().queryBuilder();
            sessionSetModelQb.where().eq(SessionSetModel.FIELD_TYPE, SessionSetModel.TYPE_WARM_DOWN);
            sessionSetModelQb.join(sessionModelQb);

            return sessionSetModelQb.queryForFirst();


        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds an unsaved TYPE_SET block repeated 3 times, each cycle a 180000 ms work phase and a
     * 60000 ms rest. For work/rest, type 10 gives PRE 7.5/5, 11 gives power 250/180 and 12 gives
     * resistance 8/4. Order and parent are left to the caller.
     */
    public static SessionSetModel makeSetDefault(int sessionType, Context context) {

        SessionSetModel model = new SessionSetModel();

        model.setName(context.getString(R.string.set));
        model.setCount(3);

        if (sessionType == 10) {
            model.setSetPRE(7.5f);
            model.setRestPRE(5f);
        }

        if (sessionType == 11) {
            model.setSetTargetPower(250);
            model.setRestTargetPower(180);
        }

        if (sessionType == 12) {
            model.setSetResistance(8);
            model.setRestResistance(4);
        }

        model.setSetTime(3 * 60 * 1000);
        model.setRestTime(1 * 60 * 1000);
        model.setType(TYPE_SET);
        return model;
    }

    /**
     * Looks up one row by primary key and returns null if it is absent or on SQLException.
     */
    public static SessionSetModel findById(int id) {

        Connection connection = Connection.getInstance(AppApplication.get());

        try {

            return connection.getSessionSetDao().queryForId(id);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the session's TYPE_SET rows sorted by order ascending, leaving out warm-up and
     * warm-down. On SQLException it returns an empty list rather than null.
     */
    public static List<SessionSetModel> findListSessionSetModel(int sessionId) {

        Connection connection = Connection.getInstance(AppApplication.get());

        try {

            QueryBuilder<SessionModel, Integer> sessionModelQb = connection.getSessionDao().queryBuilder();
            sessionModelQb.where().eq("id", sessionId);

            QueryBuilder<SessionSetModel, Integer> sessionSetModelQb = connection.getSessionSetDao().queryBuilder();
            sessionSetModelQb.where().eq(SessionSetModel.FIELD_TYPE, SessionSetModel.TYPE_SET);
            sessionSetModelQb.orderBy(FIELD_ORDER, true);
            sessionSetModelQb.join(sessionModelQb);

            return sessionSetModelQb.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<SessionSetModel>();
    }

    /**
     * Deletes every row of the session, of all three types, and returns the number removed. It
     * returns -1 when the delete throws, so 0 means the session had no rows.
     */
    public static int removeAllOfSession(int sessionId) {
        Connection conn = Connection.getInstance(AppApplication.get());

        try {
            DeleteBuilder<SessionSetModel, Integer> dbq = conn.getSessionSetDao().deleteBuilder();
            dbq.where().eq(SessionSetModel.FIELD_SESSION_MODEL_ID, sessionId);
            return dbq.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Writes a header and one row per phase into a randomly named file in the temp folder and
     * returns the file's absolute path. Each row starts at the running offset curTime, which grows
     * by the length of each phase written. Example: a warm-up of 300000, one set of count 3 with
     * 180000/60000, and a warm-down of 300000 give rows at 0, 300000, 480000, 540000, 720000,
     * 780000 (PROMPT), 960000 (RECOVERY), then 1020000 for the warm-down and a closing row at
     * 1320000.
     */
    static String genCsvFile(SessionSetModel warmUpSessionSet, SessionSetModel warmDownSessionSet, List<SessionSetModel> sessionSetList) throws IOException {

        String fileName = StringUtil.randomString();
        File file = new File(Key.FOLDER_TEMP_PATH, fileName);
        CSVWriter writer = new CSVWriter(new FileWriter(file));

        // Nine columns in fixed order. rowForSet and rowForRest must fill them in the same order,
        // and the seventh column carries the PROMPT or RECOVERY marker.
        String[] headerRow = {
                "Time",
                "Vocals",
                "cadence",
                "intensity",
                "PRE",
                "gearing",
                "5",
                "power",
                "resistance"
        };

        writer.writeNext(headerRow);

        // isEndProgram becomes true once a RECOVERY marker has been written or the warm-down has
        // been handled, so later rows carry no second RECOVERY.
        long curTime = 0;
        boolean isEndProgram = false;

        // Last session set reached, reused for the closing row
        SessionSetModel lastSessionSet = null;

        String[] row = null;

        // A warm-up whose setTime is 0 writes nothing and leaves curTime at 0.
        if (warmUpSessionSet != null) {

            row = rowForSet(warmUpSessionSet, curTime, "");
            if (row != null) {

                writer.writeNext(row);
                curTime += warmUpSessionSet.getSetTime();
                lastSessionSet = warmUpSessionSet;
            }
        }

        int numberOfSet = sessionSetList != null ? sessionSetList.size() : 0;
        int setIndex = 0;
        int setCycle = 0;
        String prefix;

        if (sessionSetList != null) {

            for (SessionSetModel model : sessionSetList) {

                // Assigned before the count loop, so an entry that writes no rows still replaces
                // lastSessionSet, and a null entry leaves it null.
                lastSessionSet = model;

                boolean isLastSession = (setIndex == (numberOfSet - 1));


                int count = model != null ? model.getCount() : 0;
                for (int i = 0; i < count; i++) {

                    // setCycle counts cycles across all models and is never reset, so only the
                    // third cycle of the whole file can get a PROMPT marker. For example, two
                    // models of count 2 put it on the first cycle of the second model.
                    boolean isThirdCycle = (setCycle == 2);

                    //Check prompt for set time or rest time;
                    boolean isPromptForSet = isThirdCycle && model.getSetTime() > 0;
                    // The rest row gets the PROMPT only when that third cycle has no work phase.
                    boolean isPromptForRest = isThirdCycle && !isPromptForSet && model.getRestTime() > 0;

                    //Check prompt recovery
                    boolean isPromptForRecovery = isLastSession && (i == (count - 1)) && model.getRestTime() > 0;

                    // RECOVERY goes on the rest row of the final cycle of the last model, provided
                    // that cycle has a rest phase. Setting isEndProgram keeps the warm-down and
                    // the closing row from repeating it.
                    if (isPromptForRecovery) {
                        isEndProgram = true;
                    }

                    String prompt = isPromptForSet ? "PROMPT" : "";

                    row = rowForSet(model, curTime, prompt);
                    if (row != null) {
                        writer.writeNext(row);
                        curTime += model.getSetTime();
                    }

                    // RECOVERY takes precedence over PROMPT when both apply to the same rest row.
                    row = rowForRest(model, curTime, isPromptForRecovery ? "RECOVERY" : (isPromptForRest ? "PROMPT" : ""));
                    if (row != null) {
                        writer.writeNext(row);
                        curTime += model.getRestTime();
                    }

                    setCycle++;
                }

                setIndex++;
            }
        }

        if (warmDownSessionSet != null) {

            // The warm-down carries RECOVERY only if the sets did not already end with one. The
            // program is marked ended afterwards even when setTime is 0 and no row was written.
            row = rowForSet(warmDownSessionSet, curTime, isEndProgram ? "" : "RECOVERY");
            if (row != null) {
                writer.writeNext(row);
                curTime += warmDownSessionSet.getSetTime();
                lastSessionSet = warmDownSessionSet;
            }

            isEndProgram = true;

        }

        // The closing row reuses the last block reached. Its prompt is overwritten and its PRE,
        // power and resistance are set to zero in place, so the caller's object is changed by this
        // call.
        if (lastSessionSet != null) {

            lastSessionSet.setSetPrompt(AppApplication.get().getString(R.string.happy_training));
            lastSessionSet.setSetPRE(0);
            lastSessionSet.setRestPRE(0);

            lastSessionSet.setSetTargetPower(0);
            lastSessionSet.setRestTargetPower(0);

            lastSessionSet.setSetResistance(0);
            lastSessionSet.setRestResistance(0);

            // If nothing earlier produced RECOVERY, e.g. a warm-up and sets whose last cycle has
            // no rest and no warm-down follows, the closing row carries it.
            prefix = isEndProgram ? "" : "RECOVERY";

            // Prefers the work phase. The row is stamped with the current curTime, and the closing
            // row adds no time after it.
            if (lastSessionSet.getSetTime() > 0) {
                row = rowForSet(lastSessionSet, curTime, prefix);

            } else if (lastSessionSet.getRestTime() > 0) {

                row = rowForRest(lastSessionSet, curTime, prefix);
            }

            if (row != null) {
                writer.writeNext(row);
            }
        }

        writer.close();

        return file.getAbsolutePath();
    }


    /**
     * Returns the work-phase row stamped at curTime, or null when the model is null or its setTime
     * is not positive; callers use the null to skip the row and leave curTime unchanged. The
     * fourth column is always empty.
     */
    private static String[] rowForSet(SessionSetModel model, long curTime, String prefixSetPrompt) {
        String[] result = null;

        long setTime = 0;
        if (model != null) {
            setTime = model.getSetTime();
        }

        if (setTime > 0) {
            result = new String[]{
                    DateUtil.IRC_timeFormatedStringWithTimeInterval(curTime),
                    model.getSetPrompt(),
                    String.valueOf(model.getSetRPM()),
                    "",
                    String.valueOf(model.getSetPRE()),
                    model.getSetGearing(),
                    prefixSetPrompt,
                    String.valueOf(model.getSetTargetPower()),
                    String.valueOf(model.getSetResistance())
            };
        }

        return result;
    }

    /**
     * Same layout as rowForSet, filled from the rest fields and gated on restTime.
     */
    private static String[] rowForRest(SessionSetModel model, long curTime, String prefixPrompt) {

        String[] result = null;
        long restTime = 0;

        if (model != null) {
            restTime = model.getRestTime();
        }

        if (restTime > 0) {

            result = new String[]{
                    DateUtil.IRC_timeFormatedStringWithTimeInterval(curTime),
                    model.getRestPrompt(),
                    String.valueOf(model.getRestRPM()),
                    "",
                    String.valueOf(model.getRestPRE()),
                    model.getRestGearing(),
                    prefixPrompt,
                    String.valueOf(model.getRestTargetPower()),
                    String.valueOf(model.getRestResistance())
            };
        }


        return result;

    }

    /**
     * Builds a new object that copies the stored values and shares the same parent reference. id
     * stays at its default, and setValue, restValue, errors and isSelected are not carried over.
     */
    @Override
    public SessionSetModel clone() {

        SessionSetModel sessionSetModel = new SessionSetModel();

        sessionSetModel.name = name;
        sessionSetModel.count = count;
        sessionSetModel.type = type;
        sessionSetModel.order = order;

        sessionSetModel.setPRE = setPRE;
        sessionSetModel.setTargetPower = setTargetPower;
        sessionSetModel.setResistance = setResistance;
        sessionSetModel.setRPM = setRPM;
        sessionSetModel.setTime = setTime;
        sessionSetModel.setPrompt = setPrompt;

        sessionSetModel.restPRE = restPRE;
        sessionSetModel.restTargetPower = restTargetPower;
        sessionSetModel.restResistance = restResistance;
        sessionSetModel.restRPM = restRPM;
        sessionSetModel.restTime = restTime;
        sessionSetModel.restPrompt = restPrompt;

        sessionSetModel.setGearing = setGearing;
        sessionSetModel.restGearing = restGearing;

        sessionSetModel.sessionModel = sessionModel;

        return sessionSetModel;
    }

    public float getSetValue() {
        return setValue;
    }

    public float getRestValue() {
        return restValue;
    }

    public void setSetValue(float setValue) {
        this.setValue = setValue;
    }

    public void setRestValue(float restValue) {
        this.restValue = restValue;
    }

    /**
     * Copies the work value that the parent's session type selects into setValue: type 10 takes
     * PRE, 11 target power and 12 resistance. Without a parent or a session type, or with any
     * other type, setValue keeps its old value.
     */
    public void updateSetValue() {

        if ((sessionModel != null) && (sessionModel.getSessionType() != null)) {
            int sesssionType = sessionModel.getSessionType().getType();

            if (sesssionType == 10) {
                this.setValue = this.setPRE;
            }

            if (sesssionType == 11) {
                this.setValue = this.setTargetPower;
            }

            if (sesssionType == 12) {
                this.setValue = this.setResistance;
            }
        }
    }


    /**
     * Reverse of updateSetValue, run only when setValue is positive, so 0 never overwrites the
     * stored value. Power and resistance are cast to int, which truncates, e.g. 7.9 becomes 7.
     */
    public void updateFromSetValueIfExist() {

        if (this.setValue > 0) {

            if ((sessionModel != null) && (sessionModel.getSessionType() != null)) {
                int sesssionType = sessionModel.getSessionType().getType();

                if (sesssionType == 10) {
                    this.setPRE = this.setValue;
                }

                if (sesssionType == 11) {
                    this.setTargetPower = (int) this.setValue;
                }

                if (sesssionType == 12) {
                    this.setResistance = (int) this.setValue;
                }
            }
        }
    }

    /**
     * Rest counterpart of updateSetValue, filling restValue from the rest fields.
     */
    public void updateRestValue() {

        if ((sessionModel != null) && (sessionModel.getSessionType() != null)) {
            int sesssionType = sessionModel.getSessionType().getType();

            if (sesssionType == 10) {
                this.restValue = this.restPRE;
            }

            if (sesssionType == 11) {
                this.restValue = this.restTargetPower;
            }

            if (sesssionType == 12) {
                this.restValue = this.restResistance;
            }
        }
    }

    /**
     * Rest counterpart of updateFromSetValueIfExist, with the same positive check and the same
     * truncation.
     */
    public void updateFromRestValueIfExist() {

        if (this.restValue > 0) {

            if ((sessionModel != null) && (sessionModel.getSessionType() != null)) {
                int sesssionType = sessionModel.getSessionType().getType();

                if (sesssionType == 10) {
                    this.restPRE = this.restValue;
                }

                if (sesssionType == 11) {
                    this.restTargetPower = (int) this.restValue;
                }

                if (sesssionType == 12) {
                    this.restResistance = (int) this.restValue;
                }
            }
        }
    }

    /**
     * Inclusive bounds: 0 and 10 both pass, while 10.5 fails.
     */
    private boolean isValidatePRE(float PRE) {
        return (PRE >= MIN_PRE && PRE <= MAX_PRE);
    }

    private boolean isValidateResistance(int resistance) {
        return (resistance >= MIN_RESISTANCE && resistance <= MAX_RESISTANCE);
    }

    private boolean isValidateTargetPower(int targetPower) {
        return (targetPower >= MIN_POWER && targetPower <= MAX_POWER);
    }
}
