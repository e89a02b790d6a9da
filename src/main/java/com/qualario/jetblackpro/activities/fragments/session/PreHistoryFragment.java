/*
 * Reads the ride named by the id argument and lists PREModel.queryPREs for it through a
 * PreHistoryAdapter, reusing the history list layout; the home button closes the screen.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.PreHistoryAdapter;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.PREModel;

/**
 * The time one ride spent at each PRE.
 */
public class PreHistoryFragment extends BaseFragment {

    private static final String ARG_ID_HISTORY = "id_history";

    public static PreHistoryFragment newInstance(int idHistory) {
        PreHistoryFragment fragment = new PreHistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID_HISTORY, idHistory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_list, container, false);
        // The ride is read again each time the view is made, so the list shows what is stored at
        // that moment.
        HistoryModel history = HistoryModel.get(getArguments().getInt(ARG_ID_HISTORY));
        ((ListView) view.findViewById(R.id.list_view)).setAdapter(new PreHistoryAdapter(getActivity(), PREModel.queryPREs(history)));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes only this fragment and returns to the screen it was opened from.
            finishFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.history_detail_time_in_pre);
    }
}
