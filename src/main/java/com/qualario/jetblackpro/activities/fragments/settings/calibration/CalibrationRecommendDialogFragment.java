/*
 * Modal dialog recommending a spin-down calibration, with three answers: no, do it now and perform
 * later. If a previous calibration is stored, its summary is shown through CalibrationResultUI;
 * otherwise a first-time recommendation text is shown. Each button first saves the "don't ask
 * again" preference when the checkbox is ticked. It then calls the matching method on the host
 * activity, if that activity implements CalibrationPerformListener.
 */
package com.qualario.jetblackpro.activities.fragments.settings.calibration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SpinDownCalibrationModel;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;

public class CalibrationRecommendDialogFragment extends DialogFragment {

    /**
     * Callbacks for the three buttons; only the host activity is checked for this interface.
     */
    public interface CalibrationPerformListener {
        void calibrationNow();

        /**
         * Called from the negative "perform later" button.
         */
        void calibrationIn10min();

        void calibrationNone();
    }

    private TextView recommendFirstTimeTxt;
    private CheckBox doNotShowAgain;
    private View calibrationResultLayout;
    private View calibrationResultDataView;

    /**
     * Stays null when the host activity does not implement the interface; each button checks for
     * null, so it then only saves the preference.
     */
    private CalibrationPerformListener performListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view fields are assigned here, before onActivityCreated reads them in
        // loadLastSpinDownResult. The parent is null because the dialog takes the view through
        // setView.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_calibration_recommend, null);
        recommendFirstTimeTxt = (TextView) rootView.findViewById(R.id.calibration_recommend_txt);
        doNotShowAgain = (CheckBox) rootView.findViewById(R.id.do_not_ask_again_cbx);
        calibrationResultLayout = rootView.findViewById(R.id.calibration_result_layout);
        calibrationResultDataView = rootView.findViewById(R.id.calibration_result_data);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The "no" label sits on the positive slot, "do it now" on the neutral slot and "perform
        // later" on the negative slot, so button placement follows the platform's order for those
        // slots.
        builder.setPositiveButton(R.string.spindown_calibration_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                saveDontShowAskAgain();
                if (performListener != null) performListener.calibrationNone();
            }
        }).setNeutralButton(R.string.spindown_calibration_do_it_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Proceed calibration here
                saveDontShowAskAgain();
                if (performListener != null) performListener.calibrationNow();
            }
        }).setNegativeButton(R.string.spindown_calibration_perform_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveDontShowAskAgain();
                if (performListener != null) performListener.calibrationIn10min();
            }
        }).setView(rootView);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Removes the title on the dialog's window before it is shown; the null check skips this
        // when there is no window.
        if (alertDialog.getWindow() != null) alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return alertDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof CalibrationPerformListener) {
            performListener = (CalibrationPerformListener) getActivity();
        }
        // Runs after onCreateDialog, so the result views used here are already set.
        loadLastSpinDownResult();
    }

    /**
     * A stored calibration shows its summary and hides the first-time text; with none stored, it
     * is the other way round.
     */
    private void loadLastSpinDownResult() {
        SpinDownCalibrationModel spinDownCalibration = SpinDownCalibrationModel.getLastCalibration(AppApplication.get());
        if (spinDownCalibration != null) {
            calibrationResultLayout.setVisibility(View.VISIBLE);
            recommendFirstTimeTxt.setVisibility(View.GONE);
            CalibrationResultUI.inflate(calibrationResultDataView);
        } else {
            calibrationResultLayout.setVisibility(View.GONE);
            recommendFirstTimeTxt.setVisibility(View.VISIBLE);
        }
    }

    private void saveDontShowAskAgain() {
        // The preference is only ever set here, never cleared, so leaving the box unticked keeps
        // any earlier setting.
        if (doNotShowAgain.isChecked()) {
            PreferenceUtil.getInstance(AppApplication.get()).setDontAskSpindownAgain();
        }
    }
}
