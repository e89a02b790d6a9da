/*
 * Typed getters and setters over the single PreferenceHelper store. Each pair shares one fixed key
 * and a default that the getter returns when the key is absent. The values cover first-run and
 * purchase flags, language and screen info, Strava and TrainingPeak credentials and upload
 * switches, and a Strava athlete kept as JSON. Every setter writes at once through the helper, so
 * the next getter sees the new value. The constructor is protected, so instances come through a
 * subclass such as PreferenceUtil.
 */
package com.qualario.jetblackpro.utils.preference;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qualario.jetblackpro.models.DeviceInfoModel;
import com.qualario.jetblackpro.onlineservice.AthleteStrava;

public class MainPreferenceUtil {
    private static final String IS_FIRST_RUN_APP = "is_first_run_app";
    private static final String SET_UP_PURCHASED = "set_up_purchased";
    private static final String SKU = "sku";
    private static final String SETTING_LANGUAGE = "setting_language";
    private static final String USER_PURCHASE_IS_LOGIN = "purchaseIsLogin";
    private static final String SETTING_LANGUAGE_DEFAULT = "default";
    private static final String ASK_SENSOR_CONNECT_WHEN_START = "ask_sensor_connect_when_start";


    /**
     * Shared singleton helper; subclasses store their own keys through it in the same preference
     * file.
     */
    protected PreferenceHelper preference;

    protected MainPreferenceUtil(Context context) {
        preference = PreferenceHelper.getInstance(context);
    }

    /**
     * Wipes every key in the default preference file, not just the keys declared here. This
     * includes keys written by subclasses and by any other user of the helper.
     */
    public void clear() {
        preference.clear();
    }

    public boolean isFirstRunApp() {
        // Defaults to true, so a fresh install reports a first run until setFirstRunApp(false) is
        // stored.
        return preference.getBoolean(IS_FIRST_RUN_APP, true);
    }

    public void setFirstRunApp(boolean value) {
        preference.putBoolean(IS_FIRST_RUN_APP, value);
    }

    public boolean getPurchaseLogin() {
        return preference.getBoolean(USER_PURCHASE_IS_LOGIN, false);
    }

    public void setPurchaseLogin(boolean value) {
        preference.putBoolean(USER_PURCHASE_IS_LOGIN, value);
    }

    public String getLanguage() {
        // Returns "default", not null, when no language was chosen.
        return preference.getString(SETTING_LANGUAGE, SETTING_LANGUAGE_DEFAULT);
    }

    public void setLanguage(String language) {
        preference.putString(SETTING_LANGUAGE, language);
    }

    /**
     * Splits the model over four separate keys. getDeviceInfoModel rebuilds it from them, giving
     * width 0, height 0, orientation 0 and not-tablet if nothing was saved.
     */
    public void setDeviceInfo(DeviceInfoModel info) {
        preference.putInt("device_width", info.getWidth());
        preference.putInt("device_height", info.getHeight());
        preference.putInt("device_orientation", info.getOrientation());
        preference.putBoolean("device_is_tablet", info.isTablet());
    }

    public DeviceInfoModel getDeviceInfoModel() {
        DeviceInfoModel result = new DeviceInfoModel();
        result.setWidth(preference.getInt("device_width", 0));
        result.setHeight(preference.getInt("device_height", 0));
        result.setOrientation(preference.getInt("device_orientation", 0));
        result.setTablet(preference.getBoolean("device_is_tablet", false));
        return result;
    }

    public void setupPurchased(boolean value) {
        preference.putBoolean(SET_UP_PURCHASED, value);
    }

    public boolean isSetupPurchased() {
        return preference.getBoolean(SET_UP_PURCHASED, false);
    }

    public String getSku() {
        // Returns an empty string, not null, when no SKU was stored.
        return preference.getString(SKU, "");
    }

    public void setSku(String value) {
        preference.putString(SKU, value);
    }

    public void setAutoUploadStrava(boolean value) {
        preference.putBoolean("auto_upload_strava", value);
    }

    public boolean isAutoUploadStrava() {
        return preference.getBoolean("auto_upload_strava", false);
    }

    public void setUserNameTrainingPeak(String value) {
        preference.putString("user_name_tp", value);
    }

    public String getUserNameTrainingPeak() {
        // The TrainingPeak getters default to null, while the Strava token getters default to an
        // empty string, so an absence check must match the getter used.
        return preference.getString("user_name_tp", null);
    }

    public void setPasswordTrainingPeak(String value) {
        preference.putString("password", value);
    }

    public String getPasswordTrainingPeak() {
        return preference.getString("password", null);
    }

    public void setAutoUploadTrainingPeak(boolean value) {
        preference.putBoolean("auto_upload_tp", value);
    }

    public boolean isAutoUploadTrainingPeak() {
        return preference.getBoolean("auto_upload_tp", false);
    }

    public void setStravaAccessToken(String token) {
        preference.putString("strava_access_token", token);
    }

    public String getStravaAccessToken() {
        return preference.getString("strava_access_token", "");
    }

    public void setStravaRefreshToken(String token) {
        preference.putString("strava_refresh_token", token);
    }

    public String getStravaRefreshToken() {
        return preference.getString("strava_refresh_token", "");
    }

    public void setStravaExpiresAt(long expiresAt) {
        preference.putLong("expires_at", expiresAt);
    }

    public long getStravaExpiresAt() {
        // -1 means no expiry was stored. The key is the bare "expires_at", so any other setter
        // using that key would overwrite this value.
        return preference.getLong("expires_at", -1);
    }

    public void setTrainingPeakAccessToken(String token) {
        preference.putString("trainingpeak_access_token", token);
    }

    public String getTrainingPeakAccessToken() {
        return preference.getString("trainingpeak_access_token", null);
    }

    public void setTrainingPeakRefreshToken(String token) {
        preference.putString("trainingpeak_refresh_token", token);
    }

    public String getTrainingPeakRefreshToken() {
        return preference.getString("trainingpeak_refresh_token", null);
    }

    /**
     * A null athlete is ignored, leaving any saved account in place. Otherwise the athlete is
     * serialized with Gson and stored as one string.
     */
    public void saveStravaAccount(AthleteStrava athlete) {
        if (athlete == null) return;

        Gson gson = new Gson();
        String data = gson.toJson(athlete);
        preference.putString("strava_athlete", data);
    }

    /**
     * Returns null when nothing was saved or after clearStravaAccount, because both cases leave an
     * empty string and Gson parsing is skipped.
     */
    public AthleteStrava getStravaAccount() {
        String data = preference.getString("strava_athlete", "");
        AthleteStrava result = null;
        Gson gson = new Gson();

        if (!TextUtils.isEmpty(data)) result = gson.fromJson(data, AthleteStrava.class);

        return result;
    }

    //remove strava account
    public void clearStravaAccount() {
        // Writes an empty string instead of removing the key; getStravaAccount treats that as no
        // account.
        preference.putString("strava_athlete", "");
    }

    public void askSensorConnectWhenStart(boolean value) {
        preference.putBoolean(ASK_SENSOR_CONNECT_WHEN_START, value);
    }

    public boolean isAskSensorConnectWhenStart() {
        // Defaults to true, so the prompt stays on until askSensorConnectWhenStart(false) is
        // stored.
        return preference.getBoolean(ASK_SENSOR_CONNECT_WHEN_START, true);
    }
}
