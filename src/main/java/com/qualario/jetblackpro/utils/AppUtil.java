/*
 * Static helpers that read the app's label and version from the PackageManager. The version
 * helpers share one lookup that yields null on failure, which they turn into "" or 0.
 */
package com.qualario.jetblackpro.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Name and version of the installed app.
 */
public class AppUtil {

    public static String getAppName(Context context) {
        // The label resource is resolved here, so the name follows the device language when the
        // label is localised.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The version name, or "" when the package cannot be read.
     */
    public static String getVersionApp(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The version code, or 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no extra sections; only the version fields are read from the result.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
