/*
 * Calibration hub with rows leading to trainer calibration and rider calibration, plus a block
 * showing the last stored spin-down result. Views are cached in initViews. The result is reloaded
 * in onStart, so coming back from either calibration screen refreshes it. The action bar shows the
 * calibration title with an up arrow that closes the fragment.
 */
package com.qualario.jetblackpro.activities.fragments.settings.calibration;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.activities.fragments.settings.RiderCalibrationFragment;
import com.qualario.jetblackpro.models.SpinDownCalibrationModel;
import com.qualario.jetblackpro.utils.text.DateUtil;

public class CalibrationFragment extends BaseFragment {

    private TextView mDateTxt;
    private TextView mSpinDownTxt;
    private TextView mTempTxt;
    private TextView mOffsetTxt;
    private View mSpinDownLayout;

    /**
     * initModels is empty, so creation does only the base setup.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initModels(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calibration, container, false);
        initViews(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finishFragment();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void initModels(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews(View view) {
        // Both rows send their clicks to onClick below.
        view.findViewById(R.id.trainer_calibration_layout).setOnClickListener(this);
        view.findViewById(R.id.rider_calibration_layout).setOnClickListener(this);
        // These cached views are read by loadLastSpinDownResult, which runs from onStart after
        // onCreateView, so they are already set.
        mSpinDownLayout = view.findViewById(R.id.spin_down_layout);
        mDateTxt = (TextView) view.findViewById(R.id.date_txt);
        mSpinDownTxt = (TextView) view.findViewById(R.id.spindown_txt);
        mTempTxt = (TextView) view.findViewById(R.id.temp_txt);
        mOffsetTxt = (TextView) view.findViewById(R.id.offset_txt);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle(R.string.calibration);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadLastSpinDownResult();
    }

    @Override
    public void onClick(View v) {
        // Base click handling runs before the navigation below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.trainer_calibration_layout:
                selfReplaceFragment(new TrainerCalibrationFragment(), true);
                break;
            case R.id.rider_calibration_layout:
                selfReplaceFragment(new RiderCalibrationFragment(), true);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the last stored SpinDownCalibrationModel. With none stored, mSpinDownLayout is hidden;
     * otherwise it is made visible and its texts are filled.
     */
    private void loadLastSpinDownResult() {
        SpinDownCalibrationModel spinDownCalibration = SpinDownCalibrationModel.getLastCalibration(AppApplication.get());
        if (spinDownCalibration != null) {
            mSpinDownLayout.setVisibility(View.VISIBLE);
            String lastAskCalibrationInString = DateUtil.convertMilisecondsToString(spinDownCalibration.getLastDate(), "MM/dd/yyyy");
            // When the formatted date comes back empty, "N/A" is shown.
            mDateTxt.setText(TextUtils.isEmpty(lastAskCalibrationInString) ? "N/A" : lastAskCalibrationInString);
            // A time of zero or less hides mSpinDownLayout again, yet the date, temperature and
            // offset texts below are still set.
            if (spinDownCalibration.getSpinDownTime() > 0) {
                // The stored time is milliseconds divided by 1000 in float, so 12345 becomes
                // 12.345, which fills the spindown_result format string.
                float spinDownSeconds = (float) spinDownCalibration.getSpinDownTime() * 1f / 1000;
                mSpinDownTxt.setText(AppApplication.get().getString(R.string.spindown_result, spinDownSeconds));
            } else {
                mSpinDownLayout.setVisibility(View.GONE);
            }
            float temp = spinDownCalibration.getTemp();
            // Temperature is passed as a float into the temp_result format string.
            mTempTxt.setText(AppApplication.get().getString(R.string.temp_result, temp));
            int offset = spinDownCalibration.getZeroOffset();
            // The zero offset is shown as a plain integer.
            mOffsetTxt.setText(String.valueOf(offset));
        } else {
            mSpinDownLayout.setVisibility(View.GONE);
        }
    }
}
