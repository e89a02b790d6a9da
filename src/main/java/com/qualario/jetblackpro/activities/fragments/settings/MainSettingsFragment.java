/*
 * Shows the settings rows and sends each tap to its destination. Most rows open a sub-screen in
 * place of this one through selfReplaceFragment, firmware update starts DfuActivity, the athlete
 * row is left to the subclass's navigateToAthleteDetail, and log-out ends the session. This
 * fragment is the click listener for every row, so an id registered in initViews also needs a case
 * in onClick, or its taps fall into the default branch and do nothing. Log-out fires two requests
 * without waiting for their answers and restarts the app at the tour screen in a fresh task.
 */
package com.qualario.jetblackpro.activities.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.TourActivity;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.activities.fragments.serial.SerialRegisterFragment;
import com.qualario.jetblackpro.activities.fragments.settings.calibration.CalibrationFragment;
import com.qualario.jetblackpro.activities.fragments.settings.sensors.SensorFragment;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.models.loopback.Installation;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;
import com.qualario.jetblackpro.utils.sensor.dfu.DfuActivity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The settings list. The subclass handles the account, password, product, difficulty and spin-down
 * rows; this class the athlete, sensor, wheel size, calibration, firmware, serial and log-out rows.
 */
public abstract class MainSettingsFragment extends BaseFragment {

    /**
     * Each subclass decides where the athlete row leads; only onClick calls this method.
     */
    abstract void navigateToAthleteDetail();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        // Every id listed must exist in fragment_settings, because the result of findViewById is
        // used without a null check.
        for (int id : new int[]{R.id.athlete_detail_layout, R.id.sensors_layout, R.id.wheel_size_layout, R.id.playlist_layout,
                R.id.calibration_layout, R.id.firmware_update_layout, R.id.serial_register_layout, R.id.log_out_layout}) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.athlete_detail_layout:
                navigateToAthleteDetail();
                break;
            case R.id.sensors_layout:
                selfReplaceFragment(new SensorFragment(), true);
                break;
            case R.id.wheel_size_layout:
                selfReplaceFragment(new WheelSizeFragment(), true);
                break;
            case R.id.playlist_layout:
                selfReplaceFragment(new PlaylistFragment(), true);
                break;
            case R.id.calibration_layout:
                selfReplaceFragment(new CalibrationFragment(), true);
                break;
            case R.id.firmware_update_layout:
                // Firmware update is a separate activity, so it is launched here rather than
                // swapped in like the other rows.
                LaunchIntent.start(getActivity(), DfuActivity.class);
                break;
            case R.id.serial_register_layout:
                selfReplaceFragment(new SerialRegisterFragment(), true);
                break;
            case R.id.log_out_layout:
                logOut();
                break;
            default:
                break;
        }
    }

    /**
     * Customer.logOut clears the local data before its request, so the launcher opens signed out
     * whatever the server answers. The device's push installation is deleted first, while its id
     * is still saved.
     */
    private void logOut() {
        String installationId = PreferenceUtil.getInstance(AppApplication.get()).getInstallationId();
        // TextUtils.isEmpty covers both null and "", so either case skips the delete request.
        if (!TextUtils.isEmpty(installationId)) {
            // Both callbacks are empty: the result of either request does not change what happens
            // next, and the screen change below does not wait for them.
            Installation.destroyTokenFromServer(installationId, new ErrorHandledCallback<ResponseBody>() {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                }
            });
        }
        Customer.logOut(new ErrorHandledCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
        });
        // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so Back
        // cannot return to the signed-in screens.
        LaunchIntent.start(getActivity(), TourActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
