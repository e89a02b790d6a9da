/*
 * Shows per-zone summaries of one history record for one category, which the code treats as 0 for
 * power and 1 for heart rate. onCreate runs initModels, which reads the history id and category
 * from the arguments or saved state, loads the record and queries its zones. If the record is
 * missing, it shows an error toast and finishes. onCreateView runs initViews, which clears the
 * zones when none has a positive average for the category, so the empty layout appears, and adds
 * an info footer.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.ZoneHistoryAdapter;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.ZoneModel;
import com.qualario.jetblackpro.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ZoneHistoryFragment extends BaseFragment
{
    /**
     * Both ids stay 0 if neither arguments nor saved state supply them.
     */
    private int mIdHistory;
    private List<ZoneModel> mZones;
    private int mCategory;

    /**
     * The keys id_history and category are also used by onSaveInstanceState, so either source can
     * be read the same way.
     */
    public static ZoneHistoryFragment newInstance(int historyId, int category)
    {
        ZoneHistoryFragment fragment = new ZoneHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("id_history", historyId);
        args.putInt("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Models load in onCreate, before onCreateView, so mZones is already set when initViews
        // loops over it.
        initModels(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_zone_history, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Enabling the up arrow makes the home item reach onOptionsItemSelected, which finishes
        // the fragment.
        getActivity().getActionBar().setTitle(R.string.zones);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            finishFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initModels(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // Arguments win over saved state; saved state is read only when no arguments are present.
        if (args != null)
        {
            mIdHistory = args.getInt("id_history");
            mCategory = args.getInt("category");
        }
        else
        {
            if (savedInstanceState != null)
            {
                mIdHistory = savedInstanceState.getInt("id_history");
                mCategory = savedInstanceState.getInt("category");
            }
        }

        // A null record means the id matched nothing, which triggers the error path below.
        HistoryModel historyModel = HistoryModel.get(mIdHistory);
        if (historyModel != null)
        {
            mZones = ZoneModel.queryZones(historyModel, mCategory);
        }
        else
        {
            ToastUtil.show(R.string.error_load_hisoty);
            // mZones is set to an empty list on this path, so initViews can still loop over it
            // when the view is created.
            mZones = new ArrayList<ZoneModel>();
            finishFragment();
        }
    }

    @Override
    protected void initViews(View rootView)
    {
        ListView listView = (ListView) rootView.findViewById(R.id.zone_list);

        // Category 1 is heart rate, 0 is power
        boolean hasZone = false;
        // For example, with category 0 and every zone's power average at 0, hasZone stays false
        // and the list is emptied. With a category other than 0 or 1 it is always false.
        for (ZoneModel summary : mZones)
        {
            if ((mCategory == 1 && summary.getHeartRateAve() > 0) || (mCategory == 0 && summary.getPowerAve() > 0))
            {
                hasZone = true;
            }
        }

        if (!hasZone)
        {
            mZones = new ArrayList<ZoneModel>();
        }

        LayoutInflater inflater = LayoutInflater.from(AppApplication.get());
        // The footer is inflated with no parent and added before setAdapter, since older ListView
        // versions reject footers added after an adapter is set.
        TextView footerView = (TextView) inflater.inflate(R.layout.view_zone_info, null, false);
        listView.addFooterView(footerView);
        listView.setAdapter(new ZoneHistoryAdapter(AppApplication.get(), mZones));
        // The empty layout appears when no zone qualified, but the footer is still part of the
        // list.
        listView.setEmptyView(rootView.findViewById(R.id.empty_layout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that initModels can rebuild the zones on the path where the arguments are
        // absent.
        outState.putInt("id_history", mIdHistory);
        outState.putInt("category", mCategory);
    }
}
