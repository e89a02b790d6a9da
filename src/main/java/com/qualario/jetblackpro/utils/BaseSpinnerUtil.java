/*
 * Builds label and value lists for sex, weight and height pickers and binds them to Android
 * Spinners. Each label list runs parallel to a value list, so a spinner position is an index into
 * both. The create*Adapter methods show the labels, set* turns a stored value into a position, and
 * get*Value turns the selected position back into a value. The lists are built once in the
 * constructor, so one instance can serve several spinners formatted for the same unit system.
 */
package com.qualario.jetblackpro.utils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;

import java.util.ArrayList;
import java.util.List;

public class BaseSpinnerUtil {
    /**
     * Parallel lists: sex.get(i) is the label shown for code sexValue.get(i), and the codes are 0,
     * 1 and 2 in that order.
     */
    private List<String> sex = new ArrayList<String>();
    private List<Integer> sexValue = new ArrayList<Integer>();

    private List<String> weight;
    private List<Integer> weightValue;

    private List<String> height;
    private List<Integer> heightValue;

    public BaseSpinnerUtil(int system) {
        sex.add(AppApplication.get().getString(R.string.male));
        sexValue.add(0);
        sex.add(AppApplication.get().getString(R.string.female));
        sexValue.add(1);
        sex.add(AppApplication.get().getString(R.string.other));
        sexValue.add(2);

        weight = new ArrayList<String>();
        weightValue = new ArrayList<Integer>();
        // Covers values 0 to 399 only, and the value equals the position: position 72 is value 72,
        // shown as Units.format(72, system, 1).
        for (int i = 0; i < 400; i++) {
            weight.add(Units.format(i, system, 1));
            weightValue.add(i);
        }

        height = new ArrayList<String>();
        heightValue = new ArrayList<Integer>();
        // Same 0 to 399 range, but formatted with third argument 2 instead of 1.
        for (int i = 0; i < 400; i++) {
            height.add(Units.format(i, system, 2));
            heightValue.add(i);
        }
    }

    public void createSexAdapter(Spinner spinner) {
        // Passes a null listener, so picking an item reports nothing; only the private overloads
        // take a listener.
        createSexAdapter(spinner, R.layout.item_spinner, R.layout.item_spinner_dropdown, null);
    }

    public void createSexAdapter(Spinner spinner, int itemResourceId, int dropDownResourceId) {
        createSexAdapter(spinner, itemResourceId, dropDownResourceId, null);
    }

    public void setSex(Spinner spinner, int sex) {
        int position = sexValue.indexOf(sex);
        // A code that is not in the list, such as 5, selects the first entry instead of failing.
        if (position == -1) position = 0;
        spinner.setSelection(position);
    }

    public int getSexValue(Spinner spinner) {
        int position = spinner.getSelectedItemPosition();
        // A position past the end maps back to the first value rather than failing on the list
        // lookup.
        return (position < sexValue.size()) ? sexValue.get(position) : sexValue.get(0);
    }

    public void createWeightAdapter(Spinner spinner) {
        createWeightAdapter(spinner, R.layout.item_spinner, R.layout.item_spinner_dropdown, null);
    }

    public void createWeightAdapter(Spinner spinner, int itemResourceId, int dropDownResourceId) {
        createWeightAdapter(spinner, itemResourceId, dropDownResourceId, null);
    }

    public int getWeightValue(Spinner spinner) {
        int position = spinner.getSelectedItemPosition();
        return (position < weightValue.size()) ? weightValue.get(position) : weightValue.get(0);
    }

    public void setWeight(Spinner spinner, int weight) {
        // indexOf compares boxed Integers with equals, so any int from 0 to 399 is found; 400 or a
        // negative weight selects position 0.
        int position = weightValue.indexOf(weight);
        if (position == -1) position = 0;
        spinner.setSelection(position);
    }

    public void createHeightAdapter(Spinner spinner) {
        createHeightAdapter(spinner, R.layout.item_spinner, R.layout.item_spinner_dropdown, null);
    }

    public void createHeightAdapter(Spinner spinner, int itemResourceId, int dropDownResourceId) {
        createHeightAdapter(spinner, itemResourceId, dropDownResourceId, null);
    }

    public void setHeight(Spinner spinner, int height) {
        int position = heightValue.indexOf(height);
        if (position == -1) position = 0;
        spinner.setSelection(position);
    }

    public int getHeightValue(Spinner spinner) {
        int position = spinner.getSelectedItemPosition();
        return (position < heightValue.size()) ? heightValue.get(position) : heightValue.get(0);
    }

    private void createSexAdapter(Spinner spinner, int itemResourceId, int dropDownResourceId, final OnItemSelectedListener listener) {
        createSpinnerAdapter(spinner, sex, itemResourceId, dropDownResourceId, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The position indexes the value list directly, so the listener gets the
                    // Integer code, not the label text.
                    listener.onSelected(sexValue.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void createWeightAdapter(Spinner spinner, int itemResourceId, int dropDownResourceId, final OnItemSelectedListener listener) {
        createSpinnerAdapter(spinner, weight, itemResourceId, dropDownResourceId, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onSelected(weightValue.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void createHeightAdapter(Spinner spinner, int itemResourceId, int dropDownResourceId, final OnItemSelectedListener listener) {
        createSpinnerAdapter(spinner, height, itemResourceId, dropDownResourceId, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onSelected(heightValue.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Receives the entry from the matching value list, a boxed Integer typed as Object.
     */
    public interface OnItemSelectedListener {
        void onSelected(Object object);
    }

    /**
     * Shared by the three adapter builders; the adapter is made on the application context, and it
     * replaces any adapter and listener already set on the spinner.
     */
    void createSpinnerAdapter(Spinner spinner, List<String> values, int itemResourceId, int dropDownResourceId, AdapterView.OnItemSelectedListener onItemSelectedListener) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AppApplication.get(), itemResourceId, values);
        // dropDownViewの設定
        adapter.setDropDownViewResource(dropDownResourceId);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(onItemSelectedListener);
    }

}
