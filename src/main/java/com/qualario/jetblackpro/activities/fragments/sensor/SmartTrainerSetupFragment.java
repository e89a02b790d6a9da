/*
 * Drives the final wizard screen in two halves. The views follow the connected sensor: the trainer
 * name and the visibility of the pair-HRM button are refreshed when the hardware service connects
 * and whenever a sensor's connection changes. The ride buttons store the chosen action in
 * nextAction, which survives recreation through the saved state. They then either go on at once or
 * show CalibrationRecommendDialogFragment, after which the host calls calibrationNow,
 * calibrationIn10min or calibrationNone. startNextAction finally launches the chosen screen in a
 * fresh task.
 */
package com.qualario.jetblackpro.activities.fragments.sensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.fragments.base.HardwareConnectorFragment;
import com.qualario.jetblackpro.activities.fragments.settings.calibration.CalibrationRecommendDialogFragment;
import com.qualario.jetblackpro.activities.fragments.settings.calibration.TrainerCalibrationFragment;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.squareup.otto.Subscribe;

/**
 * Last step of the sensor wizard, shown once a smart trainer is connected. The rider may pair the
 * trainer's heart-rate monitor, then picks a free ride or a session. Before leaving, a spin-down
 * calibration is recommended unless the rider asked not to be asked again; the answer comes back
 * through the host activity.
 */
public class SmartTrainerSetupFragment extends HardwareConnectorFragment {

    private static final String QUICK_START = "quick_start";
    private static final String CHOOSE_SESSION = "choose_session";
    /**
     * Bundle key for nextAction. The pick must outlive recreation because the dialog's answer may
     * arrive after the fragment was rebuilt.
     */
    private static final String nextActionState = "next_action";

    private TextView mTrainerNameTxt;
    private View mHrmStatusTxt;
    private View mPairHrmBtn;
    /**
     * The ride picked by the rider, carried out once the calibration question is answered.
     */
    private String nextAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the pick, so a calibration answer that arrives after a configuration change
            // still knows which ride to start.
            nextAction = savedInstanceState.getString(nextActionState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_smart_trainer_setup, container, false);
        mTrainerNameTxt = (TextView) root.findViewById(R.id.trainer_name_txt);
        mHrmStatusTxt = root.findViewById(R.id.hrm_status_txt);
        mPairHrmBtn = root.findViewById(R.id.pair_hrm_btn);
        mPairHrmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeartRateMonitorFragment.newInstance().show(getFragmentManager(), "heart_rate_monitor");
            }
        });
        root.findViewById(R.id.just_ride_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseNextAction(QUICK_START);
            }
        });
        root.findViewById(R.id.choose_session_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseNextAction(CHOOSE_SESSION);
            }
        });
        return root;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.smart_trainer_setup);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(nextActionState, nextAction);
    }

    @Override
    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {
        super.onNotificationAvailable(event);
    }

    @Override
    protected void onHardwareConnectorServiceConnected(HardwareConnectorService sensorService) {
        // The views are filled only once the service is bound, because the connected sensor is
        // looked up through it.
        updateTrainerViews();
    }

    @Override
    protected void onSensorConnectionStateChanged() {
        super.onSensorConnectionStateChanged();
        updateTrainerViews();
    }

    /**
     * Only a BLE trainer hosts a heart-rate monitor, so the pairing button is shown for it alone.
     */
    private void updateTrainerViews() {
        SensorModel trainer = getConnectedFitnessSensor();
        // With no connected fitness sensor, the name is blank and, since null is no
        // WahooSensorModel, the pairing button is hidden.
        mTrainerNameTxt.setText(trainer != null ? trainer.getName() : "");
        mPairHrmBtn.setVisibility(trainer instanceof WahooSensorModel ? View.VISIBLE : View.GONE);
    }

    private void chooseNextAction(String action) {
        // The pick is stored before the branch so that both paths, and a later dialog callback,
        // see it.
        nextAction = action;
        if (PreferenceUtil.getInstance(AppApplication.get()).isDontAskSpindownAgain()) {
            startNextAction();
        } else {
            new CalibrationRecommendDialogFragment().show(getFragmentManager(), "calibration_recommend");
        }
    }

    /**
     * The calibration screen carries out the picked ride when it is done.
     */
    public void calibrationNow() {
        selfReplaceFragment(TrainerCalibrationFragment.newInstance(nextAction), true);
    }

    public void calibrationIn10min() {
        // Only a reminder toast is shown here; the ride then starts just as when calibration is
        // declined.
        ToastUtil.show(R.string.smart_trainer_setup_calibrate_later);
        startNextAction();
    }

    public void calibrationNone() {
        startNextAction();
    }

    public void newHRMConnected() {
        // This class only ever shows the status; nothing here hides it again.
        mHrmStatusTxt.setVisibility(View.VISIBLE);
    }

    /**
     * A free ride opens the resistance-free session; otherwise the session list. Both clear the
     * task, so Back does not return to the wizard.
     */
    private void startNextAction() {
        Intent intent;
        // Any other value, including null when neither ride button was pressed, leads to the
        // session list.
        if (QUICK_START.equals(nextAction)) {
            SessionModel sessionModel = SessionModel.findResistanceFreeRidingSession();
            // Without a resistance-free session, the rider stays on this screen with an error
            // toast and nothing is launched.
            if (sessionModel == null) {
                ToastUtil.show(R.string.smart_trainer_setup_just_ride_error);
                return;
            }
            // The session is put on the application object before the running screen is started.
            AppApplication.get().setSessionSelected(sessionModel);
            intent = new Intent(getActivity(), SessionRunningActivity.class);
        } else {
            intent = new Intent(getActivity(), HomeTabActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
