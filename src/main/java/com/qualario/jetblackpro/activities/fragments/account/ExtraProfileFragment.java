/*
 * Shows and collects optional profile details (gender, date of birth, rider level, weight, height
 * and country), prefilling them from the current customer when opened for editing. onCreate runs
 * initModels first, which sets the edit flag, loads the current user, seeds a default date and
 * builds the SpinnerUtil. onCreateView's initViews then relies on all of these. Rider levels and
 * the prefilled country name arrive later through asynchronous callbacks. The host reads the
 * result by calling updateExtraProfile, which copies only the values that are actually set onto a
 * Customer.
 */
package com.qualario.jetblackpro.activities.fragments.account;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.CountryAutoCompleteAdapter;
import com.qualario.jetblackpro.customviews.DelayAutoCompleteTextView;
import com.qualario.jetblackpro.dialogs.DatePickerFragment;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.models.loopback.Country;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.models.loopback.RiderLevel;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.utils.SpinnerUtil;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ExtraProfileFragment  extends BaseFragment {
    /**
     * Key used both in the fragment arguments and in the saved instance state for the edit flag.
     */
    private static final String      ARG_EDIT_STATE         = "edit_state";
    private              Spinner     mGenderSpinner;
    private              TextView    mDobText;
    private              Spinner     mRiderLevelSpinner;
    private              Spinner     mWeightSpinner;
    private              Spinner     mHeightSpinner;
    /**
     * Holds a 1980 default even before the user chooses a date, so the date picker has a starting
     * value.
     */
    private              Date        mDobDate;
    /**
     * Separates a real date from the default: getDobTime reports -1 and the text stays untouched
     * until a date is loaded or picked.
     */
    private              boolean     mDobSet                = false;
    private              boolean     isEdit                 = false;
    private              Customer    mCurrentUser;
    private              SpinnerUtil mSpinnerUtil;
    private              DelayAutoCompleteTextView mCountryText;
    private              Country                   mSelectedCountry;

    public ExtraProfileFragment() {

    }

    /**
     * The flag goes into the arguments, where initModels reads it back after the fragment is
     * recreated.
     */
    public static ExtraProfileFragment newInstance(boolean isEdit) {
        ExtraProfileFragment fragment = new ExtraProfileFragment();
        Bundle               args     = new Bundle();
        args.putBoolean(ARG_EDIT_STATE, isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initModels(savedInstanceState);
    }

    @Override
    protected void initModels(Bundle savedInstanceState) {
        // Arguments win over saved state, so the saved-state branch is only reached when the
        // fragment was built without arguments.
        if (getArguments() != null) {
            isEdit = getArguments().getBoolean(ARG_EDIT_STATE, false);
        } else if (savedInstanceState != null) {
            isEdit = savedInstanceState.getBoolean(ARG_EDIT_STATE, false);
        }
        // mCurrentUser is only loaded in edit mode, and the init methods only dereference it
        // behind the same isEdit check.
        if (isEdit) {
            loadCurrentUser();
        }
        initDob();
        initSpinnerUtil();

    }

    private void loadCurrentUser() {
        mCurrentUser = Customer.getCurrentUser();
    }

    private void initDob() {
        if (mDobDate == null) {
            // The current date and time is kept and only the year is replaced, so the default is
            // today's month, day and time of day in 1980.
            Calendar _tmp = Calendar.getInstance();
            _tmp.set(Calendar.YEAR, 1980);
            mDobDate = _tmp.getTime();
        }
    }

    private void initSpinnerUtil() {
        // Weight and height options and their returned values depend on the unit preference read
        // here.
        mSpinnerUtil = new SpinnerUtil(UserDefaults.getInstance().unit());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_extra_profile, container, false);
        initViews(view);

        return view;
    }

    @Override
    protected void initViews(View view) {
        initGenderView(view);
        initDobView(view);
        // This call is a no-op until a date is loaded or picked, because updateDobView returns
        // early while mDobSet is false.
        updateDobView();
        initRiderLevelView(view);
        // Starts an asynchronous request, so the rider level spinner stays empty until the
        // response arrives.
        loadRiderLevels();
        initWeightView(view);
        initHeightView(view);
        initCountryView(view);
    }

    private void initGenderView(View view) {
        mGenderSpinner = (Spinner) view.findViewById(R.id.gender_spinner);
        mSpinnerUtil.createGenderAdapter(mGenderSpinner, R.layout.signup_spinner_item, android.R.layout.simple_spinner_dropdown_item);
        if (isEdit) {
            mSpinnerUtil.setGender(mGenderSpinner, this.mCurrentUser.getGender());
        }
    }

    private void initDobView(View view) {
        mDobText = (TextView) view.findViewById(R.id.dob_text);
        mDobText.setOnClickListener(this);
        if (isEdit) {
            // getDob is taken as epoch milliseconds; a stored 0 is later shown as N/A instead of a
            // date.
            mDobDate = new Date(mCurrentUser.getDob() );
            mDobSet = true;
            updateDobView();
        }
    }

    private void updateDobView() {
        // The DOB text is not set here until a date has been loaded or picked.
        if(!mDobSet)return;
        // A time of exactly 0 counts as no date recorded.
        if (mDobDate.getTime() == 0){
            mDobText.setText(getString(R.string.n_a));
            return;
        }
        if (mDobDate != null) {
            // For example, 7 March 1985 is shown as 03/07/1985.
            mDobText.setText(StringUtil.convertDateToString(mDobDate, "MM/dd/yyyy"));
        } else {
            mDobText.setText(R.string.n_a);
        }
    }

    private void initRiderLevelView(View view) {
        mRiderLevelSpinner = (Spinner) view.findViewById(R.id.rider_level_spinner);
    }

    private void loadRiderLevels() {
        RiderLevel.findAll(new ErrorHandledCallback<List<RiderLevel>>() {
            @Override
            public void onSuccess(Call<List<RiderLevel>> call, Response<List<RiderLevel>> response) {
                updateRiderLevelView(response.body());
            }

            @Override
            public boolean onRemoteError(Call<List<RiderLevel>> call, Response<List<RiderLevel>> response) {
                // Writes the server's response message into the spinner's currently shown item.
                setErrorForSpinner(mRiderLevelSpinner, response.message());

                return true;
            }

            @Override
            public boolean onLocalError(Call<List<RiderLevel>> call, Throwable e) {
                setErrorForSpinner(mRiderLevelSpinner, e.getMessage());
                return true;
            }
        });
    }

    private void updateRiderLevelView(List<RiderLevel> list) {
        // ArrayAdapter displays each RiderLevel through its toString in the item layout.
        ArrayAdapter<RiderLevel> adapter = new ArrayAdapter<RiderLevel>(AppApplication.get(),
                R.layout.signup_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRiderLevelSpinner.setAdapter(adapter);
        if (isEdit) {
            // The index also counts null entries, so it stays equal to the adapter position. The
            // first id match is selected, and with no match the spinner stays on position 0.
            int index = 0;
            for (RiderLevel item : list) {
                if (item != null && item.getId().equals(mCurrentUser.getRiderLevelId())) {
                    mRiderLevelSpinner.setSelection(index);
                    break;
                }
                index++;
            }
        }
    }

    private void setErrorForSpinner(Spinner spinner, String errorText) {
        // getSelectedView returns null while the spinner has no items, and in that case nothing is
        // shown.
        TextView textView = (TextView) spinner.getSelectedView();
        if (textView != null) {
            textView.setError("");
            textView.setTextColor(Color.RED);//just to highlight that this is an error
            textView.setText(errorText);
        }
    }

    private void initWeightView(View view) {
        mWeightSpinner = (Spinner) view.findViewById(R.id.weight_spinner);
        mSpinnerUtil.createWeightAdapter(mWeightSpinner, R.layout.signup_spinner_item, android.R.layout.simple_spinner_dropdown_item);
        if (isEdit) {
            mSpinnerUtil.setWeight(mWeightSpinner, this.mCurrentUser.getWeight());
        }
    }

    private void initHeightView(View view) {
        mHeightSpinner = (Spinner) view.findViewById(R.id.height_spinner);
        mSpinnerUtil.createHeightAdapter(mHeightSpinner, R.layout.signup_spinner_item, android.R.layout.simple_spinner_dropdown_item);
        if (isEdit) {
            mSpinnerUtil.setHeight(mHeightSpinner, this.mCurrentUser.getHeight());
        }
    }

    private void initCountryView(View view) {
        mCountryText = (DelayAutoCompleteTextView) view.findViewById(R.id.country_autocomplete_txt);
        mCountryText.setAdapter(new CountryAutoCompleteAdapter(AppApplication.get()));
        mCountryText.setLoadingIndicator(
                (ProgressBar) view.findViewById(R.id.pb_loading_indicator));

        // mSelectedCountry is only set by choosing a dropdown entry. Typed text or the name filled
        // in by loadCountry leave it null, so getCountryId returns null and the country is left
        // unchanged on save.
        mCountryText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedCountry = (Country) parent.getItemAtPosition(position);
            }
        });

        if (isEdit && !TextUtils.isEmpty(mCurrentUser.getCountryId())) {
            loadCountry(mCurrentUser.getCountryId());
        }
    }

    private void loadCountry(String id) {
        // On success only the visible text is set to the country name.
        Country.findById(id,new ErrorHandledCallback<Country>() {
            @Override
            public void onSuccess(Call<Country> call, Response<Country> response) {
                Country country = response.body();
                if(country != null) {
                    mCountryText.setText(country.getName());
                }
            }
        } );
    }

    public void showDatePickerDialog() {
        // The picker opens on mDobDate, which is the 1980 default when nothing was loaded or
        // picked.
        DatePickerFragment newFragment = DatePickerFragment.newInstance(mDobDate);
        FragmentActivity activity      = getActivity();
        // Without a host activity there is no fragment manager to show the dialog, so nothing
        // happens.
        if (activity != null) {

            newFragment.show(activity.getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * monthOfYear is zero-based, as Calendar.set expects, and the time of day stays at now. For
     * example, (1990, 0, 15) gives 15 January 1990.
     */
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        Calendar dateNow = Calendar.getInstance();
        dateNow.set(year, monthOfYear, dayOfMonth);
        mDobDate = dateNow.getTime();
        mDobSet = true;
        updateDobView();
    }

    /**
     * Returns null before the view is created.
     */
    public String getGender() {
        if (mGenderSpinner != null) {
            return mSpinnerUtil.getGenderValue(mGenderSpinner);
        }
        return null;
    }

    /**
     * -1 before the view exists, and updateExtraProfile ignores any value that is not positive.
     */
    public int getWeight() {
        if (mWeightSpinner != null) {
            return mSpinnerUtil.getWeightValue(mWeightSpinner);
        }
        return -1;
    }

    public int getHeight() {
        if (mHeightSpinner != null) {
            return mSpinnerUtil.getHeightValue(mHeightSpinner);
        }
        return -1;
    }

    public String getRiderLevelId() {
        if (mRiderLevelSpinner != null) {
            // The selected item is the RiderLevel object held by the adapter built in
            // updateRiderLevelView.
            RiderLevel item = (RiderLevel) mRiderLevelSpinner.getSelectedItem();
            if (item != null && item.getId() != null) {
                return item.getId();
            }
        }
        return null;
    }

    public String getCountryId() {
        if (mSelectedCountry != null) {
            // The country's alpha3 code is used as its id.
            return mSelectedCountry.getAlpha3();
        }
        return null;
    }

    public long getDobTime() {
        if (mDobDate != null && mDobSet) {
            return mDobDate.getTime();
        }
        // -1 means unset, so updateExtraProfile skips it.
        return -1;
    }

    /**
     * Each value is copied only if it passes its check (non-empty text, positive number, DOB not
     * -1). Otherwise the field keeps whatever saveUserProfile already holds.
     */
    public void updateExtraProfile(Customer saveUserProfile) {
        String gender = getGender();
        if (!TextUtils.isEmpty(gender)) {
            saveUserProfile.setGender(gender);
        }
        int weight = getWeight();
        if (weight > 0) {
            saveUserProfile.setWeight(weight);
        }
        int height = getHeight();
        if (height > 0) {
            saveUserProfile.setHeight(height);
        }

        long dobTime = getDobTime();
        if (dobTime != -1) {
            saveUserProfile.setDob(dobTime);
        }
        String riderLevelId = getRiderLevelId();
        if (!TextUtils.isEmpty(riderLevelId)) {
            saveUserProfile.setRiderLevelId(riderLevelId);
        }
        String countryId = getCountryId();
        if (!TextUtils.isEmpty(countryId)) {
            saveUserProfile.setCountryId(countryId);
        }
    }

    @Override
    public void onClick(View v) {
        // In this fragment only the DOB text registers this listener.
        if (v.getId() == R.id.dob_text) {
            showDatePickerDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that initModels can restore the edit mode when there are no arguments.
        outState.putBoolean(ARG_EDIT_STATE, isEdit);
    }
}
