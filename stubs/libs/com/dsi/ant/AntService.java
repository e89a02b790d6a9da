// Stand-in for the ANT radio SDK class AntService.
package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageManager;

/** The ANT radio service app. */
public class AntService {

    private static final String SERVICE_PACKAGE_NAME = "com.dsi.ant.service.socket";

    /** Version name of the installed ANT radio service, or null when it is not installed. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SERVICE_PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
