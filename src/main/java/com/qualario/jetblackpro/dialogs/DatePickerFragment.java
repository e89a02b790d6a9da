/*
 * Wraps the platform date picker so that it opens at a date passed in as epoch milliseconds.
 * onCreateDialog rebuilds a Calendar from those milliseconds in the default time zone and splits
 * it into year, month and day. getListener chooses the receiver once, when the dialog is built.
 */
package com.qualario.jetblackpro.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker opened at the given date. The picked date goes to the first of parent fragment,
 * target fragment and host activity that is an OnDateSetListener.
 */
public class DatePickerFragment extends DialogFragment {

    public static DatePickerFragment newInstance(Date date) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle arguments = new Bundle();
        // Stored as milliseconds since the epoch; date must not be null.
        arguments.putLong("date", date.getTime());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getArguments().getLong("date"));
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the month needs
        // no adjustment.
        return new DatePickerDialog(getActivity(), getListener(), calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns null when no candidate implements the listener. The dialog still opens, but the
     * picked date is not delivered.
     */
    private DatePickerDialog.OnDateSetListener getListener() {
        if (getParentFragment() instanceof DatePickerDialog.OnDateSetListener) {
            return (DatePickerDialog.OnDateSetListener) getParentFragment();
        }
        if (getTargetFragment() instanceof DatePickerDialog.OnDateSetListener) {
            return (DatePickerDialog.OnDateSetListener) getTargetFragment();
        }
        return getActivity() instanceof DatePickerDialog.OnDateSetListener ? (DatePickerDialog.OnDateSetListener) getActivity() : null;
    }
}
