/*
 * Singleton subclass of MainPreferenceUtil that adds keys for the installation id, tutorial flag,
 * firmware version and date, the spindown prompt, and per-email settings. Per-email data is a
 * CustomerLocalSetting stored as JSON under the email itself as the key. It is read, changed and
 * written back as a whole.
 */
package com.qualario.jetblackpro.utils.preference;

import android.content.Context;
import android.text.TextUtils;

import com.qualario.jetblackpro.models.loopback.CustomerLocalSetting;
import com.qualario.jetblackpro.utils.text.DateUtil;

public class PreferenceUtil extends MainPreferenceUtil {
    private static final String VIEWED_TUTORIAL_VIDEO = "viewed_tutorial_video";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String VERSION_FIRMWARE = "version_firmware";
    private static final String DATE_FIRMWARE = "date_firmware";

    private static PreferenceUtil instance;

	public static PreferenceUtil getInstance(Context context) {
		// Created once from the first context; later calls return that instance whatever context
		// they pass.
		if (instance == null) {
            instance = new PreferenceUtil(context);
        }

		return instance;
	}

	protected PreferenceUtil(Context context){
        super(context);
    }

    private void setLocalSetting(String email, CustomerLocalSetting client) {
        // The email is the raw preference key, so it shares the key space with the fixed keys of
        // this class and its parent.
        preference.putString(email, client.toJson());
    }

    private CustomerLocalSetting getLocalSetting(String email) {
        String data = preference.getString(email, null);

        if (!TextUtils.isEmpty(data)) {
            return CustomerLocalSetting.fromJson(data);
        }

        return null;
    }

    /**
     * Read-modify-write: an existing setting keeps its other fields, and a missing one is created
     * fresh before the flag is set.
     */
    public void setAskedUpdateProfile(String email) {
        CustomerLocalSetting client = getLocalSetting(email);

        if (client == null) {
            client = new CustomerLocalSetting();
        }

        client.setAskedUpdateProfile(true);
        setLocalSetting(email, client);
    }

    public boolean isAskedUpdateProfile(String email) {
        CustomerLocalSetting client = getLocalSetting(email);

        if (client != null) {
            return client.isAskedUpdateProfile();
        }

        return false;
    }


    public void setInstallationId(String id) {
        preference.putString(INSTALLATION_ID, id);
    }

    public String getInstallationId() {
        return preference.getString(INSTALLATION_ID, null);
    }

    public void clearInstallationId() {
        // Storing null through the editor removes the key, so getInstallationId returns null
        // again.
        preference.putString(INSTALLATION_ID, null);
    }

    public void setViewedTutorialVideo(boolean value) {
        preference.putBoolean(VIEWED_TUTORIAL_VIDEO, value);
    }

    public boolean isViewedTutorialVideo() {
        return preference.getBoolean(VIEWED_TUTORIAL_VIDEO, false);
    }

    public void setVersionDateFirmWare(String version, long date) {
        preference.putString(VERSION_FIRMWARE, version);
        preference.putLong(DATE_FIRMWARE, date);
    }

    public String getVersionFirmware() {
        return preference.getString(VERSION_FIRMWARE, null);
    }

    public String getDateFirmware() {
        // 0 marks no stored date. Only a positive time is formatted, with a month-abbreviation,
        // day, year pattern; otherwise the method returns null.
        long milliseconds = preference.getLong(DATE_FIRMWARE, 0);

        if (milliseconds > 0) {
            return DateUtil.convertMilisecondsToString(milliseconds, "MMM dd yyyy");
        }

        return null;
    }

    public void setDontAskSpindownAgain() {
        preference.putBoolean("do_not_ask_spindown_again", true);
    }

    public boolean isDontAskSpindownAgain() {
        return preference.getBoolean("do_not_ask_spindown_again", false);
    }
}
