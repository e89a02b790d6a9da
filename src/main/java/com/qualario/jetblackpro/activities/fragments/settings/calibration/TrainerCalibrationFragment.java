/*
 * Runs a trainer spin-down calibration through the sensor service's fitness-equipment control and
 * shows its progress. Once the hardware service connects, an introduction dialog starts the
 * calibration, and the listener's callbacks, which are all moved onto the UI thread, drive the
 * status, speed and error views. A success result is saved as a SpinDownCalibrationModel and
 * followed by a completion dialog that either restarts the run or leaves through finishFragment,
 * which picks the next screen from the action passed to newInstance. The isCalibrationStarted flag
 * guards start and stop, and two timestamps limit how often speed and progress text change.
 */
package com.qualario.jetblackpro.activities.fragments.settings.calibration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.fragments.base.HardwareConnectorFragment;
import com.qualario.jetblackpro.listeners.SetTrainerCalibrationListener;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SpinDownCalibrationModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.squareup.otto.Subscribe;

public class TrainerCalibrationFragment extends HardwareConnectorFragment {

    /**
     * Bundle key for nextAction, used both for the fragment arguments and for the saved instance
     * state.
     */
    private static final String nextActionState = "next_action";

    private View mCalibrationLayout;
    private TextView mErrorTxt;
    private TextView mCalibrationStatusTxt;
    private TextView mCalibrationSpeedTxt;
    private TextView mStopPedallingTxt;
    /**
     * Only "quick_start" and "choose_session" change where finishFragment goes; any other value,
     * including null, uses the default finish.
     */
    private String nextAction;
    /**
     * Set by startSpinDownCalibration and cleared by stopSpinDownCalibration, so a start is
     * ignored while this is true. A restart must therefore stop first.
     */
    private boolean isCalibrationStarted = false;
    /**
     * Time in milliseconds of the last shown progress update. Starting at 0 lets the first
     * callback through, because the current time minus 0 is far above any update interval.
     */
    private long lastChangeCalibrationInProgress = 0;
    private long lastChangeCalibrationSpeed = 0;

    /**
     * Stores nextAction in the arguments so that onCreate can read it back after the framework
     * recreates the fragment.
     */
    public static TrainerCalibrationFragment newInstance(String nextAction) {
        Bundle args = new Bundle();
        args.putString(nextActionState, nextAction);
        TrainerCalibrationFragment fragment = new TrainerCalibrationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked before the arguments, so the value that onSaveInstanceState wrote
        // wins when the fragment is restored.
        if (savedInstanceState != null) {
            nextAction = savedInstanceState.getString(nextActionState);
        } else if (getArguments() != null) {
            nextAction = getArguments().getString(nextActionState);

        }
        initModels(savedInstanceState);
    }

