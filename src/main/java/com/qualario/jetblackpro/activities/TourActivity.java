/*
 * Decides the app's first screen. On the first run, preload registers the receiver, starts four
 * bundled-data preloads through AppIntentService and waits. The receiver then clears the first-run
 * flag on success, starts the S3 downloads and calls showStartScreen. Later runs start the
 * downloads and call showStartScreen at once. showStartScreen either hands a signed-in customer to
 * the main screen in a cleared task or inflates the sign-in layout, whose buttons lead to email
 * sign-in or to sign-up.
 */
package com.qualario.jetblackpro.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.SocialLoginActivity;
import com.qualario.jetblackpro.configs.AWSS3Config;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.loopback.AccessToken;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.services.AppIntentService;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.hardware.LocaleUtil;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Launcher. The first run seeds the database from the bundled data first; then a signed-in
 * customer goes straight to the main screen, anyone else gets the sign-in screen. Every start
 * with a seeded database also starts the S3 list downloads.
 */
public class TourActivity extends SocialLoginActivity {

    /**
     * Takes the first preload result only. A failed preload leaves the first-run flag set, so the
     * next start tries again.
     */
    private final BroadcastReceiver mPreloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver run only once, even if both a completed and a
            // failure broadcast arrive. A failure still reaches showStartScreen, so a failed
            // preload still leads on to a screen.
            LocalBroadcastManager.getInstance(TourActivity.this).unregisterReceiver(this);
            if (Key.ACTION_PRELOAD_COMPLETED.equals(intent.getAction())) {
                mPreferenceManager.setFirstRunApp(false);
                downloadLists();
            }
            showStartScreen();
        }
    };

    /**
     * Opens the main screen as the only screen of a new task.
     */
    public static void startAfterLogin(Activity activity) {
        // Clearing the task also removes this activity, so Back from the main screen leaves the
        // app instead of returning here.
        LaunchIntent.start(activity, HomeTabActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On the first run nothing is shown until the preload broadcast arrives, because
        // setContentView happens only inside showStartScreen.
        if (mPreferenceManager.isFirstRunApp()) {
            preload();
        } else {
            downloadLists();
            showStartScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers an activity that is destroyed before a preload result arrives.
        // LocalBroadcastManager ignores a receiver that is not registered, so the call does
        // nothing after the receiver has removed itself.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPreloadReceiver);
    }

    private void preload() {
        IntentFilter filter = new IntentFilter(Key.ACTION_PRELOAD_COMPLETED);
        filter.addAction(Key.ACTION_PRELOAD_FAILURE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mPreloadReceiver, filter);
        AppIntentService.startActionPreLoadTypeData(this, false);
        AppIntentService.startActionPreLoadFitnessTypeData(this, false);
        AppIntentService.startActionPreLoadTrainerData(this, false);
        AppIntentService.startActionPreLoadSessionData(this, true);
    }

    /**
     * Fetches the S3 trainer list, then the session list of the device language, in the background.
     */
    private void downloadLists() {
        AppIntentService.startActionDownloadTrainerData(this, AWSS3Config.FILE_PRELOAD_TRAINER, false);
        // Japanese is checked before Chinese; any other language gets the default session file.
        AppIntentService.startActionDownloadSessionData(this, LocaleUtil.isUseJapanese() ? AWSS3Config.FILE_PRELOAD_SESSION_JP
                : LocaleUtil.isUseChinese() ? AWSS3Config.FILE_PRELOAD_SESSION_ZH : AWSS3Config.FILE_PRELOAD_SESSION, true);
    }

    private void showStartScreen() {
        if (Customer.isLoggedIn()) {
            startAfterLogin(this);
        } else {
            // Only a signed-out rider reaches the layout. The content view must exist before
            // initModels and initViews run, since initViews looks up the buttons with
            // findViewById.
            setContentView(R.layout.activity_tour);
            initModels();
            initViews();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.sign_in_btn).setOnClickListener(this);
        findViewById(R.id.sign_up_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_in_btn) {
            loginEmail();
        } else if (v.getId() == R.id.sign_up_btn) {
            // Without the "edit_state" extra SignUpActivity registers a new rider.
            LaunchIntent.start(this, SignUpActivity.class);
        } else {
            // Any other view is handled by SocialLoginActivity.
            super.onClick(v);
        }
    }

    /**
     * An empty or invalid field gets Customer's own message and nothing is sent; a signed-in
     * customer goes on as after a social sign-in.
     */
    private void loginEmail() {
        EditText emailEdt = (EditText) findViewById(R.id.email_edt);
        EditText passwordEdt = (EditText) findViewById(R.id.password_edt);
        Customer customer = Customer.login(emailEdt.getText().toString().trim(), passwordEdt.getText().toString().trim(),
                new ErrorHandledCallback<AccessToken>() {
                    @Override
                    public void onSuccess(Call<AccessToken> call, Response<AccessToken> response) {
                        checkUpdateProfile(response.body().getUser(), true);
                    }

                    @Override
                    public boolean onRemoteError(Call<AccessToken> call, Response<AccessToken> response) {
                        // Every remote error gives the same login-failed toast, without the
                        // server's detail.
                        ToastUtil.show(R.string.login_failed);
                        return true;
                    }
                });
        // The errors are read as soon as login returns, before any network answer. A null entry
        // passed to setError clears that field's earlier mark.
        emailEdt.setError(customer.getErrors().get(Customer.FIELD_EMAIL));
        passwordEdt.setError(customer.getErrors().get(Customer.FIELD_PASSWORD));
    }
}
