/*
 * Takes a flat list of graph points from newInstance and treats every two as one block, so block b
 * spans points 2b and 2b+1. showPoints draws the pairs on a GraphChart scaled in minutes and fills
 * a list with one row per block, keeping mBlock checked. Tapping a row opens
 * SessionSetDialogFragment on that block's set. When the set comes back, onSessionSetUpdated
 * regathers the warm up, the distinct sets and the warm down, and SessionSetUIConverter rebuilds
 * the points before the redraw. Done or Up hands the session id and type to
 * CreateCustomSessionActivity.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.CreateCustomSessionActivity;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.dialogs.SessionSetDialogFragment;
import com.qualario.jetblackpro.graph.GraphChart;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.SessionSetUIModel;
import com.qualario.jetblackpro.utils.converter.SessionSetUIConverter;
import com.qualario.jetblackpro.utils.text.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Effort over time of a custom session's sets. The points come in start/end pairs, one pair per
 * block (warm up, each set or rest repeat, warm down); tapping a block edits its set.
 */
public class CustomGraphSessionFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, SessionSetDialogFragment.OnSessionSetDialogListener {

    private static final String ARG_SETS = "sets";
    private static final String ARG_POSITION = "at_position";

    /**
     * Start and end points in time order. The list must not be empty, since the session is read
     * from its first point.
     */
    private ArrayList<SessionSetUIModel> mPoints;
    private SessionModel mSession;
    private int mSessionType;
    /**
     * Row of the checked block; showPoints keeps it within the current row count.
     */
    private int mBlock;
    /**
     * Matched by identity, not by equals, when the dialog's answer comes back.
     */
    private SessionSetModel mEditedSet;

    private ViewGroup mGraphLayout;
    private ListView mBlockList;

    public static CustomGraphSessionFragment newInstance(ArrayList<SessionSetUIModel> sessionSets, int atPosition) {
        CustomGraphSessionFragment fragment = new CustomGraphSessionFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_SETS, sessionSets);
        args.putInt(ARG_POSITION, atPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPoints = getArguments().getParcelableArrayList(ARG_SETS);
        // The caller passes a point index, and halving it gives the block; for example, point 5
        // belongs to block 2.
        mBlock = getArguments().getInt(ARG_POSITION) / 2;
        // The first point's set gives the session and, from it, the session type that decides the
        // effort range.
        mSession = mPoints.get(0).getSessionSet().getSessionModel();
        mSessionType = mSession.getSessionType().getType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_graph_session, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are wired here, once the view exists and onCreate has read the points.
        initViews(getView());
    }

    @Override
    protected void initViews(View view) {
        mGraphLayout = view.findViewById(R.id.graph_container_layout);
        mBlockList = view.findViewById(R.id.block_list_view);
        mBlockList.setOnItemClickListener(this);
        view.findViewById(R.id.done_btn).setOnClickListener(this);
        showPoints();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.custom_session_graph);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mBlock = position;
        // Row 3 starts at point 6; that start point carries the set to edit.
        mEditedSet = mPoints.get(position * 2).getSessionSet();
        SessionSetDialogFragment.newInstance(mEditedSet, mSessionType, this).show(getFragmentManager(), "session_set");
    }

    /**
     * The dialog may hand back its own copy of the set, which then takes the edited set's place.
     */
    @Override
    public void onSessionSetUpdated(SessionSetModel sessionSet) {
        SessionSetModel warmUp = null;
        SessionSetModel warmDown = null;
        List<SessionSetModel> sets = new ArrayList<>();
        for (SessionSetUIModel point : mPoints) {
            // Only points that hold the very object opened in the dialog take the answer.
            SessionSetModel set = point.getSessionSet() == mEditedSet ? sessionSet : point.getSessionSet();
            if (set.getType() == SessionSetModel.TYPE_WARM_UP) {
                // Warm up and warm down are passed to the converter apart from the main sets; the
                // last one seen of each type is kept.
                warmUp = set;
            } else if (set.getType() == SessionSetModel.TYPE_WARM_DOWN) {
                warmDown = set;
            } else if (!sets.contains(set)) {
                sets.add(set);
            }
        }
        mPoints = SessionSetUIConverter.convertSessionDataListToSessionGraphDataList(mSessionType, warmUp, sets, warmDown);
        showPoints();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.done_btn) {
            backToSession();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backToSession();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void backToSession() {
        ((CreateCustomSessionActivity) getActivity()).goToCustomFragment(mSession.getId(), mSessionType);
    }

    /**
     * Draws the points in minutes against effort and lists one row per block.
     */
    private void showPoints() {
        // The x axis runs from 0 to the last point's time, in minutes; the y range comes from the
        // session type.
        float minutes = SessionSetUIConverter.convertMillisecondsToMinutes(mPoints.get(mPoints.size() - 1).getTime());
        GraphChart chart = new GraphChart(getActivity(), 0, minutes,
                SessionSetUIConverter.getMinEffort(mSessionType), SessionSetUIConverter.getMaxEffort(mSessionType));
        chart.build();
        List<String> blocks = new ArrayList<>();
        // Walks the points in pairs; with 7 points only 0–1, 2–3 and 4–5 make rows, and the odd
        // last point is not drawn.
        for (int i = 0; i + 1 < mPoints.size(); i += 2) {
            SessionSetUIModel start = mPoints.get(i);
            SessionSetUIModel end = mPoints.get(i + 1);
            chart.addPoint(SessionSetUIConverter.convertMillisecondsToMinutes(start.getTime()), start.getEffort());
            chart.addPoint(SessionSetUIConverter.convertMillisecondsToMinutes(end.getTime()), end.getEffort());
            // Rest blocks have no set name to show, so they get the rest label instead.
            String name = SessionSetUIModel.TYPE_REST.equals(start.getType())
                    ? getString(R.string.custom_session_rest) : start.getSessionSet().getName();
            // Each row shows the block name, its length (end time minus start time) and its start
            // effort.
            blocks.add(getString(R.string.custom_session_graph_row, name,
                    DateUtil.IRC_timeFormatedStringWithTimeInterval(end.getTime() - start.getTime(), 1),
                    String.valueOf(start.getEffort())));
        }
        chart.attachToViewGroup(mGraphLayout);
        mBlockList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, blocks));
        // An edit can shrink the list; for example, block 4 with only 3 rows left moves to block
        // 2.
        mBlock = Math.min(mBlock, blocks.size() - 1);
        mBlockList.setItemChecked(mBlock, true);
        // Scrolls the list so the checked row is in view.
        mBlockList.setSelection(mBlock);
    }
}
