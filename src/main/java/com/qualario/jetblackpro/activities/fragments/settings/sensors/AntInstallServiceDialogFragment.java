/*
 * newInstance stores the missing package name in the arguments bundle, and onCreateDialog reads it
 * back from there. Because the name lives in the arguments rather than in a field, it survives the
 * dialog being recreated, for example on rotation. The positive button builds a market URI from
 * the package name and starts a view intent for it; the negative button just closes the dialog.
 */
package com.qualario.jetblackpro.activities.fragments.settings.sensors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.qualario.jetblackpro.R;

/**
 * Tells the rider that the ANT+ plugin service is missing and offers to open its store page.
 */
public class AntInstallServiceDialogFragment extends DialogFragment {

    private static final String ARG_MISSING_PACKAGE = "missing_package_name";

    /**
     * Always create the dialog through this method: a dialog made with the plain constructor has
     * no arguments, and onCreateDialog would fail when it reads them.
     */
    public static AntInstallServiceDialogFragment newInstance(String missingPackageName) {
        Bundle args = new Bundle();
        args.putString(ARG_MISSING_PACKAGE, missingPackageName);
        AntInstallServiceDialogFragment fragment = new AntInstallServiceDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String missingPackageName = getArguments().getString(ARG_MISSING_PACKAGE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ant_plugin_missing_title)
                .setMessage(getString(R.string.ant_plugin_missing_message, missingPackageName))
                .setPositiveButton(R.string.ant_plugin_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + missingPackageName)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
