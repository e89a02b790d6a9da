/*
 * An ORMLite-mapped row of the Zone table that holds time spent and average heart rate or power
 * for one of six zone types, in one category, within a HistoryModel. The static helpers query,
 * create on demand, delete and insert zones for a history through the Connection singleton. Each
 * one matches zoneHistory_id against a subquery that selects the history's id, and an SQLException
 * is printed and turned into an empty list or −1. The instance update methods fold one sample into
 * running totals and write the row back at once. Sorting orders zones by zoneType.
 */
package com.qualario.jetblackpro.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.databases.sqlite.Connection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Zone")
public class ZoneModel implements Comparable<ZoneModel> {

    /**
     * Values stored in zoneCategory; zonesForHistory creates one set of six zones for each of
     * these two categories.
     */
    public static final int IRCZoneCategoryPower = 0;
    public static final int IRCZoneCategoryHeartRate = 1;

    /**
     * Zone type indexes 0 to 5; isEqualZoneType maps each one to a FitnessZone type.
     */
    public static final int IRCZoneType1 = 0;
    public static final int IRCZoneType2 = 1;
    public static final int IRCZoneType3 = 2;
    public static final int IRCZoneType4 = 3;
    public static final int IRCZoneType5 = 4;
    public static final int IRCZoneType6 = 5;

    /**
     * id 由数据库自动递增生成
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField()
    private float heartRateAve;

    @DatabaseField()
    private float powerAve;

    @DatabaseField()
    private float timeInZone;

    @DatabaseField()
    private int zoneType;

    @DatabaseField()
    private int zoneCategory;

    //关联过去比赛霍查询过去比赛的ID
    @DatabaseField(foreignAutoRefresh = true, columnName = "zoneHistory_id", foreign = true)
    private HistoryModel zoneHistory;

    /**
     * sampleCount, totalPower and totalHeartRate have no DatabaseField, so they exist only in this
     * object; a zone loaded from the database starts them at zero, and its next update averages
     * from that sample alone.
     */
    private int sampleCount;//有效的心率，功率值的采样次数

    private float totalPower;
    private float totalHeartRate;

    public ZoneModel() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getHeartRateAve() {
        return heartRateAve;
    }

    public void setHeartRateAve(float heartRateAve) {
        this.heartRateAve = heartRateAve;
    }

    public float getPowerAve() {
        return powerAve;
    }

    public void setPowerAve(float powerAve) {
        this.powerAve = powerAve;
    }

    public float getTimeInZone() {
        return timeInZone;
    }

    public void setTimeInZone(float timeInZone) {
        this.timeInZone = timeInZone;
    }

    public int getZoneCategory() {
        return zoneCategory;
    }

    public void setZoneCategory(int zoneCategory) {
        this.zoneCategory = zoneCategory;
    }

    public HistoryModel getZoneHistory() {
        return zoneHistory;
    }

    public void setZoneHistory(HistoryModel zoneHistory) {
        this.zoneHistory = zoneHistory;
    }

    public int getZoneType() {
        return zoneType;
    }

    public void setZoneType(int zoneType) {
        this.zoneType = zoneType;
    }

    public String description() {
        // Arguments go in the order category, time, type, heart rate, power, and the format string
        // of R.string.zone_description must accept those types in that order.
        String heartRate = AppApplication.get().getString(R.string.zone_description,
                zoneCategory,
                timeInZone,
                zoneType,
                heartRateAve,
                powerAve);
        return heartRate;
    }

    @Override
    public String toString() {
        return "ZoneModel{" +
                "id=" + id +
                ", heartRateAve=" + heartRateAve +
                ", powerAve=" + powerAve +
                ", timeInZone=" + timeInZone +
                ", zoneType=" + zoneType +
                ", zoneCategory=" + zoneCategory +
                ", sampleCount=" + sampleCount +
                ", totalPower=" + totalPower +
                ", totalHeartRate=" + totalHeartRate +
                '}';
    }

