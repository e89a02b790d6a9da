/*
 * Maps a fitness-measurement type, made of a numeric id and titles in four languages, to a
 * database table through ORMLite, and builds instances from property-list data. Parsing reads the
 * root array from a raw resource or plist string, then turns each dictionary entry into a
 * validated model. mergeRemoteFitnessType copies the fields marked Remote from another instance
 * onto this one. Save, delete and the finders use the shared Connection and turn SQL errors into
 * false, null or an empty list.
 */
package com.qualario.jetblackpro.models;

import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.annotations.Remote;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.hardware.LocaleUtil;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "FitnessType")
public class FitnessTypeModel implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Numeric type ids; since type is the primary key, each id has at most one row.
     */
    public static final int IRCFitnessTypeCalories=0;
    public static final int IRCFitnessTypeWeight=1;
    public static final int IRCFitnessTypeRestHeartRate=2;
    public static final int IRCFitnessTypeSoreness=3;
    public static final int IRCFitnessTypeSleep=4;
    public static final int IRCFitnessTypeFatique=5;

    /**
     * Primary key: createOrUpdate and delete match rows by this value.
     */
    @DatabaseField(id = true)
    @Remote
    private int type;

    @DatabaseField
    @Remote
    private String titleEn;

    @DatabaseField
    @Remote
    private String titleJa;

    @DatabaseField
    @Remote
    private String titleZh;

    @DatabaseField
    @Remote
    private String titleEs;

    /**
     * Checks LocaleUtil for Japanese, then Chinese, then Spanish, and falls back to the English
     * title when the localized one is null or empty; other locales get English.
     */
    public String getTitle() {
        if (LocaleUtil.isUseJapanese()) {
            return TextUtils.isEmpty(titleJa) ? titleEn : titleJa;
        } else if (LocaleUtil.isUseChinese()) {
            return TextUtils.isEmpty(titleZh) ? titleEn : titleZh;
        } else if (LocaleUtil.isUseSpanish()) {
            return TextUtils.isEmpty(titleEs) ? titleEn : titleEs;
        } else {
            return titleEn;
        }
    }

    public String getTitleEn() {
        return titleEn;
    }
    private void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    private void setTitleJa(String titleJa) {
        this.titleJa = titleJa;
    }

    public void setTitleEs(String titleEs) {
        this.titleEs = titleEs;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitleZh(String titleZh) {
        this.titleZh = titleZh;
    }

    /**
     * Inserts or updates the row keyed by type. Returns true when either happened, and false when
     * nothing changed or after printing a SQLException.
     */
    public boolean save() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            Dao.CreateOrUpdateStatus status = connection.getFitnessTypeDao().createOrUpdate(this);
            if (status.isCreated() || status.isUpdated())
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when at least one row was removed; false when none matched or the delete failed.
     */
    public boolean delete() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            int status = connection.getFitnessTypeDao().delete(this);
            if (status > 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses reflection to copy each declared field annotated Remote from the argument onto this
     * instance, overwriting the type and all four titles, nulls included. The argument must be
     * non-null, because Field.get throws NullPointerException on a null instance and that
     * exception is not caught here.
     */
    public void mergeRemoteFitnessType(FitnessTypeModel _exercise) {
        for (Field field : FitnessTypeModel.class.getDeclaredFields()) {
            if (field.getAnnotation(Remote.class) != null) {
                try {
                    field.set(this, field.get(_exercise));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static FitnessTypeModel findTypeForFitnessType(int type) {
        FitnessTypeModel model = null;
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // First row whose type column equals the id, or null when none matches or the query
            // fails.
            model = connection.getFitnessTypeDao().queryBuilder().where().eq("type", type).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return model;
    }

    public static List<FitnessTypeModel> findAll() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // After a logged error an empty list is returned, so callers never get null from here.
            return connection.getFitnessTypeDao().queryForAll();
        } catch (SQLException e) {
            Log.e(e.toString());
        }
        return new ArrayList<>();
    }

    //producer
    public static List<FitnessTypeModel> readFitnessTypes(int resourceRawId) {
        try {
            // The root must be a plist array, or the cast fails. That failure and any parse or
            // resource error are caught, so null means the input could not be read.
            NSArray arrayRoot = (NSArray) PropertyListParser.parse(AppApplication.get().getResources().openRawResource(resourceRawId));
            return readFitnessTypes(arrayRoot.getArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<FitnessTypeModel> readFitnessTypes(String plist) {
        try {
            NSArray arrayRoot = (NSArray) PropertyListParser.parse(plist);
            return readFitnessTypes(arrayRoot.getArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static List<FitnessTypeModel> readFitnessTypes(NSObject[] objects) {
        List<FitnessTypeModel> fitnessTypes = new ArrayList<>();
        // Entries that are not dictionaries are skipped, but one invalid dictionary makes the
        // whole result null rather than a partial list.
        for (NSObject fitnessObject : objects) {
            if (fitnessObject instanceof NSDictionary) {
                FitnessTypeModel fitnessType = preloadFitnessType((NSDictionary) fitnessObject);
                if (fitnessType == null)
                    return null;
                fitnessTypes.add(fitnessType);
            }
        }
        return fitnessTypes;
    }

    private static FitnessTypeModel preloadFitnessType(NSDictionary object) {
        FitnessTypeModel fitnessType = new FitnessTypeModel();
        if (object.containsKey("title"))
            fitnessType.setTitleEn(object.objectForKey("title").toString());
        // getTitle runs before the localized titles are set, so here it reduces to the English
        // title in any locale; an entry without a non-empty title is rejected.
        if (TextUtils.isEmpty(fitnessType.getTitle()))
            return null;
        if (object.containsKey("title-ja"))
            fitnessType.setTitleJa(object.objectForKey("title-ja").toString());
        if (object.containsKey("title-zh"))
            fitnessType.setTitleZh(object.objectForKey("title-zh").toString());
        if (object.containsKey("title-es"))
            fitnessType.setTitleEs(object.objectForKey("title-es").toString());
        // -1 marks a missing type key so the check below rejects it; any parsed value below 0 is
        // rejected the same way.
        fitnessType.setType(-1);
        if (object.containsKey("type"))
            fitnessType.setType(StringUtil.parseInteger(object.objectForKey("type").toString()));
        if (fitnessType.getType() < 0)
            return null;

        return fitnessType;
    }

    @Override
    public String toString() {
        return "FitnessTypeModel{" +
                "type=" + type +
                ", titleEn='" + titleEn + '\'' +
                ", titleJa='" + titleJa + '\'' +
                ", titleZh='" + titleZh + '\'' +
                ", titleEs='" + titleEs + '\'' +
                '}';
    }
}
