/*
 * Persists one workout history record to the History table through ORMLite, and offers static
 * helpers to create, find, filter and delete such records. The row flagged isCurrent is the
 * workout in progress. newHistory creates it with the selected trainer, zones and PREs attached,
 * completeActiveSession clears the flag and saves, and getActiveSession and clearActiveSession
 * find or remove it. When the unit setting is 1, distance and speeds are converted on each get and
 * set, so the stored columns keep one fixed unit. Each database helper gets the shared Connection
 * and prints a SQLException instead of throwing it.
 */
package com.qualario.jetblackpro.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.utils.Units;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@DatabaseTable(tableName = "History")
public class HistoryModel {

    /**
     * These are the values stored in the type column. They are not contiguous, so test against the
     * constants rather than a range.
     */
    public static final int TYPE_NORMAL_MP3 = 0;
    public static final int TYPE_NORMAL_MUSIC = 3;
    public static final int TYPE_SEGMENT = 2;

    /**
     * allowGeneratedIdInsert lets create keep an id already set on the object; an id left at 0
     * still receives a generated value.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private Date date;
    @DatabaseField
    private float time;
    /**
     * Holds the distance in the fixed stored unit. Go through getDistance and setDistance so the
     * unit conversion is applied; speedMax and speedAve below follow the same rule.
     */
    @DatabaseField
    private float distance;
    @DatabaseField
    private float pre;
    @DatabaseField
    private float hearRateAve;
    @DatabaseField
    private float heartRateMax;
    @DatabaseField
    private float speedMax;
    @DatabaseField
    private float speedAve;
    @DatabaseField
    private double calories;
    @DatabaseField
    private String caloriesType;
    @DatabaseField
    private float cadenceAve;
    @DatabaseField
    private float cadenceMax;
    @DatabaseField
    private float powerAve;
    @DatabaseField
    private float powerMax;
    @DatabaseField
    private int type;     //0:Normal MP3; 3:Normal Music; 2:Segment
    @DatabaseField
    private boolean isCurrent;    //表示目前处于训练状态的记录单
    @DatabaseField
    private String workoutFile;
    @DatabaseField
    private String month;

    /**
     * foreignAutoRefresh makes every query also load the linked row, so each non-null foreign
     * field costs one extra lookup when a HistoryModel is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private RecoveryTestHistoryModel historyRecoveryTest;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private FTPModel historyFTP;

    /**
     * This list is not a database column, and neither is historyPRE. Only newHistory fills it, on
     * the instance it returns. A record read back from the database starts with an empty list,
     * while the zone rows keep their link to the history through setZoneHistory.
     */
    private List<ZoneModel> historyZone = new ArrayList<>();

    private List<PREModel> historyPRE = new ArrayList<>();

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private TrainerModel historyTrainer;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private SessionModel historySession;

    public RecoveryTestHistoryModel getHistoryRecoveryTest() {
        return historyRecoveryTest;
    }

    public void setHistoryRecoveryTest(RecoveryTestHistoryModel historyRecoveryTest) {
        this.historyRecoveryTest = historyRecoveryTest;
    }

    public FTPModel getHistoryFTP() {
        return historyFTP;
    }

    public void setHistoryFTP(FTPModel historyFTP) {
        this.historyFTP = historyFTP;
    }

    public List<ZoneModel> getHistoryZone() {
        return historyZone;
    }

    public void setHistoryZone(List<ZoneModel> historyZone) {
        this.historyZone = historyZone;
    }

    public List<PREModel> getHistoryPRE() {
        return historyPRE;
    }

    public void setHistoryPRE(List<PREModel> historyPRE) {
        this.historyPRE = historyPRE;
    }

    public TrainerModel getHistoryTrainer() {
        return historyTrainer;
    }

    public void setHistoryTrainer(TrainerModel historyTrainer) {
        this.historyTrainer = historyTrainer;
    }

    public SessionModel getHistorySession() {
        return historySession;
    }

    public void setHistorySession(SessionModel historySession) {
        this.historySession = historySession;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The result depends on the unit setting at the moment of the call, because the stored value
     * is converted on the way out; setDistance applies the reverse conversion.
     */
    public float getDistance() {
        return convertDistanceBeforeGet(distance);
    }

    public void setDistance(float distance) {
        this.distance = convertDistanceBeforeSet(distance);
    }

    public float getPre() {
        return pre;
    }

    public void setPre(float pre) {
        this.pre = pre;
    }

    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }

    public float getHearRateAve() {
        return hearRateAve;
    }

    public void setHearRateAve(float hearRateAve) {
        this.hearRateAve = hearRateAve;
    }

