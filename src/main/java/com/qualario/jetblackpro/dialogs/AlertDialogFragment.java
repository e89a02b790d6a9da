/*
 * Builds an alert whose texts and dialog tag travel in the fragment arguments, so they survive the
 * fragment being recreated, while the listener given to setListener lives only in a field.
 * onCreateDialog reads the arguments and wires each button to a lambda that looks up the receiver
 * through getListener when the click happens. The tag handed back lets one listener tell several
 * alerts apart.
 */
package com.qualario.jetblackpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.qualario.jetblackpro.listeners.AlertListener;

/**
 * Alert with a positive and an optional negative button. The buttons report to the listener set
 * with setListener, else to the host activity when it is an AlertListener, with the dialog tag.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Not kept in the arguments, so it is null again after the fragment is recreated, and clicks
     * then fall back to the host activity.
     */
    private AlertListener mListener;

    /**
     * A null negative text leaves out the negative button.
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative, String tag) {
        // Every value goes into the arguments; a null negative text is stored as null and reads
        // back as null in onCreateDialog.
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putString("positive", positive);
        arguments.putString("negative", negative);
        arguments.putString("tag", tag);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setListener(AlertListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Final so that both click lambdas capture the same tag.
        final String tag = arguments.getString("tag");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString("title"))
                .setMessage(arguments.getString("message"))
                .setPositiveButton(arguments.getString("positive"), (dialog, which) -> {
                    // Resolved at click time rather than when the dialog is built, so a listener
                    // set after the dialog is shown still gets the click.
                    AlertListener listener = getListener();
                    if (listener != null) {
                        listener.onPositiveClick((Dialog) dialog, tag);
                    }
                });
        // Same key as in newInstance; when it is null the dialog has only the positive button.
        if (arguments.getString("negative") != null) {
            builder.setNegativeButton(arguments.getString("negative"), (dialog, which) -> {
                AlertListener listener = getListener();
                if (listener != null) {
                    listener.onNegativeClick((Dialog) dialog, tag);
                }
            });
        }
        return builder.create();
    }

    /**
     * setListener takes priority over the activity. Returns null when neither is present, and the
     * click is then dropped.
     */
    private AlertListener getListener() {
        if (mListener != null) {
            return mListener;
        }
        return getActivity() instanceof AlertListener ? (AlertListener) getActivity() : null;
    }
}
