/*
 * Shows a modal dialog for editing one interval set of a session. It covers set and rest durations
 * as minute/second pickers, a repeat count, and one of three target kinds (PRE, power or
 * resistance) chosen by the session type argument. The set model arrives through the arguments
 * bundle. convertSessionSetToPickerData turns its millisecond times and scaled values into picker
 * positions before the views are bound, and convertPickerDataToSessionSet reverses that when Done
 * is pressed. The edited model then goes to the host activity, which onAttach requires to
 * implement the listener, and to an optional second listener passed to the factory. Cancel
 * dismisses without writing to the model or calling any listener.
 */
package com.qualario.jetblackpro.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SessionSetModel;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SessionSetDialogFragment extends DialogFragment {

    // For powers
    private static final int MAX_POWER = 500;
    /**
     * Power pickers work in picker indices of watts / STEP_POWER, so 10..500 W maps to indices
     * 1..50.
     */
    private static final int MIN_POWER = 10;
    private static final int STEP_POWER = 10;
    // For PRE
    private static final float MAX_PRE = 10f;
    /**
     * PRE pickers store index = PRE / 0.5, so 0.5..10 maps to indices 1..20; the label array is
     * built to match.
     */
    private static final float MIN_PRE = 0.5f;
    private static final float STEP_PRE = 0.5f;
    // For Resistance
    private static final int MAX_RESISTANCE = 20;
    /**
     * Resistance pickers show the raw value 0..20 with no scaling.
     */
    private static final int MIN_RESISTANCE = 0;

    /**
     * Receives the same SessionSetModel instance that was loaded, after Done has written the
     * picker values into it.
     */
    public interface OnSessionSetDialogListener {
        void onSessionSetUpdated(SessionSetModel sessionSetModel);
    }

    /**
     * Model read from the arguments in onCreateDialog; when null, the pickers fall back to
     * minimums and Done writes nothing back.
     */
    private SessionSetModel mSessionSet;

    /**
     * Working copies between model and pickers: times split into minutes and seconds, power and
     * PRE held as picker indices rather than watts or PRE values, resistance and count kept raw.
     */
    private int mSetMinutes;
    private int mSetSeconds;
    private int mSetPower;
    private int mStepPRE;
    private int mSetResistance;
    private int mRestPower;
    private int mRestResistance;
    private int mRestMinutes;
    private int mRestSeconds;
    private int mCount;

    private NumberPicker mSetMinutePicker;
    private NumberPicker mSetSecondPicker;
    private NumberPicker mSetPowerPicker;
    private NumberPicker mSetPREPicker;
    private NumberPicker mSetResistancePicker;
    private NumberPicker mRestPowerPicker;
    private NumberPicker mRestResistancePicker;
    private NumberPicker mRestMinutePicker;
    private NumberPicker mRestSecondPicker;
    private NumberPicker mCountPicker;

    /**
     * mListener comes from the host activity in onAttach; mChartListener is set only by the
     * three-argument factory and lives in a plain field, not in the arguments bundle.
     */
    private OnSessionSetDialogListener mListener;
    private OnSessionSetDialogListener mChartListener;

    /**
     * Packs the model and session type into the arguments; the type decides which target rows are
     * visible (10 PRE, 11 power, 12 resistance).
     */
    public static SessionSetDialogFragment newInstance(SessionSetModel sessionSetModel,
                                                       int sessionType) {
        SessionSetDialogFragment sessionSetDialogFragment = new SessionSetDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("session_set", sessionSetModel);
        bundle.putSerializable("session_type", sessionType);
        sessionSetDialogFragment.setArguments(bundle);
        return sessionSetDialogFragment;
    }

    public static SessionSetDialogFragment newInstance(SessionSetModel sessionSetModel,
                                                       int sessionType,
                                                       OnSessionSetDialogListener chartEditDialogListener) {

        SessionSetDialogFragment sessionSetDialogFragment = new SessionSetDialogFragment();
        sessionSetDialogFragment.mChartListener = chartEditDialogListener;
        Bundle bundle = new Bundle();
        bundle.putSerializable("session_set", sessionSetModel);
        bundle.putSerializable("session_type", sessionType);
        sessionSetDialogFragment.setArguments(bundle);
        return sessionSetDialogFragment;
    }

    /**
     * Casts the host activity to the listener and rethrows with a clearer message if it does not
     * implement it, so attaching to any other activity fails at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSessionSetDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSessionSetDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The model must be read before convertSessionSetToPickerData runs, and that must run
        // before the pickers below are bound, because each setValue reads the fields it fills.
        mSessionSet = (SessionSetModel) getArguments().getSerializable("session_set");
        // A missing type defaults to 10, the PRE layout.
        int sessionType = getArguments().getInt("session_type", 10);
        // Fill the picker values from the session set
        convertSessionSetToPickerData();

        View sessionSetView = inflater.inflate(R.layout.dialog_session_set, null);

        // Bind actual set time picker views
        mSetMinutePicker = sessionSetView.findViewById(R.id.set_minute_picker);
        // Minutes are limited to 0..59, so a set can be entered up to 59:59.
        mSetMinutePicker.setMinValue(0);
        mSetMinutePicker.setMaxValue(59);
        mSetMinutePicker.setValue(mSetMinutes);

        mSetSecondPicker = sessionSetView.findViewById(R.id.set_second_picker);
        mSetSecondPicker.setMinValue(0);
        mSetSecondPicker.setMaxValue(59);
        mSetSecondPicker.setValue(mSetSeconds);
        // Shows seconds with two digits, e.g. 5 as 05.
        mSetSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.ENGLISH, "%02d", i);
            }
        });

        // Bind target PRE picker view
        mSetPREPicker = sessionSetView.findViewById(R.id.set_pre_picker);
        // Range 1..20 in index units; setDisplayedValues then needs one label per index, 20 in
        // all.
        mSetPREPicker.setMinValue((int) (MIN_PRE / STEP_PRE));
        mSetPREPicker.setMaxValue((int) (MAX_PRE / STEP_PRE));
        mSetPREPicker.setValue(mStepPRE);
        mSetPREPicker.setDisplayedValues(initPREDisplayedValues());

        View PRELayout = sessionSetView.findViewById(R.id.pre_layout);
        // Only the target row matching the session type is shown; all pickers are still bound and
        // read on Done.
        PRELayout.setVisibility(
                sessionType == 10 ?
                        View.VISIBLE :
                        View.GONE
        );

        // Bind target wattage picker view
        mSetPowerPicker = sessionSetView.findViewById(R.id.set_watt_picker);
        // Index range 1..50; e.g. a stored 250 W gives index 25, which shows the label 250.
        mSetPowerPicker.setMinValue(MIN_POWER / STEP_POWER);
        mSetPowerPicker.setMaxValue(MAX_POWER / STEP_POWER);
        mSetPowerPicker.setValue(mSetPower);
        mSetPowerPicker.setDisplayedValues(initPowerDisplayedValues());
        View setWattLayout = sessionSetView.findViewById(R.id.set_watt_layout);
        setWattLayout.setVisibility(
                sessionType == 11 ?
                        View.VISIBLE :
                        View.GONE
        );

        // Bind rest target wattage picker view
        mRestPowerPicker = sessionSetView.findViewById(R.id.rest_watt_picker);
        mRestPowerPicker.setMinValue(MIN_POWER / STEP_POWER);
        mRestPowerPicker.setMaxValue(MAX_POWER / STEP_POWER);
        mRestPowerPicker.setValue(mRestPower);
        mRestPowerPicker.setDisplayedValues(initPowerDisplayedValues());
        View restWattLayout = sessionSetView.findViewById(R.id.rest_watt_layout);
        restWattLayout.setVisibility(
                sessionType == 11 ?
                        View.VISIBLE :
                        View.GONE
        );

        // Bind set resistance picker view
        mSetResistancePicker = sessionSetView.findViewById(R.id.set_resistance_picker);
        mSetResistancePicker.setMinValue(MIN_RESISTANCE);
        mSetResistancePicker.setMaxValue(MAX_RESISTANCE);
        mSetResistancePicker.setValue(mSetResistance);
        View setResistanceLayout = sessionSetView.findViewById(R.id.set_resistance_layout);
        setResistanceLayout.setVisibility(
                sessionType == 12 ?
                        View.VISIBLE :
                        View.GONE
        );

        // Bind rest resistance picker view
        mRestResistancePicker = sessionSetView.findViewById(R.id.rest_resistance_picker);
        mRestResistancePicker.setMinValue(MIN_RESISTANCE);
        mRestResistancePicker.setMaxValue(MAX_RESISTANCE);
        mRestResistancePicker.setValue(mRestResistance);
        View restResistanceLayout = sessionSetView.findViewById(R.id.rest_resistance_layout);
        restResistanceLayout.setVisibility(
                sessionType == 12 ?
                        View.VISIBLE :
                        View.GONE
        );

        // Bind rest time picker views
        mRestMinutePicker = sessionSetView.findViewById(R.id.rest_minute_picker);
        mRestMinutePicker.setMinValue(0);
        mRestMinutePicker.setMaxValue(59);
        mRestMinutePicker.setValue(mRestMinutes);

        mRestSecondPicker = sessionSetView.findViewById(R.id.rest_second_picker);
        mRestSecondPicker.setMinValue(0);
        mRestSecondPicker.setMaxValue(59);
        mRestSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.ENGLISH, "%02d", i);
            }
        });
        mRestSecondPicker.setValue(mRestSeconds);

        // Bind count picker view
        mCountPicker = sessionSetView.findViewById(R.id.count_picker);
        // Count ranges 1..99.
        mCountPicker.setMinValue(1);
        mCountPicker.setMaxValue(99);
        mCountPicker.setValue(mCount);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title is the set name, or empty when no model was passed.
        String sessionName = mSessionSet != null ? mSessionSet.getName() : "";

        // Create dialog instance (still needs show())
        Dialog dialog = builder
                .setTitle(sessionName)
                .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        done();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(dialog);
                    }
                })
                .setView(sessionSetView)
                .create();

        // Back presses and outside taps are turned off on the dialog, so the buttons are the way
        // to close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Return the changes of user selection to the listeners
     */
    private void done() {
        // Pass the changes
        if (mListener != null) {
            // Each listener branch rewrites the model from the pickers before notifying; with both
            // listeners set, the conversion runs twice on the same model and both receive that one
            // instance.
            convertPickerDataToSessionSet();
            mListener.onSessionSetUpdated(mSessionSet);
        }

        if (mChartListener != null) {
            convertPickerDataToSessionSet();
            mChartListener.onSessionSetUpdated(mSessionSet);
        }
    }

    /**
     * Dismiss the dialog since user changed their mind
     */
    private void cancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    private void convertSessionSetToPickerData() {
        // Splits milliseconds into whole minutes and leftover seconds, e.g. 95000 ms gives 1
        // minute and 35 seconds; leftover milliseconds are dropped.
        long setTime = mSessionSet != null ? mSessionSet.getSetTime() : 0;
        mSetMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(setTime);
        mSetSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(
                setTime - (mSetMinutes * 60 * 1000)
        );

        float actualPRE = mSessionSet != null ? mSessionSet.getSetPRE() : MIN_PRE;
        // Truncating cast to an index; e.g. 3.5 gives 7, which shows the label 3.5.
        mStepPRE = (int) (actualPRE / STEP_PRE);

        int setPower = mSessionSet != null ? mSessionSet.getSetTargetPower() : MIN_POWER;
        // Watts become a picker index by integer division; e.g. 255 W gives 25, which reads back
        // as 250 W.
        mSetPower = setPower / STEP_POWER;

        int restTargetPower = mSessionSet != null ? mSessionSet.getRestTargetPower() : MIN_POWER;
        mRestPower = restTargetPower / STEP_POWER;

        mSetResistance = mSessionSet != null ? mSessionSet.getSetResistance() : MIN_RESISTANCE;
        mRestResistance = mSessionSet != null ? mSessionSet.getRestResistance() : MIN_RESISTANCE;

        long restTime = mSessionSet != null ? mSessionSet.getRestTime() : 0;
        mRestMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(restTime);
        mRestSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(
                restTime - (mRestMinutes * 60 * 1000)
        );

        // Count defaults to 1, the count picker's minimum.
        mCount = mSessionSet != null ? mSessionSet.getCount() : 1;
    }

    private void convertPickerDataToSessionSet() {
        // Fields are refreshed from the pickers even when no model exists; a null picker falls
        // back to the same minimum used on load.
        mSetMinutes = mSetMinutePicker != null ? mSetMinutePicker.getValue() : 0;
        mSetSeconds = mSetSecondPicker != null ? mSetSecondPicker.getValue() : 0;
        // The index is scaled back, e.g. 7 * 0.5 = 3.5.
        float targetPRE = mSetPREPicker != null ? mSetPREPicker.getValue() * STEP_PRE : 0.5f;

        int setTargetPower =
                mSetPowerPicker != null ? mSetPowerPicker.getValue() * STEP_POWER : MIN_POWER;
        int restTargetPower =
                mRestPowerPicker != null ? mRestPowerPicker.getValue() * STEP_POWER : MIN_POWER;
        mSetResistance =
                mSetResistancePicker != null ? mSetResistancePicker.getValue() : MIN_RESISTANCE;
        mRestResistance =
                mRestResistancePicker != null ? mRestResistancePicker.getValue() : MIN_RESISTANCE;

        mRestMinutes = mRestMinutePicker != null ? mRestMinutePicker.getValue() : 0;
        mRestSeconds = mRestSecondPicker != null ? mRestSecondPicker.getValue() : 0;

        mCount = mCountPicker != null ? mCountPicker.getValue() : 1;

        if (mSessionSet != null) {
            // Rebuilds milliseconds, e.g. 1:35 gives (60 + 35) * 1000 = 95000.
            mSessionSet.setSetTime((mSetMinutes * 60 + mSetSeconds) * 1000);
            mSessionSet.setSetPRE(targetPRE);
            mSessionSet.setSetTargetPower(setTargetPower);
            mSessionSet.setRestTargetPower(restTargetPower);
            mSessionSet.setSetResistance(mSetResistance);
            mSessionSet.setRestResistance(mRestResistance);
            mSessionSet.setRestTime((mRestMinutes * 60 + mRestSeconds) * 1000);
            mSessionSet.setCount(mCount);
        }
    }

    private String[] initPREDisplayedValues() {
        // Array length (10 - 0.5) / 0.5 + 1 = 20, matching picker indices 1..20.
        String[] PREvalues = new String[(int) ((MAX_PRE - MIN_PRE) / STEP_PRE) + 1];
        for (float currentPRE = MIN_PRE; currentPRE <= MAX_PRE; currentPRE += STEP_PRE) {
            String displayValue;
            // Values below the maximum keep one decimal (0.5, 1.0); 10 is printed without one.
            if (currentPRE < MAX_PRE) {
                displayValue = String.format(Locale.ENGLISH, "%.1f", currentPRE);
            } else {
                displayValue = String.format(Locale.ENGLISH, "%.0f", currentPRE);
            }

            // The slot is the picker index minus 1, since labels start at the minimum: 0.5 gives 1
            // - 1 = 0 and 10 gives 19.
            int idx = (int)(currentPRE / STEP_PRE) - 1;
            PREvalues[idx] = displayValue;
        }

        return PREvalues;
    }

    private String[] initPowerDisplayedValues() {
        // (500 - 10) / 10 + 1 = 50 labels, one per picker index 1..50.
        String[] wattages = new String[(MAX_POWER - MIN_POWER) / STEP_POWER + 1];
        for (int currentPower = MIN_POWER; currentPower <= MAX_POWER; currentPower += STEP_POWER) {
            String displayValue;
            if (currentPower < MAX_POWER) {
                displayValue = String.format(Locale.ENGLISH, "%d", currentPower);
            } else {
                displayValue = String.format(Locale.ENGLISH, "%d", currentPower);
            }
            // 10 W lands in slot 0 and 500 W in slot 49, so slot = picker index - 1.
            wattages[(currentPower / STEP_POWER) - 1] = displayValue;
        }

        return wattages;
    }

}
