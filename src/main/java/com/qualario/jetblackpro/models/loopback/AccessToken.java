/*
 * Holds the token response from the login service but keeps only its id on the device. save writes
 * that id to private shared preferences under a fixed key, and the static load reads it back,
 * returning null if nothing was saved.
 */
package com.qualario.jetblackpro.models.loopback;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;

public class AccessToken {
    @Expose
    private String id;
    @Expose
    private long ttl;
    @Expose
    private String created;
    @Expose
    private String userId;
    @Expose
    private Customer user;

    public Customer getUser() {
        return user;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "AccessToken{" +
                "id='" + id + '\'' +
                ", ttl=" + ttl +
                ", created='" + created + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }

    private static final String SHARED_PREFERENCES_NAME = "com.strongloop.android.loopback.RestAdapter";
    private static final String PROPERTY_ACCESS_TOKEN = "accessToken";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns only the stored id string, not a full AccessToken.
     */
    public static String load(Context ctx) {
        final SharedPreferences sp = getSharedPreferences(ctx);
        return sp.getString(PROPERTY_ACCESS_TOKEN, null);
    }

    public void save(Context ctx) {
        final SharedPreferences sp = getSharedPreferences(ctx);
        final SharedPreferences.Editor editor = sp.edit();
        // ttl, created, userId and user are not persisted; they exist only on this in-memory
        // object.
        editor.putString(PROPERTY_ACCESS_TOKEN, id);
        // apply writes to disk in the background, but load sees the new value immediately through
        // the same preferences.
        editor.apply();
    }
}
