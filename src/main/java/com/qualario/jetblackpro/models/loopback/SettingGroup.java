/*
 * ORMLite row of the SettingGroup table. It is keyed by a string id that the database does not
 * generate, so each row arrives with its id already filled.
 */
package com.qualario.jetblackpro.models.loopback;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SettingGroup")
public class SettingGroup {
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
