/*
 * Shows every RiderCoefficientModel from RiderCoefficientModel.list in a single list, and a tap
 * selects that entry. After each selection the list is reloaded from the model rather than changed
 * in place, so the rows always show the selection the model has stored. It reuses the wheel size
 * layout, which must therefore contain a list_view.
 */
package com.qualario.jetblackpro.activities.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.RiderCalibrationAdapter;
import com.qualario.jetblackpro.models.RiderCoefficientModel;

/**
 * Lists the rider coefficients (the app difficulty) and lets the user pick one; the model stores
 * the selection.
 */
public class RiderCalibrationFragment extends BaseFragment {

    ListView mListView;
    RiderCalibrationAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wheel_size, container, false);
        initViews(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow closes the screen. Each selection is stored as soon as it is tapped, so
        // nothing needs saving on the way out.
        if (menuItem.getItemId() == android.R.id.home) {
            finishFragment();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void initViews(View view) {
        mListView = (ListView) view.findViewById(R.id.list_view);
        // The adapter is built with the application context, and the model's list and select calls
        // use it too.
        mAdapter = new RiderCalibrationAdapter(AppApplication.get());
        mListView.setAdapter(mAdapter);
        reloadAdapter();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem is called before the reload, while positions still match the rows the
                // user saw.
                mAdapter.getItem(position).select(AppApplication.get());
                reloadAdapter();
            }
        });
    }

    @Override
    protected String getTitle() {
        return getString(R.string.rider_calibration);
    }

    private void reloadAdapter() {
        mAdapter.clear();
        mAdapter.addAll(RiderCoefficientModel.list(AppApplication.get()));
        mAdapter.notifyDataSetChanged();
    }
}
