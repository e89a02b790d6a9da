/*
 * Hosts SerialRegisterFragment in the single container and answers its dialogs. The success
 * alert's positive button asks the fragment to return to the app; the info dialog's OK button only
 * dismisses that dialog.
 */
package com.qualario.jetblackpro.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.serial.SerialRegisterFragment;
import com.qualario.jetblackpro.dialogs.InfoCustomViewDialogFragment;
import com.qualario.jetblackpro.listeners.AlertListener;

/**
 * Serial registration on its own screen; the success dialog's OK leaves it.
 */
public class RegisterSerialActivity extends BaseActionBarActivity implements AlertListener, InfoCustomViewDialogFragment.OnClickInfoDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_one_fragment);
        // After re-creation the fragment manager restores the earlier fragment, so a new one is
        // added only on the first create.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            switchContent(new SerialRegisterFragment());
        }
    }

    @Override
    public void onPositiveClick(Dialog dialog, String tag) {
        // The tag tells alerts apart; positive clicks on any other alert do nothing here.
        if (SerialRegisterFragment.TAG_SUCCESS_DIALOG.equals(tag)) {
            ((SerialRegisterFragment) getSupportFragmentManager().findFragmentById(R.id.container)).backToApp();
        }
    }

    @Override
    public void onNegativeClick(Dialog dialog, String tag) {
    }

    @Override
    public void onClick(Dialog dialog, View view) {
        if (view.getId() == R.id.serial_dialog_ok_btn) {
            dialog.dismiss();
        }
    }
}