    public float getHeartRateMax() {
        return heartRateMax;
    }

    public void setHeartRateMax(float heartRateMax) {
        this.heartRateMax = heartRateMax;
    }

    /**
     * Like getDistance, this converts the stored speed by the current unit setting, and the
     * matching setter converts back before storing.
     */
    public float getSpeedMax() {
        return convertSpeedBeforeGet(speedMax);
    }

    public void setSpeedMax(float speedMax) {
        this.speedMax = convertSpeedBeforeSet(speedMax);
    }

    public float getSpeedAve() {
        return convertSpeedBeforeGet(speedAve);
    }

    public void setSpeedAve(float speedAve) {
        this.speedAve = convertSpeedBeforeSet(speedAve);
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public String getCaloriesType() {
        return caloriesType;
    }

    public void setCaloriesType(String caloriesType) {
        this.caloriesType = caloriesType;
    }

    public float getCadenceAve() {
        return cadenceAve;
    }

    public void setCadenceAve(float cadenceAve) {
        this.cadenceAve = cadenceAve;
    }

    public float getCadenceMax() {
        return cadenceMax;
    }

    public void setCadenceMax(float cadenceMax) {
        this.cadenceMax = cadenceMax;
    }

    public float getPowerAve() {
        return powerAve;
    }

    public void setPowerAve(float powerAve) {
        this.powerAve = powerAve;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public float getPowerMax() {
        return powerMax;
    }

    public void setPowerMax(float powerMax) {
        this.powerMax = powerMax;
    }

    public String getWorkoutFile() {
        return workoutFile;
    }

    public void setWorkoutFile(String workoutFile) {
        this.workoutFile = workoutFile;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the first row flagged isCurrent. It returns null when no row is flagged or the query
     * fails. If several rows are flagged, the database decides which one comes first.
     */
    public static HistoryModel getActiveSession() {
        Connection connection = Connection.getInstance(AppApplication.get());
        HistoryModel historyModel = null;
        try {
            historyModel = connection.getHistoryDao()
                    .queryBuilder()
                    .where()
                    .eq("isCurrent", true)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return historyModel;
    }

    /**
     * Deletes only the History rows flagged isCurrent. Unlike deleteHistory, it does not touch the
     * linked recovery, FTP, zone or PRE rows.
     */
    public static void clearActiveSession() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            DeleteBuilder<HistoryModel, Integer> db = connection.getHistoryDao().deleteBuilder();
            db.where().eq("isCurrent", true);
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the record in memory first, so that zonesForHistory and presForHistory receive it. It
     * then inserts the record to get an id, and only after that points each zone and PRE at it and
     * updates them. The links need that id, so create must run before those updates. On a
     * SQLException the loops stop where they failed, and the model is still returned.
     */
    public static HistoryModel newHistory() {
        HistoryModel historyModel = new HistoryModel();
        historyModel.setDate(new Date());
        historyModel.setHistoryTrainer(TrainerModel.getSelectedTrainer());
        // The field is set directly; getActiveSession later searches for this flag.
        historyModel.isCurrent = true;
        List<ZoneModel> zones = ZoneModel.zonesForHistory(historyModel);
        historyModel.getHistoryZone().addAll(zones);
        List<PREModel> pres = PREModel.presForHistory(historyModel);
        historyModel.getHistoryPRE().addAll(pres);

        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // create writes the generated id back into historyModel, and the zone and PRE updates
            // below store links that depend on it.
            connection.getHistoryDao().create(historyModel);

            for (ZoneModel zoneModel : zones) {
                zoneModel.setZoneHistory(historyModel);
                connection.getZoneDao().update(zoneModel);
            }

            for (PREModel preModel : pres) {
                preModel.setPreHistory(historyModel);
                connection.getPreDao().update(preModel);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return historyModel;
    }

    /**
     * Clears the in-progress flag on this instance and writes the row through save; the success
     * value from save is not passed on to the caller.
     */
    public void completeActiveSession() {
        isCurrent = false;
        save();
    }

    /**
     * createOrUpdate inserts when no row with this id exists and updates otherwise, and either
     * outcome returns true. A caught SQLException returns false.
     */
    public boolean save() {
        Connection connection = Connection.getInstance(AppApplication.get());
        if (date == null) { //若没有附上日期，则使用当前时间
            date = new Date();
        }
        try {
            Dao.CreateOrUpdateStatus status = connection.getHistoryDao().createOrUpdate(HistoryModel.this);
            if (status.isCreated() || status.isUpdated()) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the linked recovery-test and FTP records and this history's zones and PREs before
     * the history row itself. Returns true once the final delete has run, even when it removed no
     * row (result 0). A caught SQLException leaves result at -1, which gives false.
     */
    public boolean deleteHistory() {
        Connection connection = Connection.getInstance(AppApplication.get());
        int result = -1;
        try {
            //删除恢复测试记录
            if (historyRecoveryTest != null) {
                historyRecoveryTest.delete();
            }
            //删除FTP测试记录
            if (historyFTP != null) {
                historyFTP.delete();
            }
            //删除心率区间记录
            ZoneModel.deleteZones(this);
            //删除强度区间记录
            PREModel.deletePREs(this);
            //删除训练记录
            result = connection.getHistoryDao().delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result >= 0;
    }

    /**
     * Newest first: orderBy with ascending false sorts on date descending. A failure returns an
     * empty list rather than null.
     */
    public static List<HistoryModel> getAllSortByDate() {
        Connection connection = Connection.getInstance(AppApplication.get());
        List<HistoryModel> result;
        try {
            QueryBuilder<HistoryModel, Integer> qb = connection.getHistoryDao().queryBuilder();
            qb.orderBy("date", false);
            PreparedQuery<HistoryModel> pq = qb.prepare();
            result = connection.getHistoryDao().query(pq);
        } catch (SQLException e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }
        return result;
    }


    /**
     * Removes records from the date-sorted list in place through the iterator, keeping only those
     * whose session type equals type. Records without a session are dropped. The value 6 skips
     * filtering and returns every record. For example, with records whose session types are 1, 2
     * and none, and type 2, only the second remains, still in date order.
     */
    public static List<HistoryModel> getWithType(int type) {
        List<HistoryModel> result = getAllSortByDate();
        if (type == 6) return result;

        Iterator<HistoryModel> iterator = result.iterator();
        while (iterator.hasNext()) {
            boolean makesSense = false;
            HistoryModel historyModel = iterator.next();
            SessionModel sessionModel = historyModel.getHistorySession();
            if (sessionModel != null && sessionModel.getSessionType().getType() == type) {
                makesSense = true;
            }
            if (!makesSense) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Looks a row up by primary key. Null means either no such row exists or a SQLException was
     * caught.
     */
    public static HistoryModel get(int id) {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            return connection.getHistoryDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares every stored scalar, the foreign records and the zone and PRE lists. Floats and the
     * double go through Float.compare and Double.compare, so NaN equals NaN and 0.0 differs from
     * -0.0. The type field takes no part, here or in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HistoryModel that = (HistoryModel) o;
        if (id != that.id) return false;
        if (Float.compare(that.time, time) != 0) return false;
        if (Float.compare(that.distance, distance) != 0) return false;
        if (Float.compare(that.pre, pre) != 0) return false;
        if (Float.compare(that.hearRateAve, hearRateAve) != 0) return false;
        if (Float.compare(that.heartRateMax, heartRateMax) != 0) return false;
        if (Float.compare(that.speedMax, speedMax) != 0) return false;
        if (Float.compare(that.speedAve, speedAve) != 0) return false;
        if (Double.compare(that.calories, calories) != 0) return false;
        if (Float.compare(that.cadenceAve, cadenceAve) != 0) return false;
        if (Float.compare(that.cadenceMax, cadenceMax) != 0) return false;
        if (Float.compare(that.powerAve, powerAve) != 0) return false;
        if (Float.compare(that.powerMax, powerMax) != 0) return false;
        if (isCurrent != that.isCurrent) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (caloriesType != null ? !caloriesType.equals(that.caloriesType) : that.caloriesType != null)
            return false;
        if (workoutFile != null ? !workoutFile.equals(that.workoutFile) : that.workoutFile != null)
            return false;
        if (month != null ? !month.equals(that.month) : that.month != null) return false;
        if (historySession != null ? !historySession.equals(that.historySession) : that.historySession != null)
            return false;
        if (historyTrainer != null ? !historyTrainer.equals(that.historyTrainer) : that.historyTrainer != null)
            return false;
        if (historyRecoveryTest != null ? !historyRecoveryTest.equals(that.historyRecoveryTest) : that.historyRecoveryTest != null)
            return false;
        if (historyFTP != null ? !historyFTP.equals(that.historyFTP) : that.historyFTP != null)
            return false;
        if (historyZone != null ? !historyZone.equals(that.historyZone) : that.historyZone != null)
            return false;
        return historyPRE != null ? historyPRE.equals(that.historyPRE) : that.historyPRE == null;
    }

    /**
     * Combines the fields compared in equals with the usual 31 multiplier. A zero float, positive
     * or negative, adds 0, because the != test treats both zeros as equal. The double calories is
     * folded from 64 bits into 32 by XOR-ing its two halves.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (time != +0.0f ? Float.floatToIntBits(time) : 0);
        result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
        result = 31 * result + (pre != +0.0f ? Float.floatToIntBits(pre) : 0);
        result = 31 * result + (hearRateAve != +0.0f ? Float.floatToIntBits(hearRateAve) : 0);
        result = 31 * result + (heartRateMax != +0.0f ? Float.floatToIntBits(heartRateMax) : 0);
        result = 31 * result + (speedMax != +0.0f ? Float.floatToIntBits(speedMax) : 0);
        result = 31 * result + (speedAve != +0.0f ? Float.floatToIntBits(speedAve) : 0);
        long temp;
        temp = Double.doubleToLongBits(calories);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (caloriesType != null ? caloriesType.hashCode() : 0);
        result = 31 * result + (cadenceAve != +0.0f ? Float.floatToIntBits(cadenceAve) : 0);
        result = 31 * result + (cadenceMax != +0.0f ? Float.floatToIntBits(cadenceMax) : 0);
        result = 31 * result + (powerAve != +0.0f ? Float.floatToIntBits(powerAve) : 0);
        result = 31 * result + (powerMax != +0.0f ? Float.floatToIntBits(powerMax) : 0);
        result = 31 * result + (isCurrent ? 1 : 0);
        result = 31 * result + (workoutFile != null ? workoutFile.hashCode() : 0);
        result = 31 * result + (month != null ? month.hashCode() : 0);
        result = 31 * result + (historySession != null ? historySession.hashCode() : 0);
        result = 31 * result + (historyTrainer != null ? historyTrainer.hashCode() : 0);
        result = 31 * result + (historyRecoveryTest != null ? historyRecoveryTest.hashCode() : 0);
        result = 31 * result + (historyFTP != null ? historyFTP.hashCode() : 0);
        result = 31 * result + (historyZone != null ? historyZone.hashCode() : 0);
        result = 31 * result + (historyPRE != null ? historyPRE.hashCode() : 0);
        return result;
    }

    /**
     * Prints the raw stored distance and speeds, without the conversion the getters apply. It
     * leaves out date, time, type and the linked records.
     */
    @Override
    public String toString() {
        return "HistoryModel{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", distance=" + distance +
                ", pre=" + pre +
                ", hearRateAve=" + hearRateAve +
                ", heartRateMax=" + heartRateMax +
                ", speedMax=" + speedMax +
                ", speedAve=" + speedAve +
                ", calories=" + calories +
                ", caloriesType='" + caloriesType + '\'' +
                ", cadenceAve=" + cadenceAve +
                ", cadenceMax=" + cadenceMax +
                ", powerAve=" + powerAve +
                ", powerMax=" + powerMax +
                ", isCurrent=" + isCurrent +
                ", workoutFile='" + workoutFile + '\'' +
                ", month='" + month + '\'' +
                '}';
    }

    /**
     * These are shortcuts over the type column. The setters only change the field in memory until
     * save is called.
     */
    public boolean isMp3() {
        return type == TYPE_NORMAL_MP3;
    }

    public void setMp3() {
        this.setType(TYPE_NORMAL_MP3);
    }

    public boolean isMusic() {
        return type == TYPE_NORMAL_MUSIC;
    }

    public void setMusic() {
        this.setType(TYPE_NORMAL_MUSIC);
    }

    public boolean isSegment() {
        return type == TYPE_SEGMENT;
    }

    public void setSegment() {
        this.setType(TYPE_SEGMENT);
    }


    /**
     * When the unit setting is 1, the setters convert between the two unit codes before storing
     * and the getters convert the other way, so the column keeps a single unit. Any other setting
     * passes values through unchanged. The last Units.convert argument is 3 for speed and 0 for
     * distance.
     */
    private float convertSpeedBeforeSet(float value) {
        return UserDefaults.getInstance().unit() == 1 ? Units.convert(value, 1, 0, 3) : value;
    }

    /**
     * Swaps the unit codes used by convertSpeedBeforeSet, as convertDistanceBeforeGet does for
     * convertDistanceBeforeSet.
     */
    private float convertSpeedBeforeGet(float value) {
        return UserDefaults.getInstance().unit() == 1 ? Units.convert(value, 0, 1, 3) : value;
    }

    private float convertDistanceBeforeSet(float value) {
        return UserDefaults.getInstance().unit() == 1 ? Units.convert(value, 1, 0, 0) : value;
    }

    private float convertDistanceBeforeGet(float value) {
        return UserDefaults.getInstance().unit() == 1 ? Units.convert(value, 0, 1, 0) : value;
    }

}
