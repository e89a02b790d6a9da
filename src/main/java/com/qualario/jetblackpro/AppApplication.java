/*
 * Holds app-wide state that screens pass to each other, and sets up shared libraries at startup.
 * The constructor publishes the instance for get() before onCreate runs. onCreate then plugs
 * ByteArrayDownloader into the image loader so song cover URIs resolve, starts remote logging and
 * creates the storage folders. The remaining members are plain holders: one screen sets a value,
 * such as the chosen session, a pending settings screen, the dashboard style or a flag, and
 * another reads it.
 */
package com.qualario.jetblackpro;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.rest.RestClient;
import com.qualario.jetblackpro.utils.remotelogging.RemoteLogging;

import java.io.File;

/**
 * The running application. get() answers from construction on, because configs.Key and
 * DashboardLayoutViewHandler read it in their static initialisers.
 */
public class AppApplication extends Application {

    /**
     * Set in the constructor, so it is non-null as soon as the system creates the application,
     * before onCreate.
     */
    private static AppApplication instance;

    private RestClient restClient;
    private SessionModel sessionSelected;
    private String goToScreen;
    private int dashboardViewStyle;
    private boolean backPress;
    private boolean appRunning;

    public AppApplication() {
        instance = this;
    }

    public static AppApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new ByteArrayDownloader(this))
                .build());
        RemoteLogging.init(this);
        // Downloads, plists and temporary files are written here without creating the folders.
        for (String path : new String[]{Key.FOLDER_ROOT_PATH, Key.FOLDER_DATA_PATH, Key.FOLDER_TEMP_PATH}) {
            // mkdirs also creates missing parents. It returns false for a folder that already
            // exists, and the result is ignored, so later launches pass through unchanged.
            new File(path).mkdirs();
        }
    }

    /**
     * Built on first use.
     */
    public RestClient getRestClient() {
        if (restClient == null) {
            restClient = new RestClient(this);
        }
        return restClient;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        // Fetches the shared analytics instance on each call instead of keeping it in a field.
        return FirebaseAnalytics.getInstance(this);
    }

    /**
     * Hands the chosen session over to the session running screen.
     */
    public void setSessionSelected(SessionModel sessionSelected) {
        this.sessionSelected = sessionSelected;
    }

    public SessionModel getSessionSelected() {
        return sessionSelected;
    }

    /**
     * Names the screen the settings tab opens next, e.g. "SensorFragment".
     */
    public void setGoToScreen(String goToScreen) {
        this.goToScreen = goToScreen;
    }

    public String getGoToScreen() {
        return goToScreen;
    }

    public void clearGoToScreen() {
        // Null means no settings screen is pending.
        goToScreen = null;
    }

    /**
     * 0 flash dials, 1 tiles, 2 graphs, 3 for sessions of type 1, 4 map.
     */
    public void setDashboardViewStyle(int dashboardViewStyle) {
        // Until this is called the style is 0, the int default.
        this.dashboardViewStyle = dashboardViewStyle;
    }

    public int getDashboardViewStyle() {
        return dashboardViewStyle;
    }

    public boolean isBackPress() {
        return backPress;
    }

    public void setBackPress(boolean backPress) {
        this.backPress = backPress;
    }

    public void setAppRunning(boolean appRunning) {
        this.appRunning = appRunning;
    }
}
