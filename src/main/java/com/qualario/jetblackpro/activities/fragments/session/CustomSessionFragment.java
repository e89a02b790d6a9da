/*
 * Loads one session into mSets and edits that list in memory. initModels loads the session, or
 * makes a new custom one of the given type, then places the warm up at index 0, the stored sets
 * after it and the warm down last, making default warm rows when none are stored. Each button,
 * list tap and dialog callback (setWarmTime, updateSessionSet, copySets) changes mSets and then
 * calls refresh, which gives the list to the adapter and recomputes the session length. save
 * numbers the rows, checks them, stores the session and then writes its sets again.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.CreateCustomSessionActivity;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.CustomSessionAdapter;
import com.qualario.jetblackpro.dialogs.CopySetsDialogFragment;
import com.qualario.jetblackpro.dialogs.SessionSetDialogFragment;
import com.qualario.jetblackpro.dialogs.WarmDurationDialogFragment;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.SessionSetUIModel;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.converter.SessionSetUIConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds or edits a custom PRE (10), ERG (11) or resistance (12) session. The rows are the warm
 * up, the sets and the warm down, in that order; nothing is stored until Save.
 */
public class CustomSessionFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String ARG_SESSION_ID = "session_id";
    private static final String ARG_SESSION_TYPE = "session_type";

    private SessionModel mSession;
    private int mSessionType;
    /**
     * Warm up first, warm down last, the sets between. Kept while the graph screen is shown.
     */
    private List<SessionSetModel> mSets;
    /**
     * Row index of the set whose dialog is open; updateSessionSet writes the dialog's result to
     * this row, so the rows must not shift while that dialog is showing.
     */
    private int mEditPosition;

    private CustomSessionAdapter mAdapter;
    private EditText mNameEdit;
    private TextView mLengthText;
    private Button mEditButton;

    /**
     * sessionId need not name a stored session; in that case initModels makes a new custom session
     * of sessionType.
     */
    public static CustomSessionFragment newInstance(int sessionId, int sessionType) {
        CustomSessionFragment fragment = new CustomSessionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SESSION_ID, sessionId);
        args.putInt(ARG_SESSION_TYPE, sessionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same instance comes back after the graph screen; its sets are not loaded again.
        if (mSets == null) {
            initModels(savedInstanceState);
        }
    }

    @Override
    protected void initModels(Bundle savedInstanceState) {
        mSessionType = getArguments().getInt(ARG_SESSION_TYPE);
        // When no session has this id, a new custom session is made, and its id is the one used
        // below to look up the warm rows and sets.
        mSession = SessionModel.findSessionById(getArguments().getInt(ARG_SESSION_ID));
        if (mSession == null) {
            mSession = SessionModel.makeCustomSession(mSessionType);
        }
        int sessionId = mSession.getId();
        SessionSetModel warmUp = SessionSetModel.findWarmUpModel(sessionId);
        SessionSetModel warmDown = SessionSetModel.findWarmDownModel(sessionId);
        mSets = new ArrayList<>();
        // A default warm row is made when none is stored, so mSets always starts with two or more
        // rows; refresh, showGraph and the index arithmetic elsewhere depend on index 0 and size()
        // - 1 being warm rows.
        mSets.add(warmUp != null ? warmUp : SessionSetModel.makeWarmUpModel(mSessionType, getActivity()));
        mSets.addAll(SessionSetModel.findListSessionSetModel(sessionId));
        mSets.add(warmDown != null ? warmDown : SessionSetModel.makeWarmDownModel(mSessionType, getActivity()));
        // Every row, whether loaded or newly made, is pointed at mSession before any editing
        // starts.
        for (SessionSetModel set : mSets) {
            set.setSessionModel(mSession);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_session, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews runs here because it needs getView(), which exists only after onCreateView has
        // returned the inflated layout.
        initViews(getView());
    }

    @Override
    protected void initViews(View view) {
        mNameEdit = view.findViewById(R.id.session_name_edit);
        mNameEdit.setText(mSession.getTitle());
        mLengthText = view.findViewById(R.id.length_txt);
        mAdapter = new CustomSessionAdapter(getActivity(), mSessionType);
        ListView listView = view.findViewById(R.id.set_list_view);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        mEditButton = view.findViewById(R.id.edit_sets_btn);
        // The fragment is the listener for every button, and onClick picks the action by view id.
        mEditButton.setOnClickListener(this);
        view.findViewById(R.id.add_set_btn).setOnClickListener(this);
        view.findViewById(R.id.copy_sets_btn).setOnClickListener(this);
        view.findViewById(R.id.graph_btn).setOnClickListener(this);
        view.findViewById(R.id.save_btn).setOnClickListener(this);
        // refresh runs last because it uses mAdapter and mLengthText, which are assigned just
        // above.
        refresh();
    }

    @Override
    protected String getTitle() {
        // An empty title, as on a newly made session, falls back to the generic add-new string.
        return TextUtils.isEmpty(mSession.getTitle()) ? getString(R.string.add_new_session) : mSession.getTitle();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The typed name is kept on the session when the view is destroyed, so initViews can put
        // it back in the box after the graph screen.
        mSession.setTitle(mNameEdit.getText().toString());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_set_btn:
                SessionSetModel set = SessionSetModel.makeSetDefault(mSessionType, getActivity());
                set.setSessionModel(mSession);
                // Inserted just before the last row so the warm down stays last; for example, with
                // rows [up, A, down] (size 3) the new set goes to index 2 and the warm down moves
                // to index 3.
                mSets.add(mSets.size() - 1, set);
                refresh();
                break;
            case R.id.copy_sets_btn:
                // The dialog receives the number of sets without the two warm rows; for example, 5
                // rows give 3.
                CopySetsDialogFragment.newInstance(mSets.size() - 2).show(getFragmentManager(), "copy_sets");
                break;
            case R.id.edit_sets_btn:
                // A second press deletes the ticked sets and leaves edit mode.
                if (mAdapter.isEditMode()) {
                    // Warm rows can never be ticked (see onItemClick), so removeAll keeps them and
                    // the list keeps both ends.
                    mSets.removeAll(mAdapter.getListSelected());
                    refresh();
                }
                // The mode is toggled after the delete, so the press that deletes also leaves edit
                // mode, and the button label then follows the new mode.
                mAdapter.setEditMode(!mAdapter.isEditMode());
                mEditButton.setText(mAdapter.isEditMode() ? R.string.custom_session_delete_sets : R.string.custom_session_edit_sets);
                break;
            case R.id.graph_btn:
                // Row 0 is the warm up, so the graph opens at its first point.
                showGraph(0);
                break;
            case R.id.save_btn:
                save();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SessionSetModel set = mSets.get(position);
        // Only the first and last rows are warm rows, because inserts and copies always go before
        // the last row.
        boolean warm = position == 0 || position == mSets.size() - 1;
        if (mAdapter.isEditMode()) {
            // A warm row is always forced to unselected; any other row flips its tick.
            set.setSelected(!warm && !set.isSelected());
            mAdapter.notifyDataSetChanged();
        } else if (warm) {
            // The name passed to the dialog comes back as the tag in setWarmTime, which uses it to
            // tell the warm up from the warm down.
            WarmDurationDialogFragment.newInstance(set.getName(), set.getSetTime()).show(getFragmentManager(), "warm_duration");
        } else {
            mEditPosition = position;
            SessionSetDialogFragment.newInstance(set, mSessionType).show(getFragmentManager(), "session_set");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        showGraph(position);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tag is the title the warm duration dialog was opened with: the warm up's or the warm
     * down's name.
     */
    public void setWarmTime(String tag, long value) {
        SessionSetModel warmUp = mSets.get(0);
        (warmUp.getName().equals(tag) ? warmUp : mSets.get(mSets.size() - 1)).setSetTime(value);
        refresh();
    }

    public void updateSessionSet(SessionSetModel sessionSet) {
        // The edited set replaces the row at mEditPosition, so the dialog's object becomes the row
        // in the list.
        mSets.set(mEditPosition, sessionSet);
        refresh();
    }

    /**
     * Appends a copy of every set from row startSet (the warm up is row 0) to the last set.
     */
    public void copySets(int startSet) {
        // The bound is fixed before the loop, so copies added during the loop are not copied
        // again; rows [up, A, B, down] with startSet 1 become [up, A, B, A', B', down].
        int warmDown = mSets.size() - 1;
        for (int i = startSet; i < warmDown; i++) {
            // Each clone goes just before the warm down, which keeps the warm down in the last
            // position.
            mSets.add(mSets.size() - 1, mSets.get(i).clone());
        }
        refresh();
    }

    private void refresh() {
        mAdapter.setList(mSets);
        // The length is worked out from the warm up, the warm down and a view of the rows between
        // them; that view is empty when only the two warm rows remain.
        mSession.calculateLengthFromSet(mSets.get(0), mSets.get(mSets.size() - 1), mSets.subList(1, mSets.size() - 1));
        mLengthText.setText(mSession.getLength());
    }

    /**
     * Opens the graph at the first point of the given row.
     */
    private void showGraph(int row) {
        ArrayList<SessionSetUIModel> points = SessionSetUIConverter.convertSessionDataListToSessionGraphDataList(
                mSessionType, mSets.get(0), mSets.subList(1, mSets.size() - 1), mSets.get(mSets.size() - 1));
        int position = 0;
        // Points are compared with the row's set by reference, so the first point made from that
        // exact object gives the start position.
        while (position < points.size() && points.get(position).getSessionSet() != mSets.get(row)) {
            position++;
        }
        ((CreateCustomSessionActivity) getActivity()).goToCustomGraphFragment(points, position);
    }

    /**
     * A session needs a name and at least one set, and every set must pass its own checks;
     * otherwise the first error is shown and nothing is stored.
     */
    private void save() {
        // The name is trimmed, so a name of spaces alone counts as empty.
        String name = mNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(R.string.name_cannot_be_empty);
            return;
        }
        // Two rows means only the warm up and warm down remain.
        if (mSets.size() <= 2) {
            ToastUtil.show(R.string.custom_session_no_sets);
            return;
        }
        for (int i = 0; i < mSets.size(); i++) {
            // The order is set to the list index before validation, so the warm up gets 0 and the
            // warm down gets the highest order; if a check fails, the rows before it already carry
            // their new order in memory.
            mSets.get(i).setOrder(i);
            if (!mSets.get(i).validate()) {
                ToastUtil.show(mSets.get(i).getFirstError());
                return;
            }
        }
        mSession.setTitle(name);
        // If the session cannot be stored, none of the stored sets are touched.
        if (!mSession.save()) {
            ToastUtil.show(R.string.error_try_again);
            return;
        }
        // Sets dropped while editing go with the old rows; the kept ones are written again.
        SessionSetModel.removeAllOfSession(mSession.getId());
        // Every row is written, including both warm rows.
        for (SessionSetModel set : mSets) {
            set.save();
        }
        finishFragment();
    }
}
