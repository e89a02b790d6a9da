/*
 * Maps a session type to a row of the ORMLite "Type" table: a title, an integer type code (the
 * SessionType constants list the codes) and an ftpTest flag. Types are read from a plist raw
 * resource through readTypes and preloadType, stored and removed through the type DAO, and looked
 * up by title or by type code. merge copies the @Remote fields from another instance. The class is
 * also Serializable with a fixed serialVersionUID, and @Expose marks the fields Gson writes when
 * it is set to require that annotation; id is not one of them.
 */
package com.qualario.jetblackpro.models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.annotations.Remote;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Type")
public class TypeModel implements Serializable {
    /**
     * A fixed UID keeps serialized instances readable across class changes, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 3808966841752473360L;

    public static final int SessionTypeRoad = 0;
    public static final int SessionTypeSpin = 1;
    public static final int SessionTypeTest = 2;
    public static final int SessionTypeMusic = 3;
    public static final int SessionTypeFree = 4;
    public static final int SessionTypeRoller = 5;
    public static final int SessionTypeAll = 6;

    public static final int SessionTypePRECustom = 10;
    public static final int SessionTypeERGCustom = 11;
    public static final int SessionTypeResistanceCustom = 12;

    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String FTPTEST = "ftpTest";

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @Expose
    @DatabaseField
    @Remote
    private boolean ftpTest;

    @Expose
    @DatabaseField
    @Remote
    private String title;

    @Expose
    @DatabaseField
    @Remote
    private int type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getFtpTest() {
        return ftpTest;
    }

    public void setFtpTest(boolean ftpTest) {
        this.ftpTest = ftpTest;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "TypeModel{" +
                "id=" + id +
                ", ftpTest=" + ftpTest +
                ", title='" + title + '\'' +
                ", type=" + type +
                '}';
    }

    public boolean save() {

        Connection connection = Connection.getInstance(AppApplication.get());
        boolean ret = false;

        try {
            // Inserts when no row with this id exists, otherwise updates that row. Either outcome
            // counts as success.
            Dao.CreateOrUpdateStatus status = connection.getTypeDao().createOrUpdate(this);
            if (status.isCreated() || status.isUpdated()) {
                ret = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean delete() {
        Connection connection = Connection.getInstance(AppApplication.get());
        boolean ret = false;

        try {
            // Deletes by id. Success means at least one row was removed.
            int deletedCount = connection.getTypeDao().delete(this);
            if (deletedCount > 0) {
                ret = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * When several rows share a title, the first one the DAO returns is used. The result is null
     * when nothing matches or the query fails.
     */
    public static TypeModel findTypeForTitle(String title) {
        Connection connection = Connection.getInstance(AppApplication.get());
        List<TypeModel> models = null;
        try {
            models = connection.getTypeDao().queryForEq(TITLE, title);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return models == null || models.size() == 0 ? null : models.get(0);
    }

    /**
     * Looks up by numeric code; for example, SessionTypeSpin (1) finds the row whose type column
     * is 1. The result is null when nothing matches or the query fails.
     */
    public static TypeModel findTypeForSessionType(int type) {
        Connection connection = Connection.getInstance(AppApplication.get());
        List<TypeModel> models = null;
        try {
            models = connection.getTypeDao().queryForEq(TYPE, type);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return models == null || models.size() == 0 ? null : models.get(0);
    }

    /**
     * Copies ftpTest, title and type from remoteType and keeps the local id. A null argument
     * throws a NullPointerException from field.get.
     */
    public void merge(TypeModel remoteType) {
        Field[] fields = TypeModel.class.getDeclaredFields();
        for (Field field : fields) {
            Remote remote = field.getAnnotation(Remote.class);
            if (remote != null) {
                try {
                    field.set(this, field.get(remoteType));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The plist root must be an array. A missing resource, a parse error or a failed cast is
     * caught and gives null.
     */
    public static List<TypeModel> readTypes(int resource) {
        try {
            NSArray array = (NSArray) PropertyListParser.parse(AppApplication
                    .get().getResources().openRawResource(resource));

            return readTypes(array.getArray());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static List<TypeModel> readTypes(NSObject[] array) {

        List<TypeModel> list = new ArrayList<>();

        // Non-dictionary elements are skipped. One invalid dictionary makes the whole result null.
        for (NSObject object : array) {
            if (object instanceof NSDictionary) {
                TypeModel type = preloadType((NSDictionary) object);
                if (type == null) {
                    return null;
                } else {
                    list.add(type);
                }
            }
        }

        return list;
    }

    public static TypeModel preloadType(NSDictionary dict) {
        TypeModel typeModel = new TypeModel();

        // True only when the value's string form is exactly "true"; values such as "True" or "YES"
        // give false.
        if (dict.containsKey(FTPTEST)) {
            typeModel.setFtpTest("true".equals(dict.objectForKey(FTPTEST).toString()));
        }

        // The title is optional and stays null when absent.
        if (dict.containsKey(TITLE)) {
            typeModel.setTitle(dict.objectForKey(TITLE).toString());
        }

        // The type code is required: a missing key keeps the -1 sentinel, and any negative parsed
        // value is rejected. Callers of this public method must handle a null result.
        typeModel.setType(-1);
        if (dict.containsKey(TYPE)) {
            typeModel.setType(StringUtil.parseInteger(dict.objectForKey(TYPE).toString()));
        }
        if (typeModel.getType() < 0) {
            return null;
        }

        return typeModel;
    }
}
