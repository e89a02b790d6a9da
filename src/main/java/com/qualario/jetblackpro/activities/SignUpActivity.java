/*
 * Works in two modes. Registering reads the form into a new Customer; Customer.register checks it
 * locally, and on success the app signs in with the same email and password, then runs
 * TourActivity.startAfterLogin. Editing reads the form into the current customer, then runs a
 * chain of upload steps: profile, then the device when a product fragment exists, then the
 * finishing step. Extra profile fields live in ExtraProfileFragment and the product in
 * OwnProductFragment; both take part in saving. Validation errors land on the matching text field
 * through mFields, or are shown as a toast.
 */
package com.qualario.jetblackpro.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.account.ExtraProfileFragment;
import com.qualario.jetblackpro.activities.fragments.product.OwnProductFragment;
import com.qualario.jetblackpro.activities.sigupSteps.FinishStep;
import com.qualario.jetblackpro.activities.sigupSteps.SignUpStep;
import com.qualario.jetblackpro.activities.sigupSteps.UpdateOwnDeviceStep;
import com.qualario.jetblackpro.activities.sigupSteps.UpdateProfileStep;
import com.qualario.jetblackpro.models.loopback.AccessToken;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.utils.ToastUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Registers a new rider (account and profile, then signs in), or with the "edit_state" extra edits
 * the current customer's account, profile and product. "from_login_state" means the edit was asked
 * for right after sign-in, so saving goes on to the main screen instead of back.
 */
public class SignUpActivity extends BaseActionBarActivity implements DatePickerDialog.OnDateSetListener {

