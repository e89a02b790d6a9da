/*
 * Shows a number picker that runs from 1 to the set count in the arguments, and reports the chosen
 * value to the host activity when Done is pressed. onAttach binds the listener before any dialog
 * is built, so the activity must implement OnCopySetsListener. Cancel closes the dialog without a
 * call.
 */
package com.qualario.jetblackpro.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.qualario.jetblackpro.R;

/**
 * Picks the number of the set from which the sets are copied, 1 up to the given count, and hands
 * it to the host activity.
 */
public class CopySetsDialogFragment extends DialogFragment {

    /**
     * Despite the parameter name, setCount receives the picked set number, not the total count.
     */
    public interface OnCopySetsListener {
        void onCopy(int setCount);
    }

    private OnCopySetsListener mListener;
    private NumberPicker mSetPicker;

    public static CopySetsDialogFragment newInstance(int setCount) {
        CopySetsDialogFragment copySetsDialogFragment = new CopySetsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("set_count", setCount);
        copySetsDialogFragment.setArguments(bundle);
        return copySetsDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails when the fragment is attached, with a clear message, rather than at the first
            // click.
            mListener = (OnCopySetsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCopySetsListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field so the Done handler can read the position the user left it at.
        mSetPicker = new NumberPicker(getActivity());
        mSetPicker.setMinValue(1);
        // The maximum is at least 1, so a count of 0 or a missing argument still gives the valid
        // range 1..1. For example, set_count 4 offers the choices 1 to 4.
        mSetPicker.setMaxValue(Math.max(1, getArguments().getInt("set_count", 1)));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.custom_session_copy_sets)
                .setMessage(R.string.copy_sets_message)
                .setView(mSetPicker)
                .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getValue is read at click time, so it gives the picker's current
                        // position.
                        mListener.onCopy(mSetPicker.getValue());
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }
}
