/*
 * Runs the main tabbed home screen and also handles push-token registration and several alert
 * dialogs. If no installation id is stored, it checks for Google Play services, listens for a
 * local "GetTokenComplete" broadcast and starts RegistrationIntentService. The token carried by
 * that broadcast is sent to the server, and the returned installation id is saved, which stops
 * later launches from repeating the process. The receiver is registered while the screen is
 * resumed and removed on pause, with a flag guarding both. On a fresh start it may ask about
 * connecting a sensor, and positive and negative dialog results are routed by their tag.
 */
package com.qualario.jetblackpro.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.SettingsContainerFragment;
import com.qualario.jetblackpro.activities.fragments.sensor.SensorSetupActivity;
import com.qualario.jetblackpro.activities.fragments.serial.SerialRegisterFragment;
import com.qualario.jetblackpro.dialogs.AlertDialogFragment;
import com.qualario.jetblackpro.dialogs.InfoCustomViewDialogFragment;
import com.qualario.jetblackpro.gcm.RegistrationIntentService;
import com.qualario.jetblackpro.listeners.AlertListener;
import com.qualario.jetblackpro.models.loopback.Installation;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Response;

public class HomeTabActivity extends MainHomeTabActivity implements AlertListener, InfoCustomViewDialogFragment.OnClickInfoDialogListener {

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 10000;

    /**
     * Keeps registration and unregistration paired. onCreate and onResume both call
     * registerReceiver in the same launch, and without this flag LocalBroadcastManager would add
     * the same receiver twice.
     */
    private boolean isReceiverRegistered;

    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or empty token shows the error alert and sends nothing.
            String token = intent.getStringExtra("token");
            if (TextUtils.isEmpty(token)) {
                showTokenError();
                return;
            }
            sendTokenToServer(token);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored installation id means registration already finished, so Play services is not
        // checked and the service is not started again.
        if (!isSentTokenToServer()) {
            if (checkPlayServices()) {
                // The receiver is registered before the service starts so the completion broadcast
                // cannot be missed.
                registerReceiver();
                startService(new Intent(this, RegistrationIntentService.class));
            }
        }
        // The prompt appears only on first creation, not after recreation, and only while the user
        // has not chosen "don't ask again".
        if (savedInstanceState == null && PreferenceUtil.getInstance(AppApplication.get()).isAskSensorConnectWhenStart()) {
            AlertDialogFragment.newInstance(getString(R.string.sensor_connection), getString(R.string.ask_sensor_connect),
                    getString(R.string.ok), getString(R.string.dont_ask_again), "ask_sensor_connect")
                    .show(getSupportFragmentManager(), "ask_sensor_connect");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume whether or not a token is stored; the flag turns this call and the
        // one in onCreate into a single registration.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterReceiver();
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initModels() {

    }

    /**
     * Returns true only for SUCCESS. Otherwise it shows the resolution dialog when the user can
     * fix the problem, or a toast when not, and returns false so registration is skipped for this
     * launch.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                ToastUtil.show(getString(R.string.device_not_supported_google_play_service));
            }
            return false;
        }
        return true;
    }

    /**
     * A null or empty stored id means the token has not yet reached the server.
     */
    private boolean isSentTokenToServer() {
        return !TextUtils.isEmpty(PreferenceUtil.getInstance(AppApplication.get()).getInstallationId());
    }

    private void sendTokenToServer(String token) {
        Installation.sendTokenToServer(token, new ErrorHandledCallback<Installation>() {
            @Override
            public void onSuccess(Call<Installation> call, Response<Installation> response) {
                // This saved id is what isSentTokenToServer checks on the next launch.
                PreferenceUtil.getInstance(AppApplication.get()).setInstallationId(response.body().getId());
            }

            @Override
            public boolean onRemoteError(Call<Installation> call, Response<Installation> response) {
                showTokenError();
                return true;
            }

            @Override
            public boolean onLocalError(Call<Installation> call, Throwable t) {
                showTokenError();
                return true;
            }
        });
    }

    /**
     * The server reply and the token broadcast both lead to this same alert.
     */
    private void showTokenError() {
        showAlertDialog(R.string.app_name, R.string.token_error_message);
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("GetTokenComplete"));
            isReceiverRegistered = true;
        }
    }

    private void unRegisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Results are dispatched by dialog tag, and tags not listed here are ignored.
     */
    @Override
    public void onPositiveClick(Dialog dialog, String tag) {
        if ("upgrade_subscription".equals(tag)) {
            LaunchIntent.start(this, RegisterSerialActivity.class);
        } else if ("ask_sensor_connect".equals(tag)) {
            LaunchIntent.start(this, SensorSetupActivity.class);
        } else if ("serial_register_success".equals(tag)) {
            // Walks from the tab content to the settings container's child. If the serial register
            // fragment is no longer showing, the instanceof checks fail and nothing happens.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            if (fragment instanceof SettingsContainerFragment) {
                Fragment childFragment = fragment.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
                if (childFragment instanceof SerialRegisterFragment) {
                    ((SerialRegisterFragment) childFragment).backToApp();
                }
            }
        }
    }

    @Override
    public void onNegativeClick(Dialog dialog, String tag) {
        if ("ask_sensor_connect".equals(tag)) {
            // "Don't ask again" is stored, so the startup prompt in onCreate stops appearing.
            PreferenceUtil.getInstance(AppApplication.get()).askSensorConnectWhenStart(false);
        }
    }

    @Override
    public void onClick(Dialog dialog, View view) {
        switch (view.getId()) {
            case R.id.serial_dialog_ok_btn:
                dialog.dismiss();
                break;
        }
    }
}