    private boolean isEdit;
    private boolean isFromLogin;
    /**
     * The account text fields by Customer field name, so validation errors land on their field.
     */
    private final Map<String, EditText> mFields = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        isEdit = getIntent().getBooleanExtra("edit_state", false);
        isFromLogin = getIntent().getBooleanExtra("from_login_state", false);
        // After re-creation the fragment manager restores the child fragments, so they are added
        // only when the profile fragment is absent.
        if (findExtraProfileFragment() == null) {
            switchContent(R.id.content_extra_profile, ExtraProfileFragment.newInstance(isEdit));
            // A product belongs to a signed-in customer, so it is chosen only when editing.
            if (isEdit) {
                switchContent(R.id.content_own_product, OwnProductFragment.newInstance());
            }
        }
        initModels();
        initViews();
    }

    @Override
    protected void initViews() {
        getActionBar().setTitle(isEdit ? R.string.my_account : R.string.sign_up);
        mFields.put(Customer.FIELD_FIRST_NAME, (EditText) findViewById(R.id.first_name_edt));
        mFields.put(Customer.FIELD_LAST_NAME, (EditText) findViewById(R.id.last_name_edt));
        mFields.put(Customer.FIELD_EMAIL, (EditText) findViewById(R.id.email_edt));
        mFields.put(Customer.FIELD_PASSWORD, (EditText) findViewById(R.id.password_edt));
        mFields.put(Customer.FIELD_REPEAT_PASSWORD, (EditText) findViewById(R.id.repeat_password_edt));
        // Only register reads the password fields, so editing hides them.
        findViewById(R.id.password_layout).setVisibility(isEdit ? View.GONE : View.VISIBLE);
        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setText(isEdit ? R.string.save : R.string.sign_up);
        saveBtn.setOnClickListener(this);
        if (isEdit) {
            Customer customer = Customer.getCurrentUser();
            // Edit mode reads the signed-in customer, so getCurrentUser must return one.
            mFields.get(Customer.FIELD_FIRST_NAME).setText(customer.getFirstName());
            mFields.get(Customer.FIELD_LAST_NAME).setText(customer.getLastName());
            mFields.get(Customer.FIELD_EMAIL).setText(customer.getEmail());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_btn) {
            if (isEdit) {
                updateProfile();
            } else {
                register();
            }
        }
        // The base handler runs for every click, the save button included.
        super.onClick(view);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The date picker reports to this activity, which passes the date on to the profile
        // fragment. Android's DatePicker gives the month zero-based, so March arrives as 2.
        ExtraProfileFragment fragment = findExtraProfileFragment();
        if (fragment != null) {
            fragment.onDateSet(year, monthOfYear, dayOfMonth);
        }
    }

    private ExtraProfileFragment findExtraProfileFragment() {
        return (ExtraProfileFragment) getSupportFragmentManager().findFragmentById(R.id.content_extra_profile);
    }

    private String text(String field) {
        // The field must be one of the keys put in initViews. Surrounding spaces are dropped, so "
        // Ann " becomes "Ann".
        return mFields.get(field).getText().toString().trim();
    }

    /**
     * Copies the form onto the customer; empty profile fields keep what the customer holds.
     */
    private void readForm(Customer customer) {
        customer.setFirstName(text(Customer.FIELD_FIRST_NAME));
        customer.setLastName(text(Customer.FIELD_LAST_NAME));
        customer.setEmail(text(Customer.FIELD_EMAIL));
        ExtraProfileFragment fragment = findExtraProfileFragment();
        if (fragment != null) {
            fragment.updateExtraProfile(customer);
        }
    }

    private void showErrors(Map<String, String> errors) {
        for (Map.Entry<String, String> error : errors.entrySet()) {
            EditText field = mFields.get(error.getKey());
            if (field != null) {
                field.setError(error.getValue());
            } else {
                ToastUtil.show(error.getValue());
            }
        }
    }

    /**
     * Nothing is sent when Customer's register checks fail; a registered rider is signed in and
     * taken to the main screen.
     */
    private void register() {
        final Customer customer = new Customer();
        readForm(customer);
        // The password is set only here, so editing never sends one.
        customer.setPassword(text(Customer.FIELD_PASSWORD));
        customer.setRepeatPassword(text(Customer.FIELD_REPEAT_PASSWORD));
        // register returns false when the local checks fail and nothing is sent; getErrors then
        // holds the messages keyed by Customer field name.
        boolean sent = customer.register(new ErrorHandledCallback<Customer>() {
            @Override
            public void onSuccess(Call<Customer> call, Response<Customer> response) {
                // Signs in with the credentials kept on the local object; the register response
                // body is not read.
                Customer.login(customer.getEmail(), customer.getPassword(), new ErrorHandledCallback<AccessToken>() {
                    @Override
                    public void onSuccess(Call<AccessToken> call, Response<AccessToken> response) {
                        TourActivity.startAfterLogin(SignUpActivity.this);
                    }
                });
            }
        });
        if (!sent) {
            showErrors(customer.getErrors());
        }
    }

    private void updateProfile() {
        Customer customer = Customer.getCurrentUser();
        readForm(customer);
        // The steps are nested inside out: the profile step receives the device step (when there
        // is one), which receives this finishing step. Only the outermost step, the profile step,
        // is started below.
        SignUpStep step = new FinishStep() {
            @Override
            public void upload() {
                // An edit asked for right after sign-in goes on to the main screen; otherwise the
                // screen just closes.
                if (isFromLogin) {
                    TourActivity.startAfterLogin(SignUpActivity.this);
                } else {
                    finish();
                }
            }
        };
        OwnProductFragment ownProductFragment = (OwnProductFragment) getSupportFragmentManager().findFragmentById(R.id.content_own_product);
        // The product fragment is added only in edit mode; without it, the profile step leads
        // straight to the finishing step.
        if (ownProductFragment != null) {
            step = new UpdateOwnDeviceStep(ownProductFragment.getOwnDevice(), ownProductFragment.getProductSelected(), step) {
                @Override
                public void remoteError(Throwable t) {
                }

                @Override
                public void validateErrors(Map<String, String> errors) {
                    showErrors(errors);
                }
            };
        }
        new UpdateProfileStep(customer, step) {
            @Override
            public void remoteError(Throwable t) {
            }

            @Override
            public void validateErrors(Map<String, String> errors) {
                showErrors(errors);
            }
        }.upload();
    }
}
