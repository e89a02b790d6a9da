/*
 * Stores one recovery-test result, with start and finish heart rates, a date and links to a
 * history and an athlete, in the RecoveryTestHistory table through ORMLite. As a Graphable, each
 * row plots as the heart-rate drop against its formatted date string. newRecoveryTestWithHistory
 * builds and inserts a row in one step, save inserts or updates, and findAll returns every row.
 */
package com.qualario.jetblackpro.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.graph.Graphable;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "RecoveryTestHistory")
public class RecoveryTestHistoryModel implements Graphable {
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int id;

    @DatabaseField
    private Date date;

    /**
     * A formatted copy of date that is persisted alongside it; only setDate keeps the two in step.
     */
    @DatabaseField
    private String dateStr;

    @DatabaseField
    private float startHeartRate;

    @DatabaseField
    private float finishHeartRate;

    /**
     * Stored as the history id in column recoveryTestHistory_id; auto-refresh loads the linked
     * object when a row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "recoveryTestHistory_id")
    private HistoryModel recoverytesthistory;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AthleteModel recoverytestathlete;

    public RecoveryTestHistoryModel() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public float getValue() {
        // The graphed value is the drop in heart rate, for example 170 − 120 = 50; it is negative
        // if the finish rate is higher.
        return startHeartRate - finishHeartRate;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        // The pattern uses HH together with a, so the hour is in 24-hour form followed by the
        // AM/PM marker.
        this.dateStr = StringUtil.convertDateToString(date, "yy/MM/dd HH:mm a");
    }

    public String getDateStr() {
        return dateStr;
    }

    @Override
    public String getDateStrForGraph() {
        return this.dateStr;
    }

    public float getStartHeartRate() {
        return startHeartRate;
    }

    public void setStartHeartRate(float startHeartRate) {
        this.startHeartRate = startHeartRate;
    }

    public float getFinishHeartRate() {
        return finishHeartRate;
    }

    public void setFinishHeartRate(float finishHeartRate) {
        this.finishHeartRate = finishHeartRate;
    }

    public HistoryModel getHistory() {
        return recoverytesthistory;
    }

    public void setHistory(HistoryModel history) {
        this.recoverytesthistory = history;
    }

    public AthleteModel getAthelete() { return recoverytestathlete; }

    public void setAthelete(AthleteModel athelete) { this.recoverytestathlete = athelete; }

    /**
     * Integer heart rates are widened to float. The athlete always comes from
     * AthleteModel.findOrCreateAthlete, not from the caller. On an insert failure the exception is
     * printed and the unsaved object is still returned.
     */
    public static RecoveryTestHistoryModel newRecoveryTestWithHistory(HistoryModel history, int startHeartRate, int finishHeartRate, Date date) {
        RecoveryTestHistoryModel recoveryTest = new RecoveryTestHistoryModel();
        recoveryTest.setDate(date);
        recoveryTest.setFinishHeartRate(finishHeartRate);
        recoveryTest.setStartHeartRate(startHeartRate);
        recoveryTest.setHistory(history);
        recoveryTest.setAthelete(AthleteModel.findOrCreateAthlete());
        final Connection connection = Connection.getInstance(AppApplication.get());
        try {
            connection.getRecoveryTestHistoryDao().create(recoveryTest);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return recoveryTest;
    }

    public void save() {
        final Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // createOrUpdate checks the id, so a row that is already stored is updated in place
            // rather than duplicated.
            connection.getRecoveryTestHistoryDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete() {
        final Connection connection = Connection.getInstance(AppApplication.get());
        try {
            connection.getRecoveryTestHistoryDao().delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty list, when the query fails; the error is logged.
     */
    public static List<RecoveryTestHistoryModel> findAll() {
        final Connection connection = Connection.getInstance(AppApplication.get());
        List<RecoveryTestHistoryModel> list = null;
        try {
            list = connection.getRecoveryTestHistoryDao().queryForAll();
        } catch (SQLException e) {
            Log.e(e.toString());
        }
        return list;
    }
}
