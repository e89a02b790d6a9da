/*
 * Process-wide wrapper around the app's default SharedPreferences. getInstance creates it once,
 * each put commits its single change synchronously, and each get returns the stored value or the
 * caller's default.
 */
package com.qualario.jetblackpro.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {
    private static PreferenceHelper instance;
    private SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

    public static PreferenceHelper getInstance(Context context) {
	    // The first context passed builds the instance. Later contexts are ignored; the default
	    // preference file is app-wide either way.
	    if (instance == null) instance = new PreferenceHelper(context);
	    return instance;
	}
	
	public PreferenceHelper putInt(String name, int value) {
	    // commit() writes to disk before returning, so a value is persisted once the put returns;
	    // its boolean result is discarded. The put methods return the singleton so calls can be
	    // chained.
	    preferences.edit().putInt(name, value).commit();
	    return instance;
	}
	
	public int getInt(String name, int def) {
	    return preferences.getInt(name, def);
	}

	public PreferenceHelper putLong(String name, long value) {
	    preferences.edit().putLong(name, value).commit();
	    return instance;
	}

	public long getLong(String name, long def) {
	    return preferences.getLong(name, def);
	}

	public PreferenceHelper putString(String name, String value) {
	    preferences.edit().putString(name, value).commit();
	    return instance;
	}
	
	public String getString(String name, String def) {
	    return preferences.getString(name, def);
	}

    public PreferenceHelper putBoolean(String name, boolean value) {
        preferences.edit().putBoolean(name, value).commit();
        return instance;
    }
	
	public boolean getBoolean(String name, boolean def) {
	    return preferences.getBoolean(name, def);
	}
	
	public PreferenceHelper putFloat(String name, float value) {
	    preferences.edit().putFloat(name, value).commit();
	    return instance;
	}
	
	public float getFloat(String name, float def) {
	    return preferences.getFloat(name, def);
	}

    public void clear() {
        preferences.edit().clear().commit();
	}

}
