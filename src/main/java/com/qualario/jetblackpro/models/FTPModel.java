/*
 * Persists one FTP test result through ORMLite and holds the static queries over the FTP table.
 * During a test, updateFTPFor20Min and updateFTPFor5Min fold each heart-rate and power sample into
 * running averages, and the result is then stored with save or saveAndUpdateAchievement. The
 * selected flag is managed across all rows: select sets it on one stored row and clears it on the
 * rest, while selectIfNoFtpChosen and selectIfHighestAvePower act on the first entry of findAll,
 * which is sorted by average power, highest first.
 */
package com.qualario.jetblackpro.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.models.achievement.AchievementManager;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "FTP")
public class FTPModel {
    /**
     * Assigned by the database on first insert; findById, select and selectIfHighestAvePower all
     * match records by this value.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;
    /**
     * Running averages of the samples fed to updateFTPFor20Min; getValueReadable derives the
     * displayed FTP from these two, not from the 5-minute fields.
     */
    @DatabaseField
    private float aveHR;
    @DatabaseField
    private float avePower;
    @DatabaseField
    private float ave5HR;
    @DatabaseField
    private float ave5Power;
    @DatabaseField
    private Date date;
    @DatabaseField
    private boolean selected;

    /**
     * Totals and counts behind the averages; without a DatabaseField annotation they are not
     * stored, so a record loaded from the database starts them at zero.
     */
    private float sampleCount;
    private float totalPower;
    private float totalHeartRate;
    private float sampleCount5;
    private float totalPower5;
    private float totalHeartRate5;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AthleteModel ftpathlete;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private HistoryModel ftphistory;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getAveHR() {
        return aveHR;
    }

    public void setAveHR(float aveHR) {
        this.aveHR = aveHR;
    }

    public float getAvePower() {
        return avePower;
    }

    public void setAvePower(float avePower) {
        this.avePower = avePower;
    }

    public float getAve5HR() {
        return ave5HR;
    }

    public void setAve5HR(float ave5HR) {
        this.ave5HR = ave5HR;
    }

    public float getAve5Power() {
        return ave5Power;
    }

