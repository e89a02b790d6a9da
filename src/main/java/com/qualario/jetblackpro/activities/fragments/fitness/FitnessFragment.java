/*
 * Builds the whole Fitness screen by hand inside one LinearLayout and rebuilds it from the
 * database on view creation, after a reading is deleted and when edit mode is toggled. Each
 * fitness type adds a tile, a DashboardCompoundView graph and one row per reading. The rows are
 * made by FitnessDataAdapter but are added directly to the layout rather than to a list view. A
 * tile's plus opens MainFitnessAddDataFragment in place of this fragment.
 */
package com.qualario.jetblackpro.activities.fragments.fitness;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.FitnessDataAdapter;
import com.qualario.jetblackpro.customviews.FitnessTypeView;
import com.qualario.jetblackpro.graph.DashboardCompoundView;
import com.qualario.jetblackpro.graph.Graphable;
import com.qualario.jetblackpro.models.FitnessHistoryModel;
import com.qualario.jetblackpro.models.FitnessTypeModel;
import com.qualario.jetblackpro.models.RecoveryTestHistoryModel;

import java.util.Date;
import java.util.List;

/**
 * The Fitness tab: for each fitness type a tile with today's value (a tap adds a reading), the
 * graph of its readings and the readings, newest first; last the graph of the recovery tests.
 * Edit mode shows a delete button on each reading.
 */
public class FitnessFragment extends BaseFragment implements FitnessTypeView.OnPlusListener, FitnessDataAdapter.OnDelFitnessHistory {

    private LinearLayout mFitnessLayout;
    /**
     * Starts false and lives only as long as this instance. It is read by the adapters on each
     * rebuild and by the menu title.
     */
    private boolean isEditable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fitness, container, false);
        mFitnessLayout = (LinearLayout) view.findViewById(R.id.fitness_layout);
        loadFitnessViews();
        return view;
    }

    private void loadFitnessViews() {
        // Every rebuild starts from an empty layout, so repeated calls never stack duplicate
        // views.
        mFitnessLayout.removeAllViews();
        // The day is fixed at build time, so a screen left open past midnight keeps the old day's
        // values until the next rebuild.
        Date today = new Date();
        for (FitnessTypeModel type : FitnessTypeModel.findAll()) {
            FitnessTypeView typeView = new FitnessTypeView(getActivity());
            typeView.setType(type);
            // Calories add up over the day; the other types show the day's latest reading.
            typeView.setValue(type.getType() == FitnessTypeModel.IRCFitnessTypeCalories
                    ? FitnessHistoryModel.sumForType(type, today) : FitnessHistoryModel.newestValueForType(type, today));
            typeView.setOnPlusListener(this);
            mFitnessLayout.addView(typeView);
            addDashboard(type.getTitle(), FitnessHistoryModel.findFitnessForType(type, true));

            FitnessDataAdapter adapter = new FitnessDataAdapter(getActivity(), FitnessHistoryModel.findFitnessForType(type, false));
            // The edit flag is fixed into the rows when they are built, so toggling it needs a
            // full rebuild.
            adapter.setEditable(isEditable);
            adapter.setOnDelListener(this);
            for (int i = 0; i < adapter.getCount(); i++) {
                // Passing no convertView asks for a fresh row each time; all rows stay in the
                // layout, with no recycling.
                mFitnessLayout.addView(adapter.getView(i, null, mFitnessLayout));
            }
        }
        addDashboard(getString(R.string.recovery_test), RecoveryTestHistoryModel.findAll());
    }

    private void addDashboard(String title, List<? extends Graphable> data) {
        DashboardCompoundView dashboard = new DashboardCompoundView(getActivity());
        dashboard.setTitle(title);
        dashboard.setData(data);
        mFitnessLayout.addView(dashboard);
    }

    @Override
    public void onPlus(FitnessTypeModel fitnessType) {
        selfReplaceFragment(MainFitnessAddDataFragment.newInstance(fitnessType), true);
    }

    @Override
    public void onDelete(FitnessHistoryModel historyModel, int index) {
        // Rebuilding everything also updates that type's tile value and graph, not only its list
        // of readings.
        FitnessHistoryModel.deleteHistory(historyModel);
        loadFitnessViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mnu_edit, menu);
        menu.findItem(R.id.mnu_edit).setTitle(isEditable ? R.string.done : R.string.history_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnu_edit) {
            isEditable = !isEditable;
            // Invalidating the menu makes onCreateOptionsMenu run again, which swaps the item's
            // title between the done and edit strings.
            getActivity().invalidateOptionsMenu();
            loadFitnessViews();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fitness);
    }
}
