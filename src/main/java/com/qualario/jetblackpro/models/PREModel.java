/*
 * Persists per-history rows that hold a type code and an accumulated time value, using an ORMLite
 * DAO from the shared Connection. presForHistory is the usual entry point: it loads the rows
 * linked to a history and, on first use, seeds one zero-time row per type through
 * newPREForHistory. Later changes go through updateTimeInPRE, which writes the row back by id.
 * queryPREs and deletePREs select rows through a subquery on the history table, and compareTo
 * orders rows by type.
 */
package com.qualario.jetblackpro.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "PRE")
public class PREModel implements Comparable<PREModel> {
    /**
     * Type codes run from 0 to 9 and match the loop index used when presForHistory seeds a
     * history's rows.
     */
    public static final int IRCPREType1 = 0;
    public static final int IRCPREType2 = 1;
    public static final int IRCPREType3 = 2;
    public static final int IRCPREType4 = 3;
    public static final int IRCPREType5 = 4;
    public static final int IRCPREType6 = 5;
    public static final int IRCPREType7 = 6;
    public static final int IRCPREType8 = 7;
    public static final int IRCPREType9 = 8;
    public static final int IRCPREType10 = 9;

    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int id;
    @DatabaseField
    private int preType;
    @DatabaseField
    private float timeInPRE;
    /**
     * Stored as the history's id in column preHistory_id, which the queries below filter on;
     * auto-refresh loads the full HistoryModel when a row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "preHistory_id")
    private HistoryModel preHistory;

    public PREModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getTimeInPRE() {
        return timeInPRE;
    }

    public void setTimeInPRE(float timeInPRE) {
        this.timeInPRE = timeInPRE;
    }

    public int getPreType() {
        return preType;
    }

    public void setPreType(int preType) {
        this.preType = preType;
    }

    public HistoryModel getPreHistory() {
        return preHistory;
    }

    public void setPreHistory(HistoryModel preHistory) {
        this.preHistory = preHistory;
    }

    /**
     * Returns the stored rows for the history, or ten newly inserted rows on first use. If the
     * query throws, it returns null rather than an empty list.
     */
    public static List<PREModel> presForHistory(HistoryModel history) {
        List<PREModel> pres = new ArrayList<>();
        try {
            final Dao<PREModel, Integer> preDao = Connection.getInstance(AppApplication.get()).getPreDao();
            Where<PREModel, Integer> where = preDao.queryBuilder().where();
            where.eq("preHistory_id", history);
            pres = where.query();
            // An empty result means the history has no rows yet, so one row is created for each
            // type 0 to 9, each with time 0.
            if (pres == null || pres.size() == 0) {
                pres = new ArrayList<>();
                for (int i = 0; i < 10; i++) {

                    final PREModel preModel = newPREForHistory(history, i);
                    pres.add(preModel);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            pres =  null;
        }
        return pres;
    }

    /**
     * The insert assigns the generated id to preModel. If the insert fails, the object is still
     * returned, but it has no database row.
     */
    public static PREModel newPREForHistory(HistoryModel history, int type) {
        PREModel preModel = new PREModel();
        preModel.setPreType(type);
        preModel.setPreHistory(history);
        preModel.setTimeInPRE(0.0f);
        final Connection connection = Connection.getInstance(AppApplication.get());
        try {
            connection.getPreDao().create(preModel);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return preModel;
    }

    /**
     * Always inserts, so calling this on a row that already exists adds a second row rather than
     * updating the first.
     */
    public static void save(PREModel preModel) {
        final Connection connection = Connection.getInstance(AppApplication.get());
        try {
            connection.getPreDao().create(preModel);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts entries with a positive time and stops as soon as two are found; for times {0, 3.5,
     * 0, 1.2} it returns true at the fourth entry, and for {0, 2, 0} it returns false.
     */
    public static boolean haveMultiplePREData(List<PREModel> pres) {
        int count = 0;
        for(PREModel preModel : pres) {
            if (preModel.getTimeInPRE() > 0) {
                count++;
            }

            if (count > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The field changes before the write, so a failed update leaves the in-memory value out of
     * step with the database.
     */
    public void updateTimeInPRE(float timeInPRE) {
        this.timeInPRE = timeInPRE;
        final Connection connection = Connection.getInstance(AppApplication.get());
        try {
            connection.getPreDao().update(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The inner query selects only the id of histories with a matching id, and the outer query
     * keeps rows whose preHistory_id is in that set. It returns an empty list on error.
     */
    public static List<PREModel> queryPREs(HistoryModel history) {
        final Connection connection = Connection.getInstance(AppApplication.get());
        List result = new ArrayList();
        try {
            final QueryBuilder<HistoryModel, Integer> historyQuery = connection.getHistoryDao().queryBuilder();
            historyQuery.where().eq("id", history.getId());
            historyQuery.selectColumns("id");
            final QueryBuilder<PREModel, Integer> preQuery = connection.getPreDao().queryBuilder();
            preQuery.where().in("preHistory_id", historyQuery);
            result = preQuery.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the number of rows deleted, or -1 if the delete threw.
     */
    public static int deletePREs(HistoryModel history) {
        final Connection connection = Connection.getInstance(AppApplication.get());
        int result = -1;
        try {
            final QueryBuilder<HistoryModel, Integer> historyQuery = connection.getHistoryDao().queryBuilder();
            historyQuery.where().eq("id", history.getId());
            historyQuery.selectColumns("id");
            final DeleteBuilder<PREModel, Integer> preDelete = connection.getPreDao().deleteBuilder();
            preDelete.where().in("preHistory_id", historyQuery);
            result = preDelete.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int compareTo(PREModel another) {
        // Sorts ascending by type: comparing type 3 with type 7 gives -4, so type 3 comes first.
        return this.getPreType() - another.getPreType();
    }
}
