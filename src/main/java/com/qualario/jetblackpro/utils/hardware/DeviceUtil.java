/*
 * Static device queries: the Android id, display size and orientation with a tablet flag, the
 * status bar height and a screen-size check. getDeviceInfo also writes its result into the shared
 * preferences.
 */
package com.qualario.jetblackpro.utils.hardware;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.qualario.jetblackpro.models.DeviceInfoModel;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;

public class DeviceUtil {

    /**
     * The Android id of this device.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Screen size in pixels, orientation and tablet flag of the activity's display. The result is
     * also stored in the preferences, where the charts read the width.
     */
    public static DeviceInfoModel getDeviceInfo(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics come from the window's default display, so width and height follow the
        // activity's current rotation.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DeviceInfoModel info = new DeviceInfoModel();
        info.setWidth(metrics.widthPixels);
        info.setHeight(metrics.heightPixels);
        info.setOrientation(activity.getResources().getConfiguration().orientation);
        info.setTablet(isTablet(activity));
        // The result is stored before returning, so every call refreshes the saved copy, for
        // example after a rotation.
        PreferenceUtil.getInstance(activity.getApplicationContext()).setDeviceInfo(info);
        return info;
    }

    /**
     * Height of the system status bar in pixels, 0 when the system names none.
     */
    public static int getStatusBarHeight(Activity activity) {
        // getIdentifier returns 0 when the platform has no dimen of that name, and the check maps
        // that to 0 pixels.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * True for large and extra-large screens.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits. The size constants rise from small to extra large, so
        // >= LARGE matches only large and extra-large screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
