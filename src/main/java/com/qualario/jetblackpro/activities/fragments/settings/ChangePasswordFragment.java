/*
 * Builds the change-password form, checks the new password locally, and only when both local
 * checks pass sends the old and new passwords to the server through Customer.updatePassword. A
 * button tap goes through onClick to changePassword. The three fields are filled in initViews,
 * which onCreateView calls before returning the view, so they are set before any tap can arrive.
 * On success a toast is shown and the fragment closes itself. Only onSuccess is overridden, so
 * failures are left to ErrorHandledCallback's default handling.
 */
package com.qualario.jetblackpro.activities.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.utils.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Changes the signed-in customer's password; the server checks the current one.
 */
public class ChangePasswordFragment extends BaseFragment {

    /**
     * The old password is sent exactly as typed and is never checked locally; only the new and
     * repeat fields are validated here.
     */
    private EditText mOldPasswordEdt;
    private EditText mNewPasswordEdt;
    private EditText mRepeatPasswordEdt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        initViews(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow closes this screen; any other item goes to the base class.
        if (menuItem.getItemId() == android.R.id.home) {
            finishFragment();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void initViews(View view) {
        mOldPasswordEdt = (EditText) view.findViewById(R.id.old_password_edt);
        mNewPasswordEdt = (EditText) view.findViewById(R.id.new_password_edt);
        mRepeatPasswordEdt = (EditText) view.findViewById(R.id.repeat_password_edt);
        view.findViewById(R.id.change_password_btn).setOnClickListener(this);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.change_password);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.change_password_btn) {
            changePassword();
        }
    }

    /**
     * The new password follows the registration rules (at least 6 characters, repeated the same).
     */
    private void changePassword() {
        String newPassword = mNewPasswordEdt.getText().toString();
        // Length counts characters as typed, with no trimming: "abc12" (5) is rejected, while
        // "abc123" (6) goes on to the repeat check. Only the first failing check shows an error on
        // each tap.
        if (newPassword.length() < 6) {
            mNewPasswordEdt.setError(getString(R.string.password_minimum_length));
        } else if (!newPassword.equals(mRepeatPasswordEdt.getText().toString())) {
            mRepeatPasswordEdt.setError(getString(R.string.repeat_password_is_invalid));
        } else {
            Customer.updatePassword(mOldPasswordEdt.getText().toString(), newPassword, new ErrorHandledCallback<ResponseBody>() {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    ToastUtil.show(R.string.password_changed);
                    finishFragment();
                }
            });
        }
    }
}
