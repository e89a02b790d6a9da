package com.qualario.jetblackpro.utils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner utility.
 */
public class SpinnerUtil extends BaseSpinnerUtil {
    /**
     * Display labels, in the current locale's strings.
     */
    private List<String> gender   = new ArrayList<>();
    /**
     * API values that run parallel to the labels. The same index in both lists means the same
     * gender, so both lists must be added to in the same order.
     */
    private List<String> genderValue   = new ArrayList<>();

    public SpinnerUtil(int resId) {
        super(resId);
        // The labels come from the application context at construction time. A locale change after
        // this point does not update an existing instance.
        gender.add(AppApplication.get().getString(R.string.male));
        genderValue.add("male");
        gender.add(AppApplication.get().getString(R.string.female));
        genderValue.add("female");
        gender.add(AppApplication.get().getString(R.string.other));
        genderValue.add("other");
    }

    /**
    * Creates the gender spinner adapter.
    *
    * @param spinner sets the spinner
    */
    public void createGenderAdapter(Spinner spinner) {
        createGenderAdapter(spinner, R.layout.item_spinner, R.layout.item_spinner_dropdown, null);
    }

    /**
    * Creates the gender spinner adapter.
    *
    * @param spinner sets the spinner
    * @param resource sets the selected resource
    * @param dropDownViewResource sets the drop down resource
    */
    public void createGenderAdapter(final Spinner spinner, final int resource, final int dropDownViewResource) {
        createGenderAdapter(spinner, resource, dropDownViewResource, null);
    }

    public void setGender(Spinner spinner, String gender) {
        // An unknown or null value gives -1 from indexOf and falls back to the first entry,
        // "male".
        int  index = genderValue.indexOf(gender);
        spinner.setSelection((index==-1)? 0: index);
    }

    public String getGenderValue(Spinner spinner) {
        int index = spinner.getSelectedItemPosition();
        // A position past the end of the list falls back to the first value instead of throwing.
        return (index < genderValue.size()) ? genderValue.get(index) : genderValue.get(0);
    }

    /**
    * Creates gender spinner adapter.
    *
    * @param spinner sets the spinner
    * @param resource sets the selected resource
    * @param dropDownViewResource sets the drop down resource
    * @param listener sets the listener
    */
    private void createGenderAdapter(final Spinner spinner, final int resource, final int dropDownViewResource,
                                     final OnItemSelectedListener listener) {
        // The spinner shows the labels, but the listener gets the matching API value from
        // genderValue at the same position.
        createSpinnerAdapter(spinner, gender, resource, dropDownViewResource, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both public overloads pass null here, so selections are ignored unless a
                // listener is supplied.
                if (listener != null) {
                    listener.onSelected(genderValue.get(position));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
}
