/*
 * Offers five fixed rider-coefficient choices, from 100 % down to 60 %, and keeps the chosen value
 * as a float in the default SharedPreferences. list returns the shared static instances and marks
 * the one whose value matches the stored float. select writes a new value, and getSelected maps
 * the stored value back to an instance.
 */
package com.qualario.jetblackpro.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class RiderCoefficientModel {
    private String name;
    private float value;
    private boolean isSelected;
    /**
     * These static instances are shared by every caller, so the selected flags set in list or
     * select are seen across the whole app.
     */
    public static RiderCoefficientModel RC100 = new RiderCoefficientModel("100 %", 1f);
    public static RiderCoefficientModel RC90 = new RiderCoefficientModel("90 %",0.9f);
    public static RiderCoefficientModel RC80 = new RiderCoefficientModel("80 %",0.8f);
    public static RiderCoefficientModel RC70 = new RiderCoefficientModel("70 %",0.7f);
    public static RiderCoefficientModel RC60 = new RiderCoefficientModel("60 %",0.6f);

    public static String RC_PREF_KEY = "RC_PREF_KEY";

    public RiderCoefficientModel(String name, float value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public float getValue() {
        return value;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Each call returns a new list holding the same five instances in descending order and
     * refreshes their selected flags.
     */
    public static  List<RiderCoefficientModel> list(Context context) {
        List<RiderCoefficientModel> rList = new ArrayList<>();
        rList.add(RC100);
        rList.add(RC90);
        rList.add(RC80);

        rList.add(RC70);
        rList.add(RC60);
        checkSelect(context, rList);
        return rList;
    }

    public boolean select(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and returns whether the write succeeded; the model is marked
        // selected only when it did.
        boolean success = sharedPreferences != null && sharedPreferences.edit().putFloat(RC_PREF_KEY, value).commit();
        this.setSelected(success);
        return success;
    }

    private static void checkSelect(Context context, List<RiderCoefficientModel> models) {
        float selectedValue = getCoefficientSelected(context);
        for (RiderCoefficientModel model : models) {
            // Exact float equality works because the stored value is one of these same constants,
            // for example 0.9f written and read back as 0.9f.
            model.setSelected(selectedValue == model.value);
        }
    }

    public static RiderCoefficientModel getSelected(Context context) {
        final float RiderCoefficientValue = getCoefficientSelected(context);
        List<RiderCoefficientModel> models = list(context);
        for (RiderCoefficientModel model : models) {
            if (model.value == RiderCoefficientValue) {
                return model;
            }
        }
        // A stored value that matches none of the choices falls back to 100 %.
        return RC100;
    }

    private static float getCoefficientSelected(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the default is 1f, so the 100 % choice counts as selected.
        return sharedPreferences.getFloat(RC_PREF_KEY, RC100.value);
    }
}
