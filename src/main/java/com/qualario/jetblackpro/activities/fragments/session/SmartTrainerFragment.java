/*
 * Lists the PRE, ERG and resistance sessions under three header sections (10, 12 and 13) and
 * starts a session when one is tapped. onCreate reads the ride-the-world flag from the arguments
 * or the saved state. onActivityCreated builds the adapter in initModels and then attaches it to
 * the list in initViews. Each onStart rebuilds the three lists from SessionModel queries in
 * loadSessions and pushes them into the adapter through refreshAdapter. The add button opens a
 * dialog that starts session creation with type 10, 11 or 12, or opens the import list.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.CreateCustomSessionActivity;
import com.qualario.jetblackpro.activities.ListFileImportSessionActivity;
import com.qualario.jetblackpro.activities.RegisterSerialActivity;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.base.SessionListBaseFragment;
import com.qualario.jetblackpro.activities.fragments.map.SegmentFragment;
import com.qualario.jetblackpro.adapters.SessionAdapter;
import com.qualario.jetblackpro.listeners.SessionListener;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.loopback.Setting;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SmartTrainerFragment extends SessionListBaseFragment
{
    /**
     * The same key is used for the creation argument and for the saved-state entry, so both read
     * paths in onCreate find the flag under one name.
     */
    private static final String TAG_WITH_RIDE_THE_WORLD = "withRideTheWorld";
    /**
     * When false, initViews hides the ride-the-world row with GONE, so it takes no space and
     * cannot be clicked.
     */
    private boolean withRideTheWorld;
    /**
     * The three lists are replaced on every loadSessions call and read by refreshAdapter in this
     * order; they stay null until the first onStart.
     */
    private List<SessionModel> mPRESessions;
    private List<SessionModel> mERGSessions;
    private List<SessionModel> mResistanceSessions;

    /**
     * The flag is stored in the arguments Bundle so that onCreate can read it again when the
     * fragment is recreated.
     */
    public static SmartTrainerFragment newInstance(boolean withRideTheWorld)
    {
        SmartTrainerFragment fragment = new SmartTrainerFragment();
        Bundle args = new Bundle();
        args.putBoolean(TAG_WITH_RIDE_THE_WORLD, withRideTheWorld);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments take priority, and saved state is read only when there are none; with neither,
        // the flag keeps its default of false and the row stays hidden.
        if (getArguments() != null)
        {
            withRideTheWorld = getArguments().getBoolean(TAG_WITH_RIDE_THE_WORLD);
        }
        else
        {
            if (savedInstanceState != null)
            {
                withRideTheWorld = savedInstanceState.getBoolean(TAG_WITH_RIDE_THE_WORLD);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_session_custom, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // initModels must run before initViews, because initViews hands mSessionAdapter to the
        // list; in the reverse order the list would get a null adapter.
        initModels(savedInstanceState);
        View view = getView();
        initViews(view);

        // getActionBar can return null, for example under a theme with no action bar, so the title
        // and up button are set only when one exists.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.custom_and_smart_trainer_session);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initModels(Bundle savedInstanceState)
    {
        mSessionAdapter = new SessionAdapter((BaseActionBarActivity) getActivity(), new SessionListener()
        {
            @Override
            public void onItemClick(int position, SessionModel sessionModel)
            {
                // Items that report isSubscriptionRequireSession, such as the placeholders
                // loadSessions adds for sections that are not allowed, open serial registration
                // instead of running.
                if (sessionModel.isSubscriptionRequireSession())
                {
                    LaunchIntent.start(getActivity(), RegisterSerialActivity.class);
                }
                else
                {
                    // The chosen session goes through the application object, not intent extras,
                    // and must be set before the running activity starts.
                    AppApplication.get().setSessionSelected(sessionModel);
                    LaunchIntent.start(getActivity(), SessionRunningActivity.class);
                }
            }

            @Override
            public void onInfoClick(int position, SessionModel sessionModel)
            {
                showCustomSessionDialogOptions(sessionModel);
            }
        });
    }

    @Override
    protected void initViews(View rootView)
    {
        View ridTheWorldView = rootView.findViewById(R.id.ride_the_world_view);
        // The fragment itself handles the click, and onClick tells the two rows apart by view id.
        ridTheWorldView.setOnClickListener(this);
        ridTheWorldView.setVisibility(withRideTheWorld ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.build_custom_session_view).setOnClickListener(this);

        StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(R.id.sticky_list_view);
        listView.setAdapter(mSessionAdapter);
        // The empty view appears only while the adapter holds no items.
        listView.setEmptyView(rootView.findViewById(R.id.empty_view));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reloading on every start means sessions created or imported in the activities launched
        // from here show up when the user returns.
        loadSessions();
        refreshAdapter();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ride_the_world_view:
                selfReplaceFragment(SegmentFragment.newInstance(), true);
                break;

            case R.id.build_custom_session_view:
                showOptionsToAddNewSessions();
                break;

            default:
                // Ids other than the two rows here fall through to the base class handler.
                super.onClick(view);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // The up arrow closes this fragment instead of going to a parent activity.
            finishFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the flag on the path where no arguments are present.
        outState.putBoolean(TAG_WITH_RIDE_THE_WORLD, withRideTheWorld);
    }

    // Sections: 10 = PRE, 12 = ERG, 13 = resistance
    public void loadSessions()
    {
        // When PRE is not allowed, the section holds a single subscription-required placeholder
        // and no stored PRE sessions are queried.
        if (!isAllowPRESessions())
        {
            SessionModel prePurchase = SessionModel.makeSubscriptionRequireSession();
            prePurchase.setSection(10);
            mPRESessions = new ArrayList<>();
            mPRESessions.add(prePurchase);
        }
        else
        {
            //add pre stored
            mPRESessions = SessionModel.getSessionsWithType(10);
            // The query result is added to in place. An empty result gets one fake stored entry so
            // the PRE section still shows a row.
            if (mPRESessions.size() == 0)
            {
                SessionModel preStoredFake = SessionModel.makeFakePREStored();
                mPRESessions.add(preStoredFake);
            }

            // Every PRE item, including the fake entry, is tagged with section 10 so they group
            // under one header.
            for (SessionModel preSession : mPRESessions)
            {
                preSession.setSection(10);
            }
        }

        mERGSessions = new ArrayList<>();
        mResistanceSessions = new ArrayList<>();
        // These flags make the stored ERG and resistance lists get appended once, even when
        // several type-4 sessions are in the same mode.
        boolean ergStoredAdded = false;
        boolean resistanceStoredAdded = false;

        //add all COM session to use for erg mode and resistance mode
        for (SessionModel comSession : SessionModel.getSessionsWithType(4))
        {
            // A type-4 session can be in both ERG and resistance mode. If both are allowed, the
            // same object goes into both lists and setSection runs twice, so it ends with section
            // 13.
            if (comSession.isERGMode())
            {
                // One placeholder is added for each ERG-mode session, so three ERG-mode sessions
                // give three subscription-required rows.
                if (!isAllowERGSessions())
                {
                    SessionModel erg = SessionModel.makeSubscriptionRequireSession();
                    erg.setSection(12);
                    mERGSessions.add(erg);
                }
                else
                {
                    //add com
                    comSession.setSection(12);
                    mERGSessions.add(comSession);

                    //add erg stored
                    List<SessionModel> ergStored = SessionModel.getSessionsWithType(11);
                    // Stored type-11 sessions are queried again for every ERG-mode session, but
                    // only the first query's result is appended; an empty result gets one fake
                    // stored entry.
                    if (ergStored.size() == 0)
                    {
                        SessionModel ergStoredFake = SessionModel.makeFakeERGStored();
                        ergStored.add(ergStoredFake);
                    }

                    // The stored items are retagged as section 12 on every pass, including passes
                    // whose list is then dropped.
                    for (SessionModel ergSessionStored : ergStored)
                    {
                        ergSessionStored.setSection(12);
                    }
                    // After the first append the flag stays true, so later ERG-mode sessions add
                    // only themselves.
                    if (!ergStoredAdded)
                    {
                        mERGSessions.addAll(ergStored);
                        ergStoredAdded = true;
                    }
                }
            }

            // Resistance handling mirrors ERG, using stored type 12, section 13, and its own added
            // flag.
            if (comSession.isResistanceMode())
            {
                if (!isAllowResistanceSessions())
                {
                    SessionModel resi = SessionModel.makeSubscriptionRequireSession();
                    resi.setSection(13);
                    mResistanceSessions.add(resi);
                }
                else
                {
                    //add com
                    comSession.setSection(13);
                    mResistanceSessions.add(comSession);

                    //add resistance stored
                    List<SessionModel> resistanceStored = SessionModel.getSessionsWithType(12);
                    // An empty stored-resistance query gets one fake stored entry so the section
                    // is not left with only COM sessions.
                    if (resistanceStored.size() == 0)
                    {
                        SessionModel resiStoredFake = SessionModel.makeFakeResistanceStored();
                        resistanceStored.add(resiStoredFake);
                    }

                    for (SessionModel resistanceSessionStored : resistanceStored)
                    {
                        resistanceSessionStored.setSection(13);
                    }
                    // The stored resistance list is appended only for the first resistance-mode
                    // session.
                    if (!resistanceStoredAdded)
                    {
                        mResistanceSessions.addAll(resistanceStored);
                        resistanceStoredAdded = true;
                    }
                }
            }
        }
    }

    private boolean isAllowPRESessions()
    {
        // Each permission is read from Setting under a key held in a string resource, and is
        // checked again on every loadSessions call.
        return Setting.isAllow(AppApplication.get().getString(R.string.pre_custom_session_cf_key));
    }

    private boolean isAllowERGSessions()
    {
        return Setting.isAllow(AppApplication.get().getString(R.string.erg_custom_session_cf_key));
    }

    private boolean isAllowResistanceSessions()
    {
        return Setting.isAllow(AppApplication.get().getString(R.string.resistance_custom_session_cf_key));
    }

    public void refreshAdapter()
    {
        // The adapter is cleared first so reloads do not duplicate rows. It is then filled in the
        // fixed order PRE, ERG, resistance and told to redraw.
        mSessionAdapter.clear();
        mSessionAdapter.addAll(mPRESessions);
        mSessionAdapter.addAll(mERGSessions);
        mSessionAdapter.addAll(mResistanceSessions);
        mSessionAdapter.notifyDataSetChanged();
    }

    private void showOptionsToAddNewSessions()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Positions 0 to 3 of the string array map to the four actions below; any other position
        // does nothing.
        builder.setTitle(R.string.add_new_session).setItems(R.array.add_custom_session_opt, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        addPRESession();
                        break;

                    case 1:
                        addERGSession();
                        break;

                    case 2:
                        addResistanceSession();
                        break;

                    case 3:
                        importCustomSession();
                        break;

                    default:
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void addPRESession()
    {
        // Types 10, 11 and 12 passed to createSession match the types loadSessions queries for
        // stored PRE, ERG and resistance sessions.
        CreateCustomSessionActivity.createSession(getActivity(), 10);
    }

    private void addERGSession()
    {
        CreateCustomSessionActivity.createSession(getActivity(), 11);
    }

    private void addResistanceSession()
    {
        CreateCustomSessionActivity.createSession(getActivity(), 12);
    }

    private void importCustomSession()
    {
        // Imported sessions appear in the list once onStart reloads after returning.
        LaunchIntent.start(getActivity(), ListFileImportSessionActivity.class);
    }
}
