/*
 * Shows a serial field with a register button and an info button. Register sends the trimmed text
 * straight to the customer service through Retrofit. A success shows an AlertDialogFragment in the
 * activity's fragment manager under TAG_SUCCESS_DIALOG, and a remote error marks the field. The
 * info button shows a dialog built from a layout. Up and backToApp both end the screen through
 * finishFragment.
 */
package com.qualario.jetblackpro.activities.fragments.serial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.dialogs.AlertDialogFragment;
import com.qualario.jetblackpro.dialogs.InfoCustomViewDialogFragment;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Registers the trainer's serial number with the backend, which alone decides. On success the
 * host activity gets the "serial_register_success" dialog, whose OK calls backToApp().
 */
public class SerialRegisterFragment extends BaseFragment {

    /**
     * Serves as both the dialog's own tag and its fragment-manager tag, so the host can tell which
     * dialog an answer belongs to.
     */
    public static final String TAG_SUCCESS_DIALOG = "serial_register_success";

    private EditText mSerialEdt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_serial_register, container, false);
        initViews(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finishFragment();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void initViews(View view) {
        mSerialEdt = (EditText) view.findViewById(R.id.serial_edt);
        view.findViewById(R.id.register_serial_btn).setOnClickListener(this);
        view.findViewById(R.id.serial_info_btn).setOnClickListener(this);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.register_serial);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_serial_btn:
                registerSerial();
                break;
            case R.id.serial_info_btn:
                // The dialog gets its layout and the id of the button inside that layout which
                // closes it.
                InfoCustomViewDialogFragment.newInstance(R.layout.dialog_serial_info, R.id.serial_dialog_ok_btn)
                        .show(getActivity().getSupportFragmentManager(), "serial_info");
                break;
            default:
                break;
        }
    }

    /**
     * A refusal marks the field and the server's message is shown.
     */
    private void registerSerial() {
        // The text is trimmed so that spaces around the serial are not sent; no other check is
        // made here, so an empty field is sent as an empty string.
        Customer.getCustomerService().registerSerial(mSerialEdt.getText().toString().trim())
                .enqueue(new ErrorHandledCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The dialog goes to the activity's fragment manager, not this fragment's,
                        // so its OK is answered by the host activity.
                        AlertDialogFragment.newInstance(getString(R.string.app_name), getString(R.string.serial_register_success),
                                getString(android.R.string.ok), null, TAG_SUCCESS_DIALOG)
                                .show(getActivity().getSupportFragmentManager(), TAG_SUCCESS_DIALOG);
                    }

                    @Override
                    public boolean onRemoteError(Call<ResponseBody> call, Response<ResponseBody> response) {
                        mSerialEdt.setError(getString(R.string.serial_register_failed));
                        // Returns false after marking the field, whereas the sign-in callback
                        // returns true after its own toast.
                        return false;
                    }
                });
    }

    /**
     * Leaves the registration screen.
     */
    public void backToApp() {
        finishFragment();
    }
}
