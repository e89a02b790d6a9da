/*
 * Fills a calibration summary view from the last stored spin-down calibration, for
 * SettingsFragment and the recommend dialog. Four texts and a sub-layout are found by id under
 * rootView, so any view passed in must contain those ids.
 */
package com.qualario.jetblackpro.activities.fragments.settings.calibration;

import android.view.View;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SpinDownCalibrationModel;
import com.qualario.jetblackpro.utils.text.DateUtil;

public class CalibrationResultUI {
    public static void inflate(View rootView) {
        TextView lastCalibrationTxt = (TextView) rootView.findViewById(R.id.calibration_date_txt);
        TextView spinDownTxt = (TextView) rootView.findViewById(R.id.spindown_txt);
        TextView tempTxt = (TextView) rootView.findViewById(R.id.temp_txt);
        TextView offsetTxt = (TextView) rootView.findViewById(R.id.offset_txt);
        View spinDownLayout = rootView.findViewById(R.id.spin_down_layout);
        SpinDownCalibrationModel spinDownCalibration = SpinDownCalibrationModel.getLastCalibration(AppApplication.get());
        // With no stored calibration, the whole root view is hidden.
        if (spinDownCalibration != null) {
            // The date is formatted as "MMM dd, yyyy" and placed into the recommend-with-result
            // string.
            lastCalibrationTxt.setText(rootView.getContext().getString(R.string.spindown_calibration_recommend_with_result_before,
                    DateUtil.convertMilisecondsToString(spinDownCalibration.getLastDate(), "MMM dd, yyyy")));
            // A time of zero or less hides only the spin-down sub-layout, and nothing here shows
            // it again on a later call; temperature and offset are still filled.
            if (spinDownCalibration.getSpinDownTime() > 0) {
                // Milliseconds are converted to seconds in float, so 8500 becomes 8.5.
                float spinDownSeconds = (float) spinDownCalibration.getSpinDownTime() * 1f / 1000;
                spinDownTxt.setText(AppApplication.get().getString(R.string.spindown_result, spinDownSeconds));
            } else {
                spinDownLayout.setVisibility(View.GONE);
            }
            float temp = spinDownCalibration.getTemp();
            tempTxt.setText(AppApplication.get().getString(R.string.temp_result, temp));
            int offset = spinDownCalibration.getZeroOffset();
            offsetTxt.setText(String.valueOf(offset));
        } else {
            rootView.setVisibility(View.GONE);
        }
    }
}
