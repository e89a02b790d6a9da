/*
 * Inflates a layout from a resource id in the arguments and shows it as the whole content of an
 * alert dialog that has no built-in buttons. One view inside the layout, found by id, forwards its
 * clicks together with the dialog to the host activity.
 */
package com.qualario.jetblackpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a layout as a dialog. A click on the button with the given id goes to the host activity
 * when it is an OnClickInfoDialogListener; the listener dismisses the dialog.
 */
public class InfoCustomViewDialogFragment extends DialogFragment {

    public static InfoCustomViewDialogFragment newInstance(int layoutResId, int buttonId) {
        InfoCustomViewDialogFragment fragment = new InfoCustomViewDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("layout_res_id", layoutResId);
        arguments.putInt("button_id", buttonId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because the AlertDialog supplies the container once setView runs.
        View view = LayoutInflater.from(getActivity()).inflate(getArguments().getInt("layout_res_id"), null);
        // The layout must contain a view with this id; otherwise findViewById returns null and
        // this call throws.
        view.findViewById(getArguments().getInt("button_id")).setOnClickListener(v -> {
            // The activity is checked at click time. If it is not a listener, the click does
            // nothing and the dialog stays open.
            if (getActivity() instanceof OnClickInfoDialogListener) {
                ((OnClickInfoDialogListener) getActivity()).onClick(getDialog(), v);
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    public interface OnClickInfoDialogListener {
        void onClick(Dialog dialog, View view);
    }
}
