/*
 * Stores dated fitness measurements, each tied to an athlete and a FitnessTypeModel, and supplies
 * them to graphs through Graphable. newHistoryWith builds and inserts a record, passing the value
 * through Units.convert for type 1 when the unit setting is 1, and getValueConverted calls
 * Units.convert again on the way out. sumForType and newestValueForType aggregate the records
 * returned by loadFitnessForType for the current day, while findFitnessForType returns the full
 * history of one type sorted by date.
 */
package com.qualario.jetblackpro.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.graph.Graphable;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.text.DateUtil;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "FitnessHistory")
public class FitnessHistoryModel implements Graphable {

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField
    private Date date;
    @DatabaseField
    private float value;
    @DatabaseField
    private String desc;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AthleteModel fitnessAthlete;

    /**
     * Stored in the column named type, which is the name the queries below filter on.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "type")
    private FitnessTypeModel fitnessType;

    /**
     * Not persisted; stays null until parseDateToString fills it from date.
     */
    private String dateStr;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public String getDateStr() {
        return dateStr;
    }

    /**
     * Month and day only, for graph labels.
     */
    @Override
    public String getDateStrForGraph() {
        return StringUtil.convertDateToString(date, "MM/dd");
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void parseDateToString() {
        this.dateStr = DateUtil.getTimeHHMMa(date);
    }

    @Override
    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public AthleteModel getFitnessAthlete() {
        return fitnessAthlete;
    }

    public void setFitnessAthlete(AthleteModel fitnessAthlete) {
        this.fitnessAthlete = fitnessAthlete;
    }

    public FitnessTypeModel getFitnessType() {
        return fitnessType;
    }

    public void setFitnessType(FitnessTypeModel fitnessType) {
        this.fitnessType = fitnessType;
    }

    /**
     * Only type code 1 with unit setting 1 is converted; every other combination returns the
     * stored value. A record without a fitness type cannot be used here, since getType is called
     * on it.
     */
    public float getValueConverted() {
        if (getFitnessType().getType() == 1 &&
                UserDefaults.getInstance().unit() == 1) {
            return Units.convert(getValue(), 0,
                    1, 1);
        }
        return value;
    }

    /**
     * Under the same type and unit check as getValueConverted, converts with the first two
     * Units.convert arguments swapped before storing. Returns true only when create reports
     * exactly one inserted row; a SQLException yields false.
     */
    public static boolean newHistoryWith(float value, String desc, int fitnessType,
                                         Date selectedDate) {
        if (fitnessType == 1 &&
                UserDefaults.getInstance().unit() == 1)
            value = Units.convert(value, 1, 0,
                    1);
        FitnessHistoryModel history = new FitnessHistoryModel();
        history.setDate(selectedDate);
        history.setDesc(desc);
        history.setValue(value);
        history.setFitnessType(FitnessTypeModel.findTypeForFitnessType(fitnessType));
        history.setFitnessAthlete(AthleteModel.findOrCreateAthlete());
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            return connection.getFitnessHistoryDao().create(history) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always inserts through create rather than updating; failures are printed and not reported to
     * the caller.
     */
    public static void save(FitnessHistoryModel history) {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            connection.getFitnessHistoryDao().create(history);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by the record's id; errors are only printed.
     */
    public static void deleteHistory(FitnessHistoryModel history) {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            connection.getFitnessHistoryDao().delete(history);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the raw stored values, not getValueConverted: records of 2.5, 3 and 4.5 give 10. No
     * matching records give 0.
     */
    public static float sumForType(FitnessTypeModel type, Date date) {
        List<FitnessHistoryModel> fitnessHistory =
                loadFitnessForType(type, date);
        float sum = 0;
        for (FitnessHistoryModel history : fitnessHistory)
            sum += history.value;
        return sum;
    }

    /**
     * Takes the last element of the result; loadFitnessForType requests no ordering, so that is
     * whatever order the database returns. Returns 0 when there are no records.
     */
    public static float newestValueForType(FitnessTypeModel type, Date date) {
        List<FitnessHistoryModel> fitnessHistory =
                loadFitnessForType(type, date);
        int size = fitnessHistory.size();
        if(size > 0)
            return fitnessHistory.get(size -1).value;
        return 0;
    }

    /**
     * Filters on type equality and on date between the beginning and end of the current day from
     * DateUtil; between includes both ends. Query errors are logged and give an empty list.
     */
    private static List<FitnessHistoryModel> loadFitnessForType(
            FitnessTypeModel fitnessType, Date date) {
        Connection connection = Connection.getInstance(AppApplication.get());
        Date dayBegin = DateUtil.begginingOfDay();
        Date dayEnd = DateUtil.endOfDay();
        try {
            QueryBuilder<FitnessHistoryModel, Integer> builder = connection.getFitnessHistoryDao()
                    .queryBuilder();
            Where<FitnessHistoryModel, Integer> where = builder.where();
            where.eq("type", fitnessType);
            where.and();
            where.between("date", dayBegin, dayEnd);
            PreparedQuery<FitnessHistoryModel> query = where.prepare();
            return connection.getFitnessHistoryDao().query(query);
        } catch (SQLException e) {
            Log.e(e.toString());
        }
        return new ArrayList<>();
    }

    /**
     * No date window here: all records of the type, sorted by date ascending when asc is true and
     * descending otherwise; errors give an empty list.
     */
    public static List<FitnessHistoryModel> findFitnessForType(FitnessTypeModel fitnessType,
                                                               boolean asc) {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            QueryBuilder<FitnessHistoryModel, Integer> builder = connection.getFitnessHistoryDao()
                    .queryBuilder();
            builder.orderBy("date", asc);
            Where<FitnessHistoryModel, Integer> where = builder.where();
            where.eq("type", fitnessType);
            PreparedQuery<FitnessHistoryModel> query = where.prepare();
            return connection.getFitnessHistoryDao().query(query);
        } catch (SQLException e) {
            Log.e(e.toString());
        }
        return new ArrayList<>();
    }

    /**
     * Includes dateStr, which is null unless parseDateToString ran.
     */
    @Override
    public String toString() {
        return "FitnessHistoryModel{" +
                "id=" + id +
                ", date=" + date +
                ", value=" + value +
                ", desc='" + desc + '\'' +
                ", fitnessAthlete=" + fitnessAthlete +
                ", fitnessType=" + fitnessType +
                ", dateStr='" + dateStr + '\'' +
                '}';
    }
}
