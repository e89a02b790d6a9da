/*
 * Lists stored rides in a HistoryAdapter filled from HistoryModel.getWithType each time the view
 * is made, and acts on the adapter's callbacks. The menu item flips the adapter's delete mode and
 * invalidates the menu, which makes onCreateOptionsMenu relabel the item from that mode. A delete
 * removes the row only after the stored ride is deleted, and opening a detail replaces this screen
 * with HistoryDetailFragment.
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

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.HistoryAdapter;
import com.qualario.jetblackpro.models.HistoryModel;

/**
 * The rides of the history, newest first, for one session type (6 keeps every ride, see
 * HistoryModel.getWithType). A row's arrow opens its detail; in edit mode it deletes the ride.
 */
public class HistoryFragment extends BaseFragment implements HistoryAdapter.OnActionHistoryListener {

    private static final String ARG_TYPE = "type";

    private int mType;
    private HistoryAdapter mAdapter;

    public static HistoryFragment newInstance(int type) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type is read in onCreate, which runs before onCreateView and initViews use it.
        mType = getArguments().getInt(ARG_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_list, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        // The list is queried each time the view is made, so it reflects rides stored or deleted
        // since the last time.
        mAdapter = new HistoryAdapter(getActivity(), 0, HistoryModel.getWithType(mType));
        mAdapter.setOnActionHistoryListener(this);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(mAdapter);
        TextView emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(R.string.history_empty);
        // The empty view is shown in place of the list while the adapter has no rows.
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mnu_edit, menu);
        // The label follows the adapter's state: Done while rows can be deleted, Edit otherwise.
        menu.findItem(R.id.mnu_edit).setTitle(mAdapter.isDeleteable() ? R.string.done : R.string.history_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnu_edit) {
            mAdapter.setDeleteable(!mAdapter.isDeleteable());
            // invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu, which is how
            // the new label appears.
            getActivity().invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelete(HistoryModel historyModel, int index) {
        // If the stored ride cannot be deleted, its row stays in the list.
        if (historyModel.deleteHistory()) {
            mAdapter.remove(historyModel);
        }
    }

    @Override
    public void onGoToDetailHistory(int id) {
        // Opens the detail screen for the ride id given by the adapter, in place of this list.
        selfReplaceFragment(HistoryDetailFragment.newInstance(id), true);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.history);
    }
}