    /**
     * 查询指定HistoryModel所有的ZoneModel，没有时生成心率和功率各6个默认Zone并入库
     */
    public static List<ZoneModel> zonesForHistory(HistoryModel history) {

        // If the query finds nothing, twelve rows are inserted: heart-rate types 0 to 5, then
        // power types 0 to 5. A zone whose insert fails is still returned. A query failure returns
        // an empty list and creates nothing.
        Connection mOrmHelper = Connection.getInstance(AppApplication.get());
        try {
            QueryBuilder<HistoryModel, Integer> qb1 = mOrmHelper.getHistoryDao().queryBuilder();
            // Selecting only the id column lets qb1 serve as the IN subquery, so the zones
            // returned are those whose zoneHistory_id equals the history's id.
            qb1.where().eq("id", history.getId());
            qb1.selectColumns("id");

            QueryBuilder<ZoneModel, Integer> qb2 = mOrmHelper.getZoneDao().queryBuilder();
            qb2.where().in("zoneHistory_id", qb1);

            List<ZoneModel> zoneModelList = qb2.query();
            if (zoneModelList == null || zoneModelList.size() == 0) {
                zoneModelList = new ArrayList<ZoneModel>();
                for (int i = 0; i < 6; i++) {
                    ZoneModel zone = newZoneForHistory(history, i, IRCZoneCategoryHeartRate);
                    zoneModelList.add(zone);
                }
                for (int i = 0; i < 6; i++) {
                    ZoneModel zone = newZoneForHistory(history, i, IRCZoneCategoryPower);
                    zoneModelList.add(zone);
                }
            }

            return zoneModelList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * zoneType is the index from 0 to 5, and type is the category constant; each zone is inserted
     * as soon as it is built.
     */
    private static ZoneModel newZoneForHistory(HistoryModel historyModel, int zoneType, int type) {

        ZoneModel zone = new ZoneModel();
        zone.setZoneType(zoneType);
        zone.setZoneHistory(historyModel);
        zone.setZoneCategory(type);

        Connection mOrmHelper = Connection.getInstance(AppApplication.get());
        try {
            mOrmHelper.getZoneDao().create(zone);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return zone;
    }

    /**
     * 查询指定history中的指定zoneCategory的Zone
     */
    public static List<ZoneModel> queryZones(HistoryModel history, int zoneCategory) {
        // Same subquery as zonesForHistory plus a category filter; an empty result stays empty,
        // with no default zones created.
        Connection mOrmHelper = Connection.getInstance(AppApplication.get());
        try {
            QueryBuilder<HistoryModel, Integer> qb1 = mOrmHelper.getHistoryDao().queryBuilder();
            qb1.where().eq("id", history.getId());
            qb1.selectColumns("id");

            QueryBuilder<ZoneModel, Integer> qb2 = mOrmHelper.getZoneDao().queryBuilder();
            qb2.where().eq("zoneCategory", zoneCategory).
                    and().in("zoneHistory_id", qb1);

            List<ZoneModel> zoneModelList = qb2.query();
            return zoneModelList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * 查询指定history中的所有zone，不分类别
     */
    public static List<ZoneModel> queryZones(HistoryModel history) {
        Connection mOrmHelper = Connection.getInstance(AppApplication.get());
        try {
            QueryBuilder<HistoryModel, Integer> qb1 = mOrmHelper.getHistoryDao().queryBuilder();
            qb1.where().eq("id", history.getId());
            qb1.selectColumns("id");

            QueryBuilder<ZoneModel, Integer> qb2 = mOrmHelper.getZoneDao().queryBuilder();
            qb2.where().in("zoneHistory_id", qb1);

            List<ZoneModel> zoneModelList = qb2.query();
            return zoneModelList;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * 删除HistoryModel所对应的ZoneModels
     */
    public static int deleteZones(HistoryModel history) {

        // Returns the number of rows deleted, 0 when the history has none, and −1 only when an
        // SQLException occurs.
        Connection mOrmHelper = Connection.getInstance(AppApplication.get());
        try {
            QueryBuilder<HistoryModel, Integer> qb1 = mOrmHelper.getHistoryDao().queryBuilder();
            qb1.where().eq("id", history.getId());
            qb1.selectColumns("id");

            DeleteBuilder<ZoneModel, Integer> qb2 = mOrmHelper.getZoneDao().deleteBuilder();
            qb2.where().in("zoneHistory_id", qb1);
            return qb2.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * 生成并入库
     */
    public static void save(ZoneModel zone) {

        // create always inserts a new row; the update methods are the ones that change an existing
        // row.
        Connection mOrmHelper = Connection.getInstance(AppApplication.get());
        try {
            mOrmHelper.getZoneDao().create(zone);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateZoneForHeartRate(float heartRate, float timeInZone) {

        // Example: samples 120 then 140, each with time 1, give timeInZone 2, totalHeartRate 260,
        // sampleCount 2 and heartRateAve 130; every call writes the row through update, which
        // matches it by id.
        this.timeInZone += timeInZone;
        this.totalHeartRate += heartRate;
        this.sampleCount += 1;
        this.heartRateAve = this.totalHeartRate / this.sampleCount;

        Connection mOrmHelper = Connection.getInstance(AppApplication.get());
        try {
            mOrmHelper.getZoneDao().update(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateZoneForPower(float power, float timeInZone) {

        this.timeInZone += timeInZone;
        this.totalPower += power;
        // The divisor sampleCount is the same counter that updateZoneForHeartRate increments.
        this.sampleCount += 1;
        this.powerAve = this.totalPower / this.sampleCount;

        Connection mOrmHelper = Connection.getInstance(AppApplication.get());
        try {
            mOrmHelper.getZoneDao().update(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回同样的区域信息
     */
    public boolean isEqualZoneType(FitnessZone.TypeFitnessZone fitnessZone) {
        // Each FitnessZone value matches one index, in order: recovery 0, aerobic 1, tempo 2,
        // aerobic threshold 3, V02 4, VV02 5. Any other pairing returns false.
        if (fitnessZone == FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_RECOVERY && zoneType == IRCZoneType1) return true;
        if (fitnessZone == FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_AEROBIC && zoneType == IRCZoneType2) return true;
        if (fitnessZone == FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_TEMPO && zoneType == IRCZoneType3) return true;
        if (fitnessZone == FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_AEROBIC_THRESHOLD && zoneType == IRCZoneType4)
            return true;
        if (fitnessZone == FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_V02 && zoneType == IRCZoneType5) return true;
        if (fitnessZone == FitnessZone.TypeFitnessZone.FITNESS_TEST_ZONE_VV02 && zoneType == IRCZoneType6) return true;

        return false;
    }

    @Override
    public int compareTo(ZoneModel o) {
        // Orders zones in ascending zoneType and ignores category, so heart-rate and power zones
        // with the same type compare as equal.
        return getZoneType() - o.getZoneType();
    }
}
