/*
 * Stores the user's bikes in the ORMLite table Bike through the shared Connection's bike DAO; each
 * bike is a name, a weight in kg and a selected flag. The selected flag is exposed through
 * Checkable, so a list can tick a bike and then write the whole list back with save. allObjects
 * seeds the table with the shared MTB and ROAD defaults when it finds no rows, and getSelectedBike
 * falls back to MTB when nothing is selected. getWindResistanceCoefficient picks a value by
 * matching a bike's name against those two defaults.
 */
package com.qualario.jetblackpro.models;

import android.widget.Checkable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.utils.Units;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Bike")
public class BikeModel implements Checkable {
    public static final String NAME = "name";
    public static final String WEIGHT = "weight";
    public static final String SELECTED = "selected";
    /**
     * These defaults are shared mutable instances. allObjects inserts these very objects, and
     * getSelectedBike can hand MTB itself to callers, so changes made to a returned bike affect
     * every later fallback.
     */
    public static BikeModel MTB = new BikeModel("MTB", 12.5f);
    public static BikeModel ROAD = new BikeModel("Road", 9.5f);
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;
    @DatabaseField
    private String name;//bike name
    @DatabaseField
    private float weight;//kg
    @DatabaseField
    private boolean selected;

    public BikeModel() {
    }

    public BikeModel(String name, float weight) {
        this.name = name;
        this.weight = weight;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getWeight() {
        return this.weight;
    }

    /**
     * Passes the stored kg weight and the user's unit setting from UserDefaults to Units.format
     * for display.
     */
    public String getWeightUnits() {
        return Units.format(weight, UserDefaults.getInstance().unit(), 4);
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public void setChecked(boolean checked) {
        this.selected = checked;
    }

    @Override
    public boolean isChecked() {
        return this.selected;
    }

    @Override
    public void toggle() {
        this.selected = !this.selected;
    }

    public static BikeModel getSelectedBike() {
        BikeModel bikeModel = null;

        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // If several rows are flagged selected, the first one returned wins.
            List<BikeModel> bikeModels = connection.getBikeDao().queryForEq(SELECTED, true);
            if (bikeModels != null && bikeModels.size() > 0) {
                bikeModel = bikeModels.get(0);
                return bikeModel;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //if no bike is selected fall back to the MTB default
        return MTB;
    }

    public static List<BikeModel> allObjects() {
        List<BikeModel> models = new ArrayList<>();

        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            models = connection.getBikeDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // An exception from the query above leaves the empty list, which also triggers seeding.
        if (models == null || models.isEmpty()) {
            MTB.add();
            ROAD.add();

            //load again
            try {
                models = connection.getBikeDao().queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return models;
    }

    private void add() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            connection.getBikeDao().create(this);
        } catch (SQLException sQLException) {
            sQLException.printStackTrace();
        }
    }

    /**
     * Each bike is updated on its own, so a failure is only printed and the remaining bikes are
     * still written.
     */
    public static void save(List<BikeModel> bikeModels) {
        Connection connection = Connection.getInstance(AppApplication.get());
        for (BikeModel bike : bikeModels) {
            try {
                connection.getBikeDao().update(bike);
            } catch (SQLException sQLException) {
                sQLException.printStackTrace();
            }
        }
    }

    public float getWindResistanceCoefficient() {
        // Matching is by name alone, so any bike named exactly MTB or Road gets that coefficient.
        // Every other name, including null, gets 0.
        if (MTB.name.equals(name)) {
            return 0.8721f;
        } else if (ROAD.name.equals(name)) {
            return 0.51f;
        } else return 0;
    }

}