    public void setAve5Power(float ave5Power) {
        this.ave5Power = ave5Power;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFtpAthlete(AthleteModel ftpAthlete) {
        this.ftpathlete = ftpAthlete;
    }

    public void setFtphistory(HistoryModel ftphistory) {
        this.ftphistory = ftphistory;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "FTPModel{" +
                "id=" + id +
                ", aveHR=" + aveHR +
                ", avePower=" + avePower +
                ", ave5HR=" + ave5HR +
                ", ave5Power=" + ave5Power +
                '}';
    }

    /**
     * Builds a new FitnessTestCalculation on every call and runs calculateZones on the 20-minute
     * power and heart rate, returning its FTP text.
     */
    public String getValueReadable() {
        FitnessTestCalculation calculation =
                new FitnessTestCalculation();
        calculation.calculateZones(avePower, aveHR);
        return calculation.getFtpStr();
    }

    public String getDateReadable() {
        return date != null ? StringUtil.convertDateToString(date, "MMM dd, yyy") : "";
    }

    /**
     * Adds one sample and recomputes the mean from the totals: powers 300 then 320 give
     * totalPower5 620, sampleCount5 2 and ave5Power 310. The count is raised before dividing, so
     * the divisor is never zero.
     */
    public void updateFTPFor5Min(float hr, float power) {
        totalPower5 += power;
        totalHeartRate5 += hr;
        sampleCount5++;
        ave5Power = totalPower5 / sampleCount5;
        ave5HR = totalHeartRate5 / sampleCount5;
    }

    /**
     * Same running mean for the 20-minute values; on a loaded record the totals start at zero, so
     * the first sample replaces the stored average.
     */
    public void updateFTPFor20Min(float hr, float power) {
        totalPower += power;
        totalHeartRate += hr;
        sampleCount++;
        avePower = totalPower / sampleCount;
        aveHR = totalHeartRate / sampleCount;
    }

    /**
     * Returns an unsaved result stamped with the current time and linked to the athlete from
     * findOrCreateAthlete.
     */
    public static FTPModel newFTP() {
        FTPModel ftp = new FTPModel();
        ftp.setDate(new Date(System.currentTimeMillis()));
        ftp.setFtpAthlete(AthleteModel.findOrCreateAthlete());
        return ftp;
    }

    /**
     * Fills a missing date with the current time, then creates or updates the row. Returns true
     * only when a row was created or updated; a SQLException is printed and reported as false.
     */
    public boolean save() {
        if (this.date == null)
            this.setDate(Calendar.getInstance().getTime());
        boolean success = false;
        try {
            Dao.CreateOrUpdateStatus status = Connection.getInstance(AppApplication.get()).getFtpDao()
                    .createOrUpdate(this);
            success = status.isCreated() || status.isUpdated();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * The achievement update is skipped when save returns false.
     */
    public boolean saveAndUpdateAchievement() {
        boolean success = this.save();
        if (success) new AchievementManager(AppApplication.get()).updateAchievementFTP(this);
        return success;
    }

    public static FTPModel findById(int id) {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            return connection.getFtpDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Newest result by date; null when the table is empty or the query fails.
     */
    public static FTPModel findLastFTPResult() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            QueryBuilder<FTPModel, Integer> builder = connection.getFtpDao().queryBuilder();
            builder.orderBy("date", false);
            PreparedQuery<FTPModel> preparedQuery = builder.prepare();
            return connection.getFtpDao().queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Log.e(e.toString());
        }
        return null;
    }

    public static FTPModel findSelected() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            QueryBuilder<FTPModel, Integer> builder = connection.getFtpDao().queryBuilder();
            builder.where().eq("selected", true);
            return builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Index 0 holds the highest avePower; on error an empty list is returned, not null.
     */
    public static List<FTPModel> findAll() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            QueryBuilder<FTPModel, Integer> builder = connection.getFtpDao().queryBuilder();
            builder.orderBy("avePower", false);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * When no stored result is selected and at least one exists, selects the highest-power one;
     * only that row is saved.
     */
    public static void selectIfNoFtpChosen() {
        List<FTPModel> list = findAll();
        boolean isAnyFTPSelected = false;
        for (FTPModel ftpModel : list) {
            if (ftpModel.isSelected()) {
                isAnyFTPSelected = true;
                break;
            }
        }
        if (!isAnyFTPSelected && list.size() > 0) {
            FTPModel ftpModel = list.get(0);
            ftpModel.setSelected(true);
            ftpModel.save();
        }
    }

    /**
     * Acts only when the first entry of findAll has this id and is not yet selected, so this
     * record must have been saved first; select then clears the flag on all other rows.
     */
    public void selectIfHighestAvePower() {
        List<FTPModel> list = findAll();
        if(list.size()>0)
            if(list.get(0).getId() == this.getId() && ! list.get(0).isSelected())
                select(list.get(0));
    }

    /**
     * Saves every stored row, setting selected only where the id equals selectedFTP's id, so one
     * call costs one write per row.
     */
    public static void select(FTPModel selectedFTP) {
        List<FTPModel> list = findAll();
        for (FTPModel ftpModel : list) {
            ftpModel.setSelected(ftpModel.getId() == selectedFTP.getId());
            ftpModel.save();
        }
    }

    /**
     * True when this result's date lies more than six weeks before now.
     */
    public boolean needToDoAFitnessTest() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.WEEK_OF_YEAR, -6);
        Calendar ftpCal = Calendar.getInstance();
        ftpCal.setTime(this.getDate());
        return ftpCal.compareTo(cal) < 0;
    }

    /**
     * Deletes the row matching this id; a SQLException is printed and not passed on.
     */
    public void delete() {
        try {
            Connection.getInstance(AppApplication.get()).getFtpDao()
                    .delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
