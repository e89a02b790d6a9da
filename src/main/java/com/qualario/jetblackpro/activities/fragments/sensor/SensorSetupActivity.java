/*
 * Hosts sensor setup screens in one container, starting with the sensor type choice. Calibration
 * choices from the recommendation dialog and monitor-connected events from the heart rate dialog
 * are forwarded to the smart trainer setup fragment when it is the one shown; otherwise they are
 * ignored.
 */
package com.qualario.jetblackpro.activities.fragments.sensor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.settings.calibration.CalibrationRecommendDialogFragment;

public class SensorSetupActivity extends BaseActionBarActivity
        implements CalibrationRecommendDialogFragment.CalibrationPerformListener,
            HeartRateMonitorFragment.OnHRMSetAddressListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_one_fragment);

        switchContent(new SensorTypeConnectionFragment());
    }

    @Override
    public void calibrationNow() {
        // Looked up in R.id.container at call time, so the event reaches whichever fragment is
        // shown now.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof SmartTrainerSetupFragment) {
            SmartTrainerSetupFragment smartTrainer = (SmartTrainerSetupFragment) fragment;
            smartTrainer.calibrationNow();
        }
    }

    /**
     * Each calibration callback repeats the lookup, so a dialog answer after the trainer fragment
     * is replaced goes nowhere.
     */
    @Override
    public void calibrationIn10min() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof SmartTrainerSetupFragment) {
            SmartTrainerSetupFragment smartTrainer = (SmartTrainerSetupFragment) fragment;
            smartTrainer.calibrationIn10min();
        }
    }

    @Override
    public void calibrationNone() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof SmartTrainerSetupFragment) {
            SmartTrainerSetupFragment smartTrainer = (SmartTrainerSetupFragment) fragment;
            smartTrainer.calibrationNone();
        }
    }

    @Override
    public void onHRMAddressSet(byte[] newHRMAddress) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof SmartTrainerSetupFragment) {
            SmartTrainerSetupFragment smartTrainer = (SmartTrainerSetupFragment) fragment;
            smartTrainer.newHRMConnected();
        }
    }
}
