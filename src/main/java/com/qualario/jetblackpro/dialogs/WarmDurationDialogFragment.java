/*
 * Shows a modal dialog for picking a duration as minutes and seconds under a caller-given title.
 * The title and the millisecond duration arrive through the arguments bundle, and the duration is
 * split across the two pickers. Done recombines them into milliseconds and passes the title and
 * value to the host activity, which onAttach requires to implement OnWarmDurationListener. The
 * title lets one listener tell several such dialogs apart, and Cancel only dismisses.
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

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WarmDurationDialogFragment extends DialogFragment {

    public interface OnWarmDurationListener {
        /**
         * duration is in milliseconds.
         */
        void onDurationSelected(String title, long duration);
    }

    private String mTitle;
    private NumberPicker mMinutePicker;
    private NumberPicker mSecondPicker;

    private OnWarmDurationListener mListener;

    public static WarmDurationDialogFragment newInstance(String title, long warmDuration) {
        WarmDurationDialogFragment warmDurationDialogFragment = new WarmDurationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putLong("duration", warmDuration);
        warmDurationDialogFragment.setArguments(bundle);
        return warmDurationDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnWarmDurationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSessionSetDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mTitle = getArguments().getString("title");
        long warmDuration = getArguments().getLong("duration", 0);

        View sessionSetView = inflater.inflate(R.layout.dialog_warm_duration, null);

        mMinutePicker = sessionSetView.findViewById(R.id.minute_picker);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);

        // Whole minutes, e.g. 125000 ms gives 2; the picker caps at 59 minutes.
        int minute = (int) TimeUnit.MILLISECONDS.toMinutes(warmDuration);
        mMinutePicker.setValue(minute);

        mSecondPicker = sessionSetView.findViewById(R.id.second_picker);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.ENGLISH, "%02d", i);
            }
        });
        // Remainder after the minutes, e.g. 125000 - 120000 gives 5 seconds.
        int second = (int) TimeUnit.MILLISECONDS.toSeconds(warmDuration - (minute * 60 * 1000));
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setValue(second);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Create dialog instance (still needs show())
        Dialog dialog = builder
                .setTitle(mTitle)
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

        // Back presses and outside taps are turned off, so the buttons are the way to close the
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void done() {
        if (mListener != null) {
            int minute = mMinutePicker != null ? mMinutePicker.getValue() : 0;
            int second = mSecondPicker != null ? mSecondPicker.getValue() : 0;
            // Computed in int and widened to long; e.g. 2:05 gives (120 + 5) * 1000 = 125000.
            mListener.onDurationSelected(mTitle, (minute * 60 + second) * 1000);
        }
    }

    private void cancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
