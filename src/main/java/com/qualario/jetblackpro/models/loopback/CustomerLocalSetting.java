/*
 * Single-flag object stored as JSON text; toJson and fromJson each use a new Gson.
 */
package com.qualario.jetblackpro.models.loopback;

import com.google.gson.Gson;

public class CustomerLocalSetting {

    private boolean askedUpdateProfile;

    public boolean isAskedUpdateProfile() {
        return askedUpdateProfile;
    }

    public void setAskedUpdateProfile(boolean askedUpdateProfile) {
        this.askedUpdateProfile = askedUpdateProfile;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Gson returns null for null or empty input rather than a default object.
     */
    public static CustomerLocalSetting fromJson(String json) {
        return new Gson().fromJson(json, CustomerLocalSetting.class);
    }
}
