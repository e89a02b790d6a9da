/*
 * Central store for intent action and extra keys, tab names, notification codes and file-system
 * paths. The path constants are computed when the class loads. They call AppApplication.get() for
 * the package name and the internal files directory, so loading this class depends on that call
 * already returning the application. Every data, temp, workout and image folder sits under the
 * files directory plus a folder named after the package. The dashboard plist paths sit in the data
 * folder.
 */
package com.qualario.jetblackpro.configs;

import com.qualario.jetblackpro.AppApplication;

import java.io.File;

/**
 * Key
 */
public class Key {

    // Others
    public static final String SIGN_UP_EMAIL = "sign_up_email";
    public static final String SIGN_UP_RESULT = "sign_up_result";

    // Callbacks
    public static final String ACTION_PRELOAD_COMPLETED = "com.indoorroadcycling.cyclecoach.ACTION_PRELOAD_COMPLETED";
    public static final String ACTION_PRELOAD_FAILURE = "com.indoorroadcycling.cyclecoach.ACTION_PRELOAD_FAILURE";
    /**
     * Receivers must match these strings exactly. ACTION_PURCHASED is lower-case after the shared
     * prefix, unlike the other actions.
     */
    public static final String ACTION_PURCHASED = "com.indoorroadcycling.cyclecoach.action_purchased";

    // Extras
    public static final String EXTRA_SCREEN = "com.indoorroadcycling.cyclecoach.EXTRA_SCREEN";

    public static final String EXTRA_SESSION = "com.indoorroadcycling.cyclecoach.EXTRA_SESSION";
    public static final String EXTRA_TITLE = "com.indoorroadcycling.cyclecoach.EXTRA_TITLE";

    // App's Data Structure
    public static final String FOLDER_DATA_NAME = "data";

    public static final String FOLDER_IMAGE_NAME = "images";

    public static final String FOLDER_WORKOUT_NAME = "workout";

    public static final String FOLDER_TEMP_NAME = "temp";

    // Constants
    public static final String FOLDER_ROOT_NAME = AppApplication.get().getPackageName();
    /**
     * Gives the internal files directory followed by a folder named after the package. Static
     * fields initialize in textual order, so every path built from this one must stay declared
     * after it.
     */
    public static final String FOLDER_ROOT_PATH = AppApplication.get().getFilesDir().getPath()
            + File.separator + FOLDER_ROOT_NAME;
    public static final String FOLDER_DATA_PATH = FOLDER_ROOT_PATH + File.separator
            + FOLDER_DATA_NAME;
    public static final String FOLDER_TEMP_PATH = FOLDER_ROOT_PATH + File.separator
            + FOLDER_TEMP_NAME;
    // Data paths
    public static final String FILE_PRELOADED_SESSIONS_PATH = FOLDER_DATA_PATH + File.separator
            + "%s";
    public static final String EXTRA_BACK = "com.indoorroadcycling.cyclecoach.EXTRA_BACK";
    // Screens
    public static final int SCREEN_SESSION_DETAIL = 0;
    public static final String ACTION_LEFT_CLICK = "com.indoorroadcycling.cyclecoach.ACTION_LEFT_CLICK";
    public static final String ACTION_RIGHT_CLICK = "com.indoorroadcycling.cyclecoach.ACTION_RIGHT_CLICK";
    public static final String ACTION_ARROW_LEFT_CLICK = "com.indoorroadcycling.cyclecoach.ACTION_ARROW_LEFT_CLICK";
    public static final String ACTION_ARROW_RIGHT_CLICK = "com.indoorroadcycling.cyclecoach.ACTION_ARROW_RIGHT_CLICK";

    // Notification Types
    public static final int WF_NOTIFICATION_DISCOVERED_SENSOR = 1;
    /**
     * The notification codes run from 1 to 6 with no gaps or duplicates, and 0 is not one of them.
     */
    public static final int WF_NOTIFICATION_HW_CONNECTED = 2;
    public static final int WF_NOTIFICATION_HW_DISCONNECTED = 3;
    public static final int WF_NOTIFICATION_SENSOR_CONNECTED = 4;
    public static final int WF_NOTIFICATION_SENSOR_DISCONNECTED = 5;
    public static final int WF_NOTIFICATION_SENSOR_HAS_DATA = 6;
    // Plist file
    private static final String FILE_GRAPH_DASHBOARD_SETTING = "graphDashboardlayout.plist";
    /**
     * The bare plist names are private, so other code reaches them only through the *_PATH
     * constants below. Each of those is the data folder, a separator and the name.
     */
    private static final String FILE_MAP_DASHBOARD_SETTING = "mapDashboardlayout.plist";
    private static final String FILE_DATA_DASHBOARD_SETTING = "dataDashboardlayout.plist";
    private static final String FILE_SPIN_DASHBOARD_SETTING = "spinDashboardlayout.plist";
    private static final String FILE_QUALARIO_DATA_DASHBOARD_SETTING = "qualaRioDataDashboardlayout.plist";
    public static final String FILE_DATA_DASHBOARD_SETTING_PATH = FOLDER_DATA_PATH + File.separator
            + FILE_DATA_DASHBOARD_SETTING;
    public static final String FILE_GRAPH_DASHBOARD_SETTING_PATH = FOLDER_DATA_PATH + File.separator
            + FILE_GRAPH_DASHBOARD_SETTING;
    public static final String FILE_SPIN_DASHBOARD_SETTING_PATH = FOLDER_DATA_PATH
            + File.separator
            + FILE_SPIN_DASHBOARD_SETTING;
    public static final String FILE_QUALARIO_DATA_DASHBOARD_SETTING_PATH = FOLDER_DATA_PATH
            + File.separator
            + FILE_QUALARIO_DATA_DASHBOARD_SETTING;
    public static final String FILE_MAP_DASHBOARD_SETTING_PATH = FOLDER_DATA_PATH + File.separator
            + FILE_MAP_DASHBOARD_SETTING;
    // Workout
    public static final String FOLDER_WORKOUT_PATH = FOLDER_ROOT_PATH + File.separator
            + FOLDER_WORKOUT_NAME;

    // Images
    public static final String FOLDER_IMAGE_PATH = FOLDER_ROOT_PATH + File.separator
            + FOLDER_IMAGE_NAME;

    public static final String APPSTORE_TYPE_APPLE = "apple";
    public static final String APPSTORE_TYPE_GOOGLE_PLAY = "google_play";
    public static final String TAB_WORKOUT = "WORKOUT";
    public static final String TAB_SESSION = "SESSION";
    public static final String TAB_HISTORY = "HISTORY";
    public static final String TAB_FITNESS = "FITNESS";
    public static final String TAB_SETTINGS = "SETTINGS";
    public static final String TAB_BLOG = "BLOG";
    public static final String TAB_HOME = "HOME";
    /**
     * The extensions have no leading dot, so a file name needs one added, as in name.jpk.
     */
    public static final String CUSTOM_SESSION_PACKAGE_EXTENSION = "jpk";
    public static final String CUSTOM_SESSION_JSON_EXTENSION = "json";
}
