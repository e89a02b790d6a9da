// Stand-in for Play services' InstanceID (GCM): the push service's token for this app, made on the
// first request and kept in the app's preferences, the same on every later request.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("push_registration", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String token = preferences.getString("token", null);
        if (token == null) {
            // Made locally from a random UUID and ignores all three arguments; Play services asks
            // the push server for it.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
