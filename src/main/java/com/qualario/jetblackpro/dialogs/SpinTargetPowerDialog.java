/*
 * Shows a title-less modal dialog for picking a target power on three digit wheels: hundreds, tens
 * and units. The starting value comes from the arguments and is split into digits. The OK text
 * recombines them, passes the number to the host activity and dismisses; onAttach requires that
 * activity to implement SpinTargetPowerDialogListener. Cancel only dismisses, and the window width
 * is set to 90% of the width DeviceUtil reports.
 */
package com.qualario.jetblackpro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.listeners.SpinTargetPowerDialogListener;
import com.qualario.jetblackpro.utils.hardware.DeviceUtil;
import com.qualario.jetblackpro.widgets.CustomTextView;

public class SpinTargetPowerDialog extends DialogFragment {
    /**
     * Labels for the digit wheels; ten entries to match the 0..9 range set in initNumberPicker.
     */
    private static String[] nums = {"0","1","2","3","4","5","6","7","8","9"};

    private static SpinTargetPowerDialog mInstance = null;
    /**
     * Static, so every instance calls the listener stored by the latest onAttach.
     */
    private static SpinTargetPowerDialogListener mSpinTargetPowerDialogListener;

    public static SpinTargetPowerDialog newInstance(int targetPower) {
        SpinTargetPowerDialog spinTargetPowerDialog = new SpinTargetPowerDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("target_power", targetPower);
        spinTargetPowerDialog.setArguments(arguments);
        return spinTargetPowerDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mSpinTargetPowerDialogListener = (SpinTargetPowerDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SpinTargetPowerDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int targetPower = getArguments().getInt("target_power", 0);
        // Negative input is clamped to 0, which shows as 0,0,0.
        if (targetPower < 0) {
            targetPower = 0;
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // requestWindowFeature has to be called before setContentView below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        NumberPicker numberPicker1;
        NumberPicker numberPicker2;
        NumberPicker numberPicker3;

        View targetPowerDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_spin_target_power_dialog, null);

        // Digits are taken from the right: 253 gives units 3, tens 5, hundreds 2. Only the lowest
        // three digits are shown, so 1234 shows 2,3,4.
        numberPicker3 = targetPowerDialogView.findViewById(R.id.numberpicker3);
        initNumberPicker(numberPicker3);
        numberPicker3.setValue(targetPower % 10);
        targetPower /= 10;

        numberPicker2 = targetPowerDialogView.findViewById(R.id.numberpicker2);
        initNumberPicker(numberPicker2);
        numberPicker2.setValue(targetPower % 10);
        targetPower /= 10;

        numberPicker1 = targetPowerDialogView.findViewById(R.id.numberpicker1);
        initNumberPicker(numberPicker1);
        numberPicker1.setValue(targetPower % 10);

        CustomTextView dialogOKText = targetPowerDialogView.findViewById(R.id.left_text);
        dialogOKText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recombines the digits, e.g. 2,5,3 gives 253, so the result is always in 0..999.
                int targetPower = numberPicker1.getValue() * 100 +
                                    numberPicker2.getValue() * 10 +
                                    numberPicker3.getValue();

                mSpinTargetPowerDialogListener.onOkClick(targetPower);
                dialog.dismiss();
            }
        });

        CustomTextView dialogCancelText = targetPowerDialogView.findViewById(R.id.right_text);
        dialogCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(targetPowerDialogView);

        // Sizing is applied after setContentView: width is 90% of the device width, height wraps
        // the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (DeviceUtil.getDeviceInfo(getActivity()).getWidth() * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(lp.width, lp.height);

        return dialog;
    }

    private void initNumberPicker(NumberPicker numberPicker) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(9);
        // Displayed values need at least max - min + 1 = 10 entries.
        numberPicker.setDisplayedValues(nums);
    }
}
