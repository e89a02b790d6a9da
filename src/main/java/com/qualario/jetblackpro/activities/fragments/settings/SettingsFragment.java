/*
 * Extends the base settings screen with rows for account editing, password change, owned products,
 * rider difficulty and trainer calibration. Each row opens its screen through selfReplaceFragment
 * with true, and account editing launches SignUpActivity instead. Once the activity exists, the
 * embedded calibration summary is filled. A pending-screen value held by AppApplication is then
 * checked, and if it names SensorFragment it is cleared and the sensor screen is opened. Last, the
 * name of the selected rider coefficient is shown beside the difficulty row.
 */
package com.qualario.jetblackpro.activities.fragments.settings;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.SignUpActivity;
import com.qualario.jetblackpro.activities.fragments.product.OwnProductFragment;
import com.qualario.jetblackpro.activities.fragments.settings.calibration.CalibrationResultUI;
import com.qualario.jetblackpro.activities.fragments.settings.calibration.TrainerCalibrationFragment;
import com.qualario.jetblackpro.activities.fragments.settings.sensors.SensorFragment;
import com.qualario.jetblackpro.models.RiderCoefficientModel;
import com.qualario.jetblackpro.utils.NavigationUtil;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

public class SettingsFragment extends MainSettingsFragment {

    private TextView appDifficultlyTxt;
    private View calibrationResultDataView;

    /**
     * Routes the base class's athlete-detail action to the full customer profile flow.
     */
    @Override
    void navigateToAthleteDetail() {
        NavigationUtil.makeFullCustomerProfile(getActivity());
    }

    @Override
    protected void initViews(View view) {
        // The base call runs first, so its own views are wired before these listeners are added;
        // every click here ends up in onClick below.
        super.initViews(view);
        view.findViewById(R.id.myjb_account_layout).setOnClickListener(this);
        view.findViewById(R.id.change_password_layout).setOnClickListener(this);
        view.findViewById(R.id.product_layout).setOnClickListener(this);
        view.findViewById(R.id.app_difficultly_layout).setOnClickListener(this);
        view.findViewById(R.id.spindown_calibration_layout).setOnClickListener(this);

        appDifficultlyTxt = (TextView) view.findViewById(R.id.app_difficultly_value_text);
        // The value text gets its own listener, so tapping the shown difficulty name opens the
        // same screen as tapping the row.
        appDifficultlyTxt.setOnClickListener(this);
        calibrationResultDataView = view.findViewById(R.id.calibration_result_data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // calibrationResultDataView is only set in initViews, so this relies on initViews having
        // run before onActivityCreated.
        CalibrationResultUI.inflate(calibrationResultDataView);
        String goToScreen = AppApplication.get().getGoToScreen();
        if (SensorFragment.class.getSimpleName().equals(goToScreen)) {
            // The pending value is cleared before navigating, so a later recreation of this
            // fragment does not open the sensor screen again.
            AppApplication.get().clearGoToScreen();
            // Posting to a Handler defers the fragment swap until the current lifecycle callback
            // has returned, instead of replacing fragments inside onActivityCreated.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    selfReplaceFragment(new SensorFragment(), true);
                }
            });

        }
        loadAppDifficultly();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myjb_account_layout:
                final Bundle extras = new Bundle();
                extras.putBoolean("edit_state", true);
                LaunchIntent.start(getActivity(), SignUpActivity.class, extras);
                break;
            case R.id.change_password_layout:
                selfReplaceFragment(new ChangePasswordFragment(), true);
                break;
            case R.id.product_layout:
                selfReplaceFragment(OwnProductFragment.newInstance(), true);
                break;
            case R.id.app_difficultly_layout:
            case R.id.app_difficultly_value_text:
                selfReplaceFragment(new RiderCalibrationFragment(), true);
                break;
            case R.id.spindown_calibration_layout:
                selfReplaceFragment(new TrainerCalibrationFragment(), true);
                break;
            default:
                break;
        }
        // The base handler runs after the switch for every click, including ids already handled
        // above.
        super.onClick(v);
    }

    private void loadAppDifficultly() {
        RiderCoefficientModel coeffModel = RiderCoefficientModel.getSelected(AppApplication.get());
        // String.valueOf on a null name shows the text "null" rather than throwing.
        appDifficultlyTxt.setText(String.valueOf(coeffModel.getName()));
    }
}
