/*
 * Lets the user record one reading for a fitness type. The type arrives as a serialized argument,
 * and the user's unit preference plus a unit category derived from that type select a settings map
 * that configures up to two number pickers. Each picker change recomputes mValue and refreshes the
 * value label, either from the first reading alone or by joining both readings as digits. The date
 * row defaults to now and can be changed through a child date picker, which reports back through
 * onDateSet. Up navigation and back save a nonzero mValue with the chosen date, while the cancel
 * item leaves without saving.
 */
package com.qualario.jetblackpro.activities.fragments.fitness;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.dialogs.DatePickerFragment;
import com.qualario.jetblackpro.models.FitnessHistoryModel;
import com.qualario.jetblackpro.models.FitnessTypeModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.text.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class MainFitnessAddDataFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener
{
    private static final String EXTRA_FITNESS_TYPE = "fitness_type";

    private View mRootView;

    private FitnessTypeModel mType;

    /**
     * Settings from Units.valuesForUnit, read under the keys unit1, min1, max1, incr1, unit2, max2
     * and incr2; all picker setup and calculateValue depend on it being filled in initModels.
     */
    private HashMap<String, Object> mData;

    private TextView mDateTxt;

    private TextView mValueTxt;

    private NumberPicker mNumberPicker1;

    private NumberPicker mNumberPicker2;

    private TextView mUnit1;

    private TextView mUnit2;

    private Date mDate;

    /**
     * Counts the pickers whose max is nonzero, including one later hidden for a zero increment; it
     * picks the branch in calculateValue and the value label's visibility.
     */
    private int mNumberComponent;

    /**
     * Latest computed reading; zero means saveFitness writes nothing.
     */
    private int mValue;

    public static MainFitnessAddDataFragment newInstance(FitnessTypeModel type)
    {
        MainFitnessAddDataFragment fragment = new MainFitnessAddDataFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_FITNESS_TYPE, type);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initModels(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // Arguments take precedence, so the copy written in onSaveInstanceState is read only when
        // the fragment has no arguments.
        if (args != null)
        {
            mType = (FitnessTypeModel) args.getSerializable(EXTRA_FITNESS_TYPE);
        }
        else if (savedInstanceState != null)
        {
            mType = (FitnessTypeModel) savedInstanceState.getSerializable(EXTRA_FITNESS_TYPE);
        }

        if (mType == null)
        {
            ToastUtil.show(R.string.error_try_again);
            finishFragment();
            return;
        }

        // Needs mType to be set first, because getUnitType switches on its type code.
        mData = Units.valuesForUnit(UserDefaults.getInstance().unit(), getUnitType(), null);
    }

    @Override
    protected void initViews(View rootView)
    {
        mDateTxt = (TextView) rootView.findViewById(R.id.date_txt);
        mValueTxt = (TextView) rootView.findViewById(R.id.value_txt);

        mNumberPicker1 = (NumberPicker) rootView.findViewById(R.id.np_1);
        mNumberPicker2 = (NumberPicker) rootView.findViewById(R.id.np_2);

        mUnit1 = (TextView) rootView.findViewById(R.id.unit_1);
        mUnit2 = (TextView) rootView.findViewById(R.id.unit_2);

        rootView.findViewById(R.id.change_date_txt).setOnClickListener(this);

        // The pickers are set up first because they increment mNumberComponent, which the
        // visibility check and calculateValue below read.
        showNumberPicker1();
        showNumberPicker2();

        showDate();


        // With a single picker the total label stays hidden but keeps its space in the layout.
        mValueTxt.setVisibility(mNumberComponent > 1 ? View.VISIBLE : View.INVISIBLE);

        calculateValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Models are built before any view exists, so initViews can rely on mType and mData.
        initModels(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("create view fitness add data");

        mRootView = inflater.inflate(R.layout.fragment_fitness_add_data, container, false);
        // mRootView has to be assigned before initViews, since the picker setup hides layouts
        // through it.
        initViews(mRootView);

        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mnu_cancel, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up navigation saves before leaving and cancel drops the entry; in both cases the
            // item is still passed to the superclass.
            case android.R.id.home:
                saveFitness();
                finishFragment();
                break;
            case R.id.mnu_cancel:
                finishFragment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getActivity().getActionBar().setTitle(getString(R.string.fitness_add_title, mType.getTitle()));
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The back path saves only after the superclass has handled the press.
        saveFitness();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.change_date_txt:
                showDatePicker();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_FITNESS_TYPE, mType);
    }

    ////////////////////////////////

    private void showNumberPicker1()
    {
        String unit1 = (String) mData.get("unit1");
        mUnit1.setVisibility(TextUtils.isEmpty(unit1) ? View.GONE : View.VISIBLE);
        mUnit1.setText(unit1);

        int min = (Integer) mData.get("min1");
        int max = (Integer) mData.get("max1");

        if (max == 0)
        {
            mRootView.findViewById(R.id.layout_1).setVisibility(View.GONE);
            return;
        }

        mNumberComponent++;

        int incr = (Integer) mData.get("incr1");
        if (incr == 0)
        {
            mRootView.findViewById(R.id.layout_1).setVisibility(View.GONE);
            return;
        }

        // Number of labels from min to max in steps of incr; with min 10, max 100 and incr 10 that
        // is 10 labels, "10" to "100".
        int n = (max - min) / incr + 1;

        String[] displayValues = new String[n];
        for (int i = 0; i < n; i++)
        {
            displayValues[i] = String.valueOf(i * incr + min);
        }

        // The picker works on indices, that is value divided by incr, so in that example it runs
        // from 1 to 10, and calculateValue multiplies the index by incr1 to get back 10 to 100.
        mNumberPicker1.setMinValue(min / incr);
        mNumberPicker1.setMaxValue(max / incr);
        mNumberPicker1.setDisplayedValues(displayValues);
        mNumberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                calculateValue();
            }
        });
    }

    private void showNumberPicker2()
    {
        String unit2 = (String) mData.get("unit2");
        mUnit2.setVisibility(TextUtils.isEmpty(unit2) ? View.GONE : View.VISIBLE);
        mUnit2.setText(unit2);

        int max2 = (Integer) mData.get("max2");

        if (max2 == 0)
        {
            mRootView.findViewById(R.id.layout_2).setVisibility(View.GONE);
            return;
        }

        mNumberComponent++;

        int incr2 = (Integer) mData.get("incr2");
        if (incr2 == 0)
        {
            mRootView.findViewById(R.id.layout_2).setVisibility(View.GONE);
            return;
        }

        // Picker 2 has no minimum of its own here, so its range and index both start at 0.
        int n2 = max2 / incr2 + 1;

        String[] displayValues2 = new String[n2];
        for (int i = 0; i < n2; i++)
        {
            displayValues2[i] = String.valueOf(i * incr2);
        }

        mNumberPicker2.setMinValue(0);
        mNumberPicker2.setMaxValue(max2 / incr2);
        mNumberPicker2.setDisplayedValues(displayValues2);
        mNumberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                calculateValue();
            }
        });
    }

    private void showDate()
    {
        if (mDate == null)
        {
            // Falls back to the current moment only when no date is set, so a date chosen through
            // onDateSet survives later calls.
            mDate = Calendar.getInstance().getTime();
        }

        String date = DateUtil.getTimeHHMMa(mDate);

        mDateTxt.setText(date);
    }

    private void showDatePicker()
    {
        // Shown as a child fragment seeded with the current date; the chosen day comes back
        // through onDateSet.
        DatePickerFragment fragment = DatePickerFragment.newInstance(mDate);
        fragment.show(getChildFragmentManager(), "datePicker");
    }

    ////////////////////

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth)
    {
        Calendar c = Calendar.getInstance();
        // Starting from mDate keeps its time of day; only the year, the zero-based month as
        // Calendar expects it, and the day are replaced, so a month of 2 with 9:15 stored gives
        // the third month at 9:15.
        c.setTime(mDate);
        c.set(year, monthOfYear, dayOfMonth);

        mDate = c.getTime();
        showDate();
    }

    ////////////////////

    private void calculateValue()
    {
        int incr1 = (Integer) mData.get("incr1");
        String unit1 = (String) mData.get("unit1");

        int incr2 = (Integer) mData.get("incr2");
        String unit2 = (String) mData.get("unit2");

        // Picker values are indices, so multiplying by the increment restores the reading; with
        // incr2 of 5 and index 6, value2 is 30.
        int value1 = mNumberPicker1.getValue() * incr1;
        int value2 = mNumberPicker2.getValue() * incr2;

        // A single counted picker shows value1 with unit1. Otherwise the test below reduces to
        // unit1 being empty, since a set unit1 would need unit2 to be both empty and non-empty;
        // with two pickers and a first unit label, mValue and the label stay unchanged.
        if (mNumberComponent == 1)
        {
            mValue = value1;
            mValueTxt.setText(String.valueOf(mValue) + unit1);
        }
        else if ((TextUtils.isEmpty(unit1) || TextUtils.isEmpty(unit2))
                && (TextUtils.isEmpty(unit1) || !TextUtils.isEmpty(unit2)))
        {
            // Both components are concatenated into a single number
            String sValue;
            if (value1 != 0)
            {
                // The width is the digit count of max2, so with max2 of 90 a value2 of 5 becomes
                // "05".
                sValue = String.valueOf(value1) + String.format("%0" + String.valueOf(mData.get("max2")).length() + "d", value2);
            }
            else
            {
                // A zero first reading gets no padding, so a value2 of 30 gives "30" rather than
                // "030".
                sValue = String.valueOf(value2);
            }
            // With value1 = 5 and value2 = 30 the text is "530". The second component is padded to
            // the digits of its largest value, so with a max2 of 90 a value2 of 0 gives "500".
            mValue = Integer.valueOf(sValue);

            mValueTxt.setText(sValue + unit2);
        }

    }

    private void saveFitness()
    {
        // A zero reading is not stored, and neither is the default zero left when no branch in
        // calculateValue has set mValue.
        if (mValue == 0)
        {
            return;
        }

        // Stored with the type's numeric code and the chosen date, with null passed as the second
        // argument.
        FitnessHistoryModel.newHistoryWith(mValue, null, mType.getType(), mDate);
    }

    // Maps the fitness type to the unit category used by Units.valuesForUnit
    private int getUnitType()
    {
        // Type codes outside 0 to 5 keep category 0.
        int unitType = 0;
        switch (mType.getType()) {
            case 0:
                unitType = 5;
                break;
            case 1:
                unitType = 1;
                break;
            case 2:
                unitType = 6;
                break;
            case 3:
            case 4:
            case 5:
                unitType = 7;
                break;
        }
        return unitType;
    }
}
