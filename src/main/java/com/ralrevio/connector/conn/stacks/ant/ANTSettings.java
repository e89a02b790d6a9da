/*
 * Stores one ANT search proximity threshold in a per-package SharedPreferences file opened in
 * multi-process mode. The setters either clamp the value to 1..10 or write 0 for off. The getter
 * returns 10 when nothing has been saved, and every read and write goes through one static lock.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class ANTSettings {

    /**
     * Valid range for a stored threshold other than off; setSearchProximityThreshold clamps into
     * it.
     */
    public static final int SEARCH_PROXIMITY_THRESHOLD_MIN = 1;
    public static final int SEARCH_PROXIMITY_THRESHOLD_MAX = 10;
    /**
     * Stored value meaning off; it lies below the minimum, so the clamping setter can never
     * produce it.
     */
    private static final int SEARCH_PROXIMITY_THRESHOLD_OFF = 0;
    private static final int SEARCH_PROXIMITY_THRESHOLD_DEFAULT = 10;
    private static final String SEARCH_PROXIMITY_THRESHOLD_SETTING_TAG = "";

    private static final String ANT_SETTINGS_PREFS_SUFFIX = ".ralrevio.settings.ant";
    private static final Object SHARED_PREFERENCES_LOCK = new Object();

    /**
     * Clamps into MIN..MAX before saving, e.g. 0 or -3 become 1 and 25 becomes 10; only
     * setSearchProximityThresholdOff stores 0.
     */
    public static void setSearchProximityThreshold(@NonNull Context context,
            int searchProximityThreshold) {
        if (searchProximityThreshold < SEARCH_PROXIMITY_THRESHOLD_MIN) {
            searchProximityThreshold = SEARCH_PROXIMITY_THRESHOLD_MIN;
        }
        if (searchProximityThreshold > SEARCH_PROXIMITY_THRESHOLD_MAX) {
            searchProximityThreshold = SEARCH_PROXIMITY_THRESHOLD_MAX;
        }
        saveSearchProximityThreshold(context, searchProximityThreshold);
    }

    public static void setSearchProximityThresholdOff(@NonNull Context context) {
        saveSearchProximityThreshold(context, SEARCH_PROXIMITY_THRESHOLD_OFF);
    }

    /**
     * Returns 0 when off was set, otherwise a value from 1 to 10, defaulting to 10 when nothing
     * was saved.
     */
    public static int getSearchProximityThreshold(@NonNull Context context) {
        return readSearchProximityThreshold(context);
    }

    /**
     * Prefixing the package name gives each app its own file, e.g. package "a.b" yields
     * "a.b.ralrevio.settings.ant".
     */
    private static String getSharedPrefsName(@NonNull Context context) {
        return context.getPackageName() + ANT_SETTINGS_PREFS_SUFFIX;
    }

    @NonNull
    @SuppressWarnings("deprecation")
    private static SharedPreferences getSharedPreferences(@NonNull Context context) {
        // MODE_MULTI_PROCESS makes the platform reload the file when another process has changed
        // it; its deprecation warning is suppressed above.
        return context.getSharedPreferences(getSharedPrefsName(context),
                Context.MODE_MULTI_PROCESS);
    }

    private static void saveSearchProximityThreshold(@NonNull Context context, int searchProximityThreshold) {
        synchronized (SHARED_PREFERENCES_LOCK) {
            // apply updates memory at once and writes to disk asynchronously, so a following read
            // in this process already sees the new value.
            getSharedPreferences(context).edit().putInt(SEARCH_PROXIMITY_THRESHOLD_SETTING_TAG,
                    searchProximityThreshold).apply();
        }
    }

    private static int readSearchProximityThreshold(@NonNull Context context) {
        synchronized (SHARED_PREFERENCES_LOCK) {
            return getSharedPreferences(context).getInt(SEARCH_PROXIMITY_THRESHOLD_SETTING_TAG,
                    SEARCH_PROXIMITY_THRESHOLD_DEFAULT);
        }
    }
}
