/*
 * Describes the offered wheel sizes by rim diameter in metres and remembers the rider's choice by
 * name in the default SharedPreferences. listPopularWheelSizes returns the five shared static
 * instances and marks as selected each one whose name matches the stored name. select writes this
 * wheel's name to the store, and getWheelSizeSelected looks it up again. Circumference is worked
 * out from the rim diameter plus a fixed tire thickness on both sides.
 */
package com.qualario.jetblackpro.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class  WheelSizeModel {

    /**
     * 700c轮胎参数
     */
    public static WheelSizeModel WS700c = new WheelSizeModel("700c", 0.622);
    /**
     * 650c轮胎参数
     */
    public static WheelSizeModel WS650c = new WheelSizeModel("650c", 0.571);
    /**
     * 26轮胎参数
     */
    public static WheelSizeModel WS26 = new WheelSizeModel("26 inch", 0.559);
    /**
     * 27.5
     */
    public static WheelSizeModel WS27five = new WheelSizeModel("27.5 inch", 0.584);
    /**
     * 29 inch 轮胎
     */
    public static WheelSizeModel WS29 = new WheelSizeModel("29 inch", 0.622);

    private String name;
    /**
     * size的单位是米
     */
    private double size;
    private boolean isSelected;

    public WheelSizeModel(String name, double size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * The list holds the shared static objects, not copies, so the selected flags set here are
     * also seen through the static fields and through any list returned earlier.
     */
    public static List<WheelSizeModel> listPopularWheelSizes(Context context) {

        List<WheelSizeModel> wheelSizeModels = new ArrayList<>();
        wheelSizeModels.add(WS700c);
        wheelSizeModels.add(WS650c);
        wheelSizeModels.add(WS26);
        wheelSizeModels.add(WS27five);
        wheelSizeModels.add(WS29);

        checkSelect(context, wheelSizeModels);
        return wheelSizeModels;
    }

    /**
     * commit writes synchronously and reports success; the flag takes that result, so a failed
     * write leaves this wheel unselected, and other wheels keep their flags until the next
     * listPopularWheelSizes call.
     */
    public boolean select(Context context) {
        boolean result = false;
        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != shared_pref) {
            result = shared_pref.edit().putString(WS_PREF_KEY, name).commit();
        }

        setSelected(result);
        return result;
    }

    public static String WS_PREF_KEY = "WS_PREF_KEY";
    /**
     * Tire thickness in metres, added once for each side of the rim.
     */
    private static final double tire = 0.0200;

    /**
     * With no stored name the lookup yields an empty string, which matches none of the five names,
     * so every wheel is marked unselected.
     */
    private static void checkSelect(Context context, List<WheelSizeModel> wheelSizeModels) {
        String name = getWheelSizeNameSelected(context);
        for (WheelSizeModel wheelSizeModel : wheelSizeModels) {
            wheelSizeModel.setSelected(name.equals(wheelSizeModel.getName()));
        }
    }

    /**
     * Returns null when the stored name matches no offered size, for example before select has
     * ever been called; the lookup also refreshes the shared selected flags.
     */
    public static WheelSizeModel getWheelSizeSelected(Context context) {
        WheelSizeModel result = null;
        String name = getWheelSizeNameSelected(context);
        for (WheelSizeModel wheelSizeModel : listPopularWheelSizes(context)) {
            if (name.equals(wheelSizeModel.getName())) {
                result = wheelSizeModel;
                break;
            }
        }

        return result;
    }

    private static String getWheelSizeNameSelected(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = sharedPreferences.getString(WS_PREF_KEY, "");
        return name;
    }

    public double calculateWheelCircumferenceMet() {
        return calculateWheelCircumferenceMet(size);
    }

    // 轮圈直径加上两侧轮胎厚度
    public static double calculateWheelCircumferenceMet(final double size) {
        return (size + tire * 2) * Math.PI;
    }
}
