/*
 * Runs on the IntentService worker thread, so the blocking token request does not hold up the main
 * thread. It asks for a token for the sender id in the string resources. The broadcast is always
 * sent, so a receiver waiting for it is never left without an answer.
 */
package com.qualario.jetblackpro.gcm;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.Log;

import java.io.IOException;

/**
 * Gets this device's push token from the push service and broadcasts it locally as
 * "GetTokenComplete" with the "token" extra, which is null when the service fails.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays null when getToken throws, and the broadcast then carries that null.
        String token = null;
        try {
            token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            Log.e("push token failed", e);
        }
        // Sent after the try whether or not the request succeeded; LocalBroadcastManager delivers
        // it only inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GetTokenComplete").putExtra("token", token));
    }
}
