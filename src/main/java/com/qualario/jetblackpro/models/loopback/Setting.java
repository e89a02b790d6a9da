/*
 * Key/value setting mapped by ORMLite to the local SQLite table "Setting", reached through the
 * app-wide Connection singleton. Instances save themselves as an upsert keyed on the string id.
 * The static helpers wipe the table or fetch the first row with a given name. Every database
 * method catches SQLException, prints it and returns false or null instead of throwing.
 */
package com.qualario.jetblackpro.models.loopback;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;

import java.sql.SQLException;

@DatabaseTable(tableName = "Setting")
public class Setting {
    /**
     * Primary key, so saveDb overwrites an existing row with the same id instead of adding a
     * second one.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String value;

    @DatabaseField
    private String description;

    @DatabaseField
    private String settingGroupId;

    /**
     * Column names for query builders, as findByName uses FIELD_NAME; each must equal the mapped
     * field's name.
     */
    public final static String FIELD_NAME = "name";
    public final static String FIELD_VALUE = "value";
    public final static String FIELD_DESCRIPTION = "description";
    public final static String FIELD_SETTING_GROUP_ID = "settingGroupId";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSettingGroupId() {
        return settingGroupId;
    }

    public void setSettingGroupId(String settingGroupId) {
        this.settingGroupId = settingGroupId;
    }

    public static boolean clearAllDb() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {

            // clearTable returns the count of deleted rows, so an already empty table gives 0 and
            // still counts as success; only an SQLException yields false.
            return TableUtils.clearTable(connection.getConnectionSource(), Setting.class) >= 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean saveDb() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {

            // createOrUpdate inserts when no row has this id and updates otherwise; the status
            // reports which.
            Dao.CreateOrUpdateStatus createOrUpdate = connection.getSettingDao().createOrUpdate(this);
            return createOrUpdate.isUpdated() || createOrUpdate.isCreated();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static Setting findByName(String name) {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // name has no unique constraint, so with duplicate names only the first matched row
            // comes back; no match gives null.
            return connection.getSettingDao().queryBuilder().where().eq(FIELD_NAME, name).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isAllow(String name) {
        // Returns true for every name without reading the argument or querying the table.
        return true;
    }

    public static boolean isAllowNotRequire(String name) {
        // Likewise true for any name.
        return true;
    }
}