    private void showIntroductionDialog(){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.message_introduction_spin_down_screen))
                .setNegativeButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSpinDownCalibration();
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trainer_calibration, container, false);

        mErrorTxt = view.findViewById(R.id.error_txt);
        mCalibrationLayout = view.findViewById(R.id.calibration_layout);
        mCalibrationStatusTxt = view.findViewById(R.id.status_txt);
        mCalibrationSpeedTxt = view.findViewById(R.id.speed_txt);
        mStopPedallingTxt = view.findViewById(R.id.stop_pedalling_txt);
        TextView mUnitTxt = view.findViewById(R.id.unit_txt);

        // The unit label is fixed when the view is built, and showSpeedTooLow asks Units for the
        // same unit type when it writes the target speed.
        mUnitTxt.setText(Units.unitTypeName(3));

        return view;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.trainer_calibration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(nextActionState, nextAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the started flag and zeroes the speed text, so a later startSpinDownCalibration
        // is not blocked by the old run.
        stopSpinDownCalibration();
    }

    /******************************************************************
     *** HardwareConnectorFragment methods ****************************
     *****************************************************************/
    @Override
    protected void onHardwareConnectorServiceConnected(HardwareConnectorService sensorService) {
        // Calibration starts only after the user dismisses this dialog, not as soon as the service
        // connects.
        showIntroductionDialog();
    }

    @Override
    public void finishFragment() {
        // Quick start looks for a resistance-free riding session and launches it in a new task
        // that replaces the back stack. If no such session exists, a toast is shown and the
        // fragment stays open.
        if ("quick_start".equals(nextAction)) {
            SessionModel sessionModel = SessionModel.findResistanceFreeRidingSession();
            if (sessionModel != null) {
                AppApplication.get().setSessionSelected(sessionModel);
                Intent intent = new Intent(getActivity(), SessionRunningActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                ToastUtil.show(R.string.smart_trainer_setup_just_ride_error);
            }
        } else if ("choose_session".equals(nextAction)) {
            // Returns to the home tabs with a cleared task, so the user cannot go back into the
            // calibration screens.
            Intent intent;
            intent = new Intent(getActivity(), HomeTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            super.finishFragment();
        }
    }

    private void startSpinDownCalibration() {
        // The flag is set before any work, so a second call made while a run is active does
        // nothing. The speed is reset to zero so no value from an earlier run is shown.
        if (!isCalibrationStarted) {
            isCalibrationStarted = true;
            resetSpeed();
            if (mSensorService != null) {
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showCalibration();
                    }
                });
                // Progress, results and errors come back through trainerCalibrationListener. Its
                // methods may run off the UI thread, which is why each one posts its view changes.
                mSensorService.getFeControl().startSpinDownCalibration(trainerCalibrationListener);
            }
        }

    }

    @Override
    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {
        super.onNotificationAvailable(event);
    }

    @Override
    protected void onSensorConnectionDataChanged() {
        super.onSensorConnectionDataChanged();
        // Update the displayed speed, at most once per update rate
        if (mSensorService != null) {
            // For example, an update rate of 0.5 gives a 500 ms interval. If the last update was
            // at 1000 ms and this call comes at 1400 ms, the gap is 400 ms and the speed is not
            // refreshed.
            float updateRate = UserDefaults.getInstance().getUpdateRate();
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastChangeCalibrationSpeed >= (long) (updateRate * 1000)) {
                updateSpeed(mSensorService.getSpeed(UserDefaults.getInstance().unit()));
                lastChangeCalibrationSpeed = currentTime;
            }
        }
    }

    private void stopSpinDownCalibration() {
        // This only resets local state and the speed text; the shown code sends nothing to the
        // trainer here.
        if (isCalibrationStarted) {
            isCalibrationStarted = false;
            resetSpeed();
        }
    }

    /**
     * Bridges the fitness-equipment control to this screen. Every callback hands its view work to
     * runOnUIThread, because the views may only be touched from the UI thread.
     */
    private SetTrainerCalibrationListener trainerCalibrationListener = new SetTrainerCalibrationListener() {
        @Override
        public void onSuccess() {
            // Called when the start request is accepted. It shows the calibration layout again and
            // hides any error shown earlier.
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    showCalibration();
                }
            });
        }

        @Override
        public void onError(FEControl.ERROR_SEND error, SensorModel feEquipment) {
            String reason;
            // The two known error cases get their own text. Every other ERROR_SEND value falls
            // back to the generic send failure.
            switch (error) {
                case REQUEST_NOT_ACCEPTED_BY_TRAINER:
                    reason = AppApplication.get().getString(R.string.request_not_accepted_by_trainer);
                    break;
                case PLUGIN_SERVICE_UPGRADE_REQUIRED:
                    reason = AppApplication.get().getString(R.string.plugin_service_upgrade_required);
                    break;
                default:
                    reason = AppApplication.get().getString(R.string.request_failed_to_be_sent);
                    break;
            }
            // The message is built with the equipment's name and protocol, then shown only as a
            // toast; the calibration layout stays as it was.
            final String errMsg = AppApplication.get().
                    getString(R.string.fitness_spin_down_calibration_power_error,
                            feEquipment.getName(),
                            feEquipment.getProtocolTypeString(),
                            reason);
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(errMsg);
                }
            });
        }

        @Override
        public void onErrorDeviceNotFound() {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike onError, this hides the calibration layout and leaves only the error
                    // text visible.
                    showError(AppApplication.get().getString(R.string.fitness_equipment_device_not_found));
                }
            });
        }

        @Override
        public void onCalibrationInProgress(final FEControl.JBSpeedCondition jbSpeedCondition, final double targetSpeed) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    float updateRate = UserDefaults.getInstance().getUpdateRate();
                    long currentTime = System.currentTimeMillis();
                    // The throttle check runs inside the UI runnable, so
                    // lastChangeCalibrationInProgress is only read and written on the UI thread.
                    // Updates that come too soon are dropped, not queued.
                    if (currentTime - lastChangeCalibrationInProgress >= (long) (updateRate * 1000)) {
                        updateCalibrationInProgress(jbSpeedCondition, targetSpeed);
                        lastChangeCalibrationInProgress = currentTime;
                    }
                }
            });
        }

        @Override
        public void onCalibrationSuccess(final int iValue, final float fValue, final int zeroOffset) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The arguments are reordered to match the (fValue, zeroOffset, iValue) order
                    // of showCalibrationResponseSuccess.
                    showCalibrationResponseSuccess(fValue, zeroOffset, iValue);
                }
            });
        }

        @Override
        public void onCalibrationFailed(final int iValue, final float fValue, final int zeroOffset) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    showCalibrationResponseFailed();
                }
            });
        }

        @Override
        public void onResponseTargetSpeed(final float targetSpeedMin, final float targetSpeedMax) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Only the maximum target speed is shown; the minimum is ignored.
                    showSpeedTooLow(targetSpeedMax);
                }
            });
        }

        @Override
        public void onStateCalibrationChange(final byte[] data) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // data[0]: response command, data[1]: calibration state
                    if (data.length < 2)
                        return;
                    // A message of fewer than two bytes, or one whose first byte differs, is
                    // ignored. State 2 is taken as success with no measured values, so the saved
                    // model gets -1 for all three fields. State 3 shows failure, state 4 shows the
                    // calibrating text, and any other state changes nothing.
                    if (data[0] != 20)
                        return;
                    if (data[1] == 2)
                        showCalibrationResponseSuccess(-1, -1, -1);
                    else if (data[1] == 3)
                        showCalibrationResponseFailed();
                    else if (data[1] == 4)
                        showCalibrating();
                }
            });
        }

        @Override
        public void onStartAgain() {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                /*
                  let's wait a bit, and stop and restart SpinDown calibration
                 */
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopSpinDownCalibration();
                            startSpinDownCalibration();
                        }
                    }, 5000);
                }
            });
        }
    };

    private void showCalibration() {
        mCalibrationLayout.setVisibility(View.VISIBLE);
        // Shows the connecting text until a progress callback replaces it.
        mCalibrationStatusTxt.setText(AppApplication.get().getString(R.string.trainer_connecting));
        mErrorTxt.setVisibility(View.GONE);
    }

    private void showError(String error) {
        mCalibrationLayout.setVisibility(View.GONE);
        mErrorTxt.setVisibility(View.VISIBLE);
        mErrorTxt.setText(error);
    }

    /**
     * Posts to the UI thread itself, so onSensorConnectionDataChanged can call it from whatever
     * thread it runs on.
     */
    private void updateSpeed(final float speed) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                String msg = AppApplication.get().getString(R.string.trainer_calibration_speed,
                        speed);
                mCalibrationSpeedTxt.setText(msg);

            }
        });
    }

    private void resetSpeed() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The same format string is used with 0f, so the reset text matches how live
                // speeds are laid out.
                String msg = AppApplication.get().getString(R.string.trainer_calibration_speed, 0f);
                mCalibrationSpeedTxt.setText(msg);
            }
        });
    }

    private void updateCalibrationInProgress(FEControl.JBSpeedCondition condition, double targetSpeed) {
        // A null condition leaves the display as it is. NOT_APPLICABLE and UNRECOGNIZED both show
        // the generic failure text but do not stop the run.
        if (condition != null) {
            switch (condition) {
                case CURRENT_SPEED_TOO_LOW:
                    showSpeedTooLow(targetSpeed);
                    break;
                case CURRENT_SPEED_OK:
                    showCalibrating();
                    break;
                case NOT_APPLICABLE:
                case UNRECOGNIZED:
                    showCalibrationFailed();
                    break;
            }
        }
    }

    private void showCompleteDialog() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled, so the user must choose one of its two buttons.
                // Accepting opens a thank-you dialog whose Done leads to finishFragment, while
                // Redo starts a new run.
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                        .setMessage(R.string.message_complete_spin_down)
                        .setNegativeButton(R.string.accept_and_go_ride, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.message_thank_to_finish_spindown)
                                        .setNegativeButton(R.string.done, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finishFragment();
                                            }
                                        })
                                        .show();
                            }
                        })
                        .setPositiveButton(R.string.redo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The run has already been stopped by the success path. Calling
                                // stop again changes nothing and keeps the stop-then-start order
                                // used for restarts.
                                stopSpinDownCalibration();
                                startSpinDownCalibration();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    private void showCalibrationResponseSuccess(float fValue, int zeroOffset, int iValue) {
        // The flag is cleared before the dialog opens, so the Redo button can start a new run.
        stopSpinDownCalibration();
        SpinDownCalibrationModel result = createSpinDownResult(fValue, zeroOffset, iValue);

        mStopPedallingTxt.setVisibility(View.GONE);
        mCalibrationStatusTxt.setText(AppApplication.get().getString(R.string.spindown_complete));

        showCompleteDialog();

        // A save failure only shows the model's first error as a toast; the completion dialog
        // stays open.
        if (!result.save(AppApplication.get())) {
            ToastUtil.show(result.getFirstError());
        }
    }

    private void showCalibrationResponseFailed() {
        stopSpinDownCalibration();
        mCalibrationStatusTxt.setText(AppApplication.get().getString(R.string.spindown_failed));
    }

    private SpinDownCalibrationModel createSpinDownResult(float fValue, int zeroOffset, int iValue) {
        SpinDownCalibrationModel result = new SpinDownCalibrationModel();
        result.setTemp(fValue);
        // Zero or negative values are stored as -1. For example, zeroOffset 0 and iValue 250 give
        // a zero offset of -1 and a spin-down time of 250. The fValue is stored as temperature
        // with no check.
        if (zeroOffset > 0) {
            result.setZeroOffset(zeroOffset);
        } else {
            result.setZeroOffset(-1);
        }
        if (iValue > 0) {
            result.setSpinDownTime(iValue);
        } else {
            result.setSpinDownTime(-1);
        }
        return result;
    }

    private void showCalibrating() {
        mStopPedallingTxt.setVisibility(View.VISIBLE);
        mStopPedallingTxt.setText(AppApplication.get().getString(R.string.stop_pedalling));
        mCalibrationStatusTxt.setText(AppApplication.get().getString(R.string.performing_calibration));
    }

    private void showSpeedTooLow(double targetSpeed) {
        mStopPedallingTxt.setVisibility(View.GONE);
        mCalibrationStatusTxt.setText(R.string.speed_up);
        // With a target of zero or less, only the speed-up text stays. Otherwise that text is
        // replaced by a message with the target converted into the user's speed unit.
        if (targetSpeed > 0) {
            float targetSpeedFloat = (float)targetSpeed;
            String unitStr = Units.unitTypeName(3);
            String msg = AppApplication.get().getString(R.string.speed_up_until_you_reach, Units.convertSpeedFromMetOnSeconds(targetSpeedFloat,
                    UserDefaults.getInstance().unit()), unitStr);
            mCalibrationStatusTxt.setText(msg);
        }
    }

    private void showCalibrationFailed() {
        mCalibrationStatusTxt.setText(AppApplication.get().getString(R.string.calibration_failed_with_unrecognized_reason));
    }
}
