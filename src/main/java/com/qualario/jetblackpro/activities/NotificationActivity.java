/*
 * Shows the notice as an alert tagged "notification", with this activity as its AlertListener; the
 * negative button does nothing.
 */
package com.qualario.jetblackpro.activities;

import android.app.Dialog;
import android.os.Bundle;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.listeners.AlertListener;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

/**
 * Opened from a push notice: shows its "content" text; OK goes on to the main screen when the app
 * has no screen open yet, and closes this one.
 */
public class NotificationActivity extends BaseActionBarActivity implements AlertListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAlertDialogWithTag(getString(R.string.app_name), getIntent().getStringExtra("content"), "notification");
        // Back presses and outside taps cannot close the dialog, so it ends only through its
        // buttons.
        mAlertDialog.setCancelable(false);
    }

    @Override
    public void onPositiveClick(Dialog dialog, String tag) {
        // isTaskRoot is true when this screen is alone in its task, as when the notice started the
        // app; without the launch, finish would leave the user with no screen.
        if (isTaskRoot()) {
            LaunchIntent.start(this, HomeTabActivity.class);
        }
        finish();
    }

    @Override
    public void onNegativeClick(Dialog dialog, String tag) {
    }
}
