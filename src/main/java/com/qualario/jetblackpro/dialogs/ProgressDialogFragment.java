/*
 * Shows a spinning progress dialog whose title and message come from the arguments, so a recreated
 * fragment shows the same texts. It has no buttons and no progress value, and nothing here
 * dismisses it; the fragment's owner has to.
 */
package com.qualario.jetblackpro.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Indeterminate progress dialog with a title and a message.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("title"));
        dialog.setMessage(getArguments().getString("message"));
        // Indeterminate mode shows an endless spinner instead of a percentage bar.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
