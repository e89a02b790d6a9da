/*
 * Collects extra profile details and the user's own device on one screen built from two fragments,
 * then submits them as a chain of steps. When Finish is pressed, the current customer is filled
 * from ExtraProfileFragment. An UpdateProfileStep is started and handed either an
 * UpdateOwnDeviceStep, if the product fragment exists, or the FinishStep that opens the tour.
 * Validation errors from either step are shown as toasts. The date picker reports back here and is
 * forwarded to the profile fragment, and the serial-info dialog is dismissed by its OK button.
 */
package com.qualario.jetblackpro.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.account.ExtraProfileFragment;
import com.qualario.jetblackpro.activities.fragments.product.OwnProductFragment;
import com.qualario.jetblackpro.activities.sigupSteps.FinishStep;
import com.qualario.jetblackpro.activities.sigupSteps.SignUpStep;
import com.qualario.jetblackpro.activities.sigupSteps.UpdateOwnDeviceStep;
import com.qualario.jetblackpro.activities.sigupSteps.UpdateProfileStep;
import com.qualario.jetblackpro.dialogs.InfoCustomViewDialogFragment;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.utils.ToastUtil;

import java.util.Map;

public class ExtraProfileActivity extends BaseActionBarActivity implements InfoCustomViewDialogFragment.OnClickInfoDialogListener, DatePickerDialog.OnDateSetListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_profile);
        // Fragments restored after recreation are already in their containers, so new ones are
        // added only when the lookup finds none, which avoids stacking duplicates.
        if (findExtraProfileFragment() == null) {
            switchContent(R.id.content_extra_profile, ExtraProfileFragment.newInstance(true));
        }
        if (findOwnProductFragment() == null) {
            switchContent(R.id.content_own_product, OwnProductFragment.newInstance());
        }
        initModels();
        initViews();
    }

    @Override
    protected void initViews() {
        // Only the finish button gets its listener here.
        findViewById(R.id.finish_btn).setOnClickListener(this);
    }

    @Override
    protected void initModels() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.serial_info_btn:
                showSerialInfoDialog();
                break;

            case R.id.finish_btn:
                updateExtraProfile();
                break;
            default:
                break;
        }
        // The base onClick still runs after either case is handled.
        super.onClick(view);
    }

    private ExtraProfileFragment findExtraProfileFragment() {
        return (ExtraProfileFragment) getSupportFragmentManager().findFragmentById(R.id.content_extra_profile);
    }

    private OwnProductFragment findOwnProductFragment() {
        return (OwnProductFragment) getSupportFragmentManager().findFragmentById(R.id.content_own_product);
    }

    private void showSerialInfoDialog() {
        InfoCustomViewDialogFragment dialog = InfoCustomViewDialogFragment.newInstance(R.layout.dialog_serial_info, R.id.serial_dialog_ok_btn);
        dialog.show(getSupportFragmentManager(), "serial_info");
    }

    @Override
    public void onClick(Dialog dialog, View view) {
        // Only the serial dialog's OK button is handled, and it just closes the dialog.
        switch (view.getId()) {
            case R.id.serial_dialog_ok_btn:
                dialog.dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picked date goes to the profile fragment and is ignored if that fragment is missing.
        ExtraProfileFragment fragment = findExtraProfileFragment();
        if (fragment != null) {
            fragment.onDateSet(year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * The steps are built from last to first (finish, then device, then profile), so each can be
     * given the step after it before upload starts the chain at the profile step.
     */
    private void updateExtraProfile() {
        Customer customer = readLocalProfile();
        SignUpStep step = new FinishStep() {
            @Override
            public void upload() {
                TourActivity.startAfterLogin(ExtraProfileActivity.this);
            }
        };
        OwnProductFragment ownProductFragment = findOwnProductFragment();
        UpdateOwnDeviceStep updateOwnDeviceStep = null;
        if (ownProductFragment != null) {
            // The device and the selected product are read at the moment Finish is tapped.
            updateOwnDeviceStep = new UpdateOwnDeviceStep(ownProductFragment.getOwnDevice(), ownProductFragment.getProductSelected(), step) {
                @Override
                public void remoteError(Throwable t) {

                }

                @Override
                public void validateErrors(Map<String, String> errors) {
                    showErrors(errors);
                }
            };
        }

        // Without a product fragment the device step is skipped, and the profile step is handed
        // the finish step directly.
        UpdateProfileStep updateProfileStep = new UpdateProfileStep(customer, updateOwnDeviceStep != null ? updateOwnDeviceStep : step) {
            @Override
            public void remoteError(Throwable t) {

            }

            @Override
            public void validateErrors(Map<String, String> errors) {
                showErrors(errors);
            }
        };

        updateProfileStep.upload();
    }

    /**
     * The form has no field for these errors, so each is shown as a toast.
     */
    private void showErrors(Map<String, String> errors) {
        for (String error : errors.values()) {
            ToastUtil.show(error);
        }
    }

    /**
     * Copies the form values into the current customer. If either the fragment or the customer is
     * null, the customer is returned unchanged, and it may itself be null.
     */
    private Customer readLocalProfile() {
        ExtraProfileFragment fragment = findExtraProfileFragment();
        Customer customer = Customer.getCurrentUser();
        // The non-short-circuit & evaluates both null checks, and the body runs only when both are
        // non-null.
        if ((fragment != null) & (customer != null)) {
            fragment.updateExtraProfile(customer);
        }
        return customer;
    }
}
