package com.qualario.jetblackpro.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Gets this device's push token and broadcasts it locally as "GetTokenComplete" with the "token"
 * extra. Stand-in: no push service is reachable, so the token is a random id made on the first
 * call and kept in the app's preferences, the same on every later call.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences preferences = getSharedPreferences("push_registration", MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GetTokenComplete").putExtra("token", token));
    }
}
