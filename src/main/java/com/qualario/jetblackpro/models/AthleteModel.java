/*
 * Persists an athlete profile (birth date, name, sex code, weight in kg, height in cm) in the
 * ORMLite table Athlete, reached through the shared Connection's athlete DAO. The static lookups
 * read only the first row of that table, and findOrCreateAthlete inserts a blank-named row when
 * none exists, so callers work with one athlete. An edited instance is written back with save,
 * which validates first and then updates the stored row by id. hasDetail reports whether the
 * stored profile has a name and a positive weight.
 */
package com.qualario.jetblackpro.models;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.databases.sqlite.Connection;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = "Athlete")
public class AthleteModel {
    /**
     * Sex is stored as one of these codes, and validate rejects any other int.
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;
    public static final int OTHER = 2;
    public static final String NAME = "name";
    public static final String WEIGHT = "weight";
    public static final String SEX = "sex";
    public static final String HEIGHT = "height";
    /**
     * The database generates the id on insert; allowGeneratedIdInsert lets an object whose id is
     * already set be inserted with that id.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;
    @DatabaseField
    private Date dob;
    @DatabaseField
    private String name;
    @DatabaseField
    private int sex;
    @DatabaseField
    private float weight; //kg
    @DatabaseField
    private float height; //cm

    public AthleteModel() {
        // Only the year is replaced, so the default birth date keeps today's month, day and time
        // of day, set in 1980. The name stays null.
        Calendar calendar = Calendar.getInstance();
        //set default birth year to 1980
        calendar.set(Calendar.YEAR, 1980);
        this.dob = calendar.getTime();
        this.sex = FEMALE;
        this.weight = 80;
        this.height = 180;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDob() {
        return this.dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSex() {
        return this.sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public float getWeight() {
        return this.weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getHeight() {
        return this.height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Returns null only when no row exists and either the insert fails or the follow-up query
     * throws. A row created here has an empty name, so hasDetail stays false until a name is
     * saved.
     */
    public static AthleteModel findOrCreateAthlete() {
        AthleteModel athleteModel = findAthlete();
        if (athleteModel == null) {
            if (newAthleteWithName("")) {
                athleteModel = findAthlete();
            }
        }
        return athleteModel;
    }

    /**
     * Unlike findAthlete, this never returns null: an empty table or a query error yields a fresh
     * unsaved instance carrying the constructor defaults.
     */
    public static AthleteModel getCurrentAthlete() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // The query has no filter or order, so the result is whichever row the database
            // returns first.
            QueryBuilder<AthleteModel, Integer> queryBuilder = connection.getAthleteDao().queryBuilder();
            PreparedQuery<AthleteModel> preparedQuery = queryBuilder.prepare();
            AthleteModel athlete = connection.getAthleteDao().queryForFirst(preparedQuery);
            if (athlete != null) {
                return athlete;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new AthleteModel();
    }

    public static AthleteModel findAthlete() {

        AthleteModel athlete = null;
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            QueryBuilder<AthleteModel, Integer> queryBuilder = connection.getAthleteDao().queryBuilder();
            PreparedQuery<AthleteModel> preparedQuery = queryBuilder.prepare();
            athlete = connection.getAthleteDao().queryForFirst(preparedQuery);
        } catch (SQLException sQLException) {
            sQLException.printStackTrace();
        }
        return athlete;
    }


    /**
     * Checks run in this order, and the first failure's localized message is returned; null means
     * valid. A weight or height of exactly 0 passes here, although hasDetail needs a weight above
     * 0.
     */
    private String validate() {
        if (TextUtils.isEmpty(name)) {
            return AppApplication.get().getString(R.string.name_cannot_be_empty);
        }
        if (dob == null) {
            return AppApplication.get().getString(R.string.dob_cannot_be_empty);
        }

        if (sex != MALE && sex != FEMALE && sex != OTHER) {
            return AppApplication.get().getString(R.string.sex_is_not_defined);
        }
        if (weight < 0) {
            return AppApplication.get().getString(R.string.weight_is_not_defined);
        }
        if (height < 0) {
            return AppApplication.get().getString(R.string.height_is_not_defined);
        }
        return null;
    }

    /**
     * @return null if successful, otherwise returns a message explaining what save failed.
     */
    public String save() {
        // Validation failures return before any database access, so nothing is written.
        String message = validate();
        if (!TextUtils.isEmpty(message)) {
            return message;
        }

        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // update matches the row by id, so only an athlete already stored can be saved. A
            // count other than 1 returns the cannot-be-saved message, and an exception returns its
            // own message.
            if (connection.getAthleteDao().update(this) == 1) {
                return null;
            } else {
                return AppApplication.get().getString(R.string.athlete_cannot_be_saved);
            }
        } catch (SQLException sQLException) {
            sQLException.printStackTrace();
            return sQLException.getMessage();
        }
    }

    private static boolean newAthleteWithName(String name) {
        boolean success = false;
        AthleteModel athlete = new AthleteModel();
        athlete.setName(name);

        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // Success needs create to report exactly one inserted row; an exception leaves success
            // false.
            if (connection.getAthleteDao().create(athlete) == 1) {
                success = true;
            } else {
                success = false;
            }
        } catch (SQLException sQLException) {
            sQLException.printStackTrace();
        }
        return success;
    }

    public static boolean hasDetail() {
        // This may insert a row as a side effect when the table is empty.
        AthleteModel athlete = findOrCreateAthlete();
        return athlete != null && !TextUtils.isEmpty(athlete.getName()) && athlete.getWeight() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AthleteModel that = (AthleteModel) o;

        if (id != that.id) return false;
        if (sex != that.sex) return false;
        // Float.compare, unlike ==, treats NaN as equal to itself and tells 0.0 apart from -0.0.
        if (Float.compare(that.weight, weight) != 0) return false;
        if (Float.compare(that.height, height) != 0) return false;
        if (dob != null) {
            if (!dob.equals(that.dob)) return false;
        } else if (that.dob != null) return false;
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (dob != null ? dob.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + sex;
        // Because -0.0f != +0.0f is false in Java, both zeros hash to 0 here.
        result = 31 * result + (weight != +0.0f ? Float.floatToIntBits(weight) : 0);
        result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AthleteModel{" +
                "id=" + id +
                ", dob='" + dob + '\'' +
                ", name='" + name + '\'' +
                ", sex=" + sex +
                ", weight=" + weight +
                ", height=" + height +
                '}';
    }
}
