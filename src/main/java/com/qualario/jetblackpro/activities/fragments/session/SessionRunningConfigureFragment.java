/*
 * Edits one of DashboardLayoutViewHandler's measurement lists, picked by the style read from
 * AppApplication when the fragment is created. configurations, hide and move switch on the same
 * style values, so a row index always means the same list. After each tap the adapter is cleared
 * and filled again from the handler, which holds the current order and visibility. The menu item
 * switches between hide mode and order mode, and onPause writes the handler's settings to its
 * file.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.SessionConfigureDashboardAdapter;
import com.qualario.jetblackpro.models.SessionConfigureDashboardModel;
import com.qualario.jetblackpro.utils.DashboardLayoutViewHandler;

import java.util.List;

/**
 * Chooses what the dashboard of the current style (AppApplication's dashboard view style) shows:
 * a tap shows or hides a measurement; in order mode a tap moves it up one place. The choice is
 * saved when the screen is left.
 */
public class SessionRunningConfigureFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private SessionConfigureDashboardAdapter mAdapter;
    private DashboardLayoutViewHandler mLayoutHandler;
    /**
     * The style is read once in initModels and is not read again while this screen is open.
     */
    private int mDashboardViewStyle;
    /**
     * The flag starts false, so taps show or hide until the menu item is pressed.
     */
    private boolean mEditMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initModels(savedInstanceState);
    }

    @Override
    protected void initModels(Bundle savedInstanceState) {
        mLayoutHandler = DashboardLayoutViewHandler.getInstance();
        mDashboardViewStyle = AppApplication.get().getDashboardViewStyle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ride_list, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        mAdapter = new SessionConfigureDashboardAdapter(getActivity(), 0);
        // The adapter starts with the handler's list for the current style.
        mAdapter.addAll(configurations());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause also covers the app going to the background, as well as the screen
        // being left.
        mLayoutHandler.saveSettingsToFile();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mnu_ride_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishFragment();
                return true;
            case R.id.mnu_ride_edit:
                mEditMode = !mEditMode;
                // notifyDataSetChanged redraws the rows so they follow the new mode.
                mAdapter.setEditMode(mEditMode);
                mAdapter.notifyDataSetChanged();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mEditMode) {
            // The top row cannot move up, so a tap on position 0 in order mode changes nothing.
            if (position > 0) {
                // For example, a tap on row 3 asks the handler to move that entry to index 2.
                move(position, position - 1);
            }
        } else {
            // The tapped row's hidden flag is flipped: a shown measurement is hidden and a hidden
            // one is shown again.
            hide(position, !mAdapter.getItem(position).isHidden());
        }
        // The rows are rebuilt from the handler rather than changed in the adapter, so the list on
        // screen always shows the handler's state.
        mAdapter.clear();
        mAdapter.addAll(configurations());
    }

    @Override
    protected String getTitle() {
        return getString(R.string.configure_dashboard);
    }

    /**
     * 0 flash dials, 2 graphs, 3 sessions of type 1, 4 map, else tiles.
     */
    private List<SessionConfigureDashboardModel> configurations() {
        switch (mDashboardViewStyle) {
            case 0:
                return mLayoutHandler.getQualaRioDetailDataViews();
            case 2:
                return mLayoutHandler.getDetailGraphViews();
            case 3:
                return mLayoutHandler.getDetailSpinViews();
            case 4:
                return mLayoutHandler.getDetailMapViews();
            default:
                return mLayoutHandler.getDetailDataViews();
        }
    }

    /**
     * index is the position in the list that configurations returns for the same style; style 1
     * and any value not listed use the default case here, as they do there.
     */
    private void hide(int index, boolean hide) {
        switch (mDashboardViewStyle) {
            case 0:
                mLayoutHandler.hideQualaRioDataViewAtIndex(index, hide);
                break;
            case 2:
                mLayoutHandler.hideGraphViewAtIndex(index, hide);
                break;
            case 3:
                mLayoutHandler.hideSpinViewAtIndex(index, hide);
                break;
            case 4:
                mLayoutHandler.hideMapViewAtIndex(index, hide);
                break;
            default:
                mLayoutHandler.hideDataViewAtIndex(index, hide);
                break;
        }
    }

    /**
     * Uses the same style cases as configurations and hide; both indexes are positions in the list
     * on screen, and onItemClick always passes newIndex as oldIndex - 1.
     */
    private void move(int oldIndex, int newIndex) {
        switch (mDashboardViewStyle) {
            case 0:
                mLayoutHandler.moveQualaRioDataViewAtIndex(oldIndex, newIndex);
                break;
            case 2:
                mLayoutHandler.moveGraphViewAtIndex(oldIndex, newIndex);
                break;
            case 3:
                mLayoutHandler.moveSpinViewAtIndex(oldIndex, newIndex);
                break;
            case 4:
                mLayoutHandler.moveMapViewAtIndex(oldIndex, newIndex);
                break;
            default:
                mLayoutHandler.moveDataViewAtIndex(oldIndex, newIndex);
                break;
        }
    }
}
