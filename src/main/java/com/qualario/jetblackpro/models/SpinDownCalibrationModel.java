/*
 * Keeps the result of a spin-down calibration (zero offset, temperature, spin-down time and
 * timestamp) and stores only the latest one, as a Gson JSON string in the default
 * SharedPreferences under PREF_KEY. save stamps lastDate when it is unset, then runs validate,
 * which rebuilds the errors map, and writes only if validation passes. Each successful save
 * overwrites the previous result. getLastCalibration parses the stored JSON back, or returns null
 * when nothing is stored. The error accessors report whatever the last validate call put into the
 * map.
 */
package com.qualario.jetblackpro.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpinDownCalibrationModel {

    private int zeroOffset;
    private float temp;
    private int spinDownTime;
    private long lastDate;

    public static final String FIELD_ZERO_OFFSET = "zeroOffset";
    public static final String FIELD_TEMP = "temp";
    public static final String FIELD_SPIN_DOWN_TIME = "spinDownTime";
    public static final String FIELD_LAST_DATE = "lastDate";

    /**
     * Maps FIELD_ constants to localized messages. The field is neither static nor transient, so
     * Gson also writes it into the saved JSON; after a successful validate it is empty.
     */
    private HashMap<String, String> errors = new HashMap<>();

    private static String PREF_KEY = "spin_down_calibration_result_key";

    public SpinDownCalibrationModel() {
    }

    public int getZeroOffset() {
        return zeroOffset;
    }

    public void setZeroOffset(int zeroOffset) {
        this.zeroOffset = zeroOffset;
    }

    public float getTemp() {
        return temp;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public int getSpinDownTime() {
        return spinDownTime;
    }

    public void setSpinDownTime(int spinDownTime) {
        this.spinDownTime = spinDownTime;
    }

    public long getLastDate() {
        return lastDate;
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    public boolean validate() {
        // A fresh map on every call keeps errors from an earlier call from lingering.
        errors = new HashMap<>();
        boolean valid = true;

        // The only check so far: a negative lastDate fails, while zero passes.
        if (lastDate < 0) {
            valid = false;
            errors.put(FIELD_LAST_DATE, AppApplication.get().getString(R.string.last_date_is_invalid));
        }
        return valid;
    }

    public String getError(String field) {
        if (errors != null && errors.containsKey(field)) {
            return errors.get(field);
        }
        return null;
    }

    /**
     * HashMap value order is unspecified, so with several errors getFirstError could return any of
     * them. validate adds at most one.
     */
    public List<String> getErrors() {
        List<String> list = new ArrayList<>();
        if (errors != null) {
            list.addAll(errors.values());
        }
        return list;
    }

    public String getFirstError() {
        List<String> list = getErrors();
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    public boolean save(Context context) {
        boolean ret = false;

        // A lastDate of zero means "not set" and becomes the current time in milliseconds before
        // validation runs.
        if (lastDate == 0) {
            lastDate = System.currentTimeMillis();
        }

        if (validate()) {
            String json = new Gson().toJson(this);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                // commit writes synchronously and reports whether the write succeeded. The method
                // returns false when validation fails or no preferences are available.
                ret = preferences.edit().putString(PREF_KEY, json).commit();
            }
        }
        return ret;
    }

    public static SpinDownCalibrationModel getLastCalibration(Context context) {
        SpinDownCalibrationModel model = null;
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY, null);
        // isEmpty covers both the missing key (the null default) and an empty string.
        if (!TextUtils.isEmpty(json)) {
            model = new Gson().fromJson(json, SpinDownCalibrationModel.class);
        }
        return model;
    }

    @Override
    public String toString() {
        // spinDownTime is treated as milliseconds, so 2500 prints "2.500s"; zero or a negative
        // value prints "N/A". String.format uses the default locale, so the decimal separator can
        // vary.
        String spinDownTimeText = spinDownTime > 0 ? String.format("%.3fs", spinDownTime / 1000f) : "N/A";
        // Prints "N/A" only when temp equals Float.MIN_VALUE, the smallest positive float. An
        // untouched temp of 0 prints "0.0C".
        String tempText = temp != Float.MIN_VALUE ? String.format("%.1fC", temp) : "N/A";
        // A zeroOffset of zero or below prints "N/A".
        String zeroOffsetText = zeroOffset > 0 ? String.valueOf(zeroOffset) : "N/A";
        return AppApplication.get().getString(R.string.calibration_result, spinDownTimeText, tempText, zeroOffsetText);
    }
}
