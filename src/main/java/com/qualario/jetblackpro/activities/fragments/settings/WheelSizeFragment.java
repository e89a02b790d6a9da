/*
 * Lists the popular wheel sizes and lets the user pick one. A tap calls select on the tapped
 * model, then rebuilds the whole list from WheelSizeModel so the rows reflect the stored choice.
 * The action bar shows the wheel-size title with an up arrow that closes the fragment.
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
import com.qualario.jetblackpro.adapters.WheelSizeAdapter;
import com.qualario.jetblackpro.models.WheelSizeModel;

import java.util.List;

public class WheelSizeFragment extends BaseFragment {

    ListView mListView;
    WheelSizeAdapter mAdapter;

    /**
     * initModels is empty here, so creation does only the base setup.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initModels(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wheel_size, container, false);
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
        mListView = (ListView) view.findViewById(R.id.list_view);
        mAdapter = new WheelSizeAdapter(AppApplication.get(), 0);
        mListView.setAdapter(mAdapter);
        // The list is first filled after the adapter is attached, so it already shows rows when
        // the view appears.
        reloadAdapter();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored through the model, and the list is then reloaded rather
                // than patched in place, so each row is rebuilt from freshly listed models.
                mAdapter.getItem(position).select(AppApplication.get());
                reloadAdapter();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle(R.string.wheel_size);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Replaces every row: clear, then addAll of the new list, then notify; an empty list leaves
     * the view empty.
     */
    private void reloadAdapter() {
        List<WheelSizeModel> wheelSizes = WheelSizeModel.listPopularWheelSizes(AppApplication.get());
        mAdapter.clear();
        mAdapter.addAll(wheelSizes);
        mAdapter.notifyDataSetChanged();
    }
}
