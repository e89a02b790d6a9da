/*
 * Base for fragments that each list one session type, headed by a free-riding session, with the
 * subclass supplying the type, header titles, button text and free-riding session. onCreateView
 * wires the build button to create a session of the subclass's type. onActivityCreated creates the
 * adapter and attaches it to the inflated list. Each onStart reloads the rows into that adapter.
 * Tapping a row stores it as the app's selected session and starts SessionRunningActivity, while
 * the info action opens the base class's options dialog.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.CreateCustomSessionActivity;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.base.SessionListBaseFragment;
import com.qualario.jetblackpro.adapters.SessionAdapter;
import com.qualario.jetblackpro.listeners.SessionListener;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

abstract public class SmartTrainerSessionFragment extends SessionListBaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View view = inflater.inflate(R.layout.fragment_smart_trainer_session, container, false);
        // The button text comes from the subclass, so each session type labels its own build
        // action.
        TextView buildCustomSession = (TextView) view.findViewById(R.id.build_custom_session);
        buildCustomSession.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getSessionType is called when the button is clicked, and that value is the type
                // handed to session creation.
                CreateCustomSessionActivity.createSession(getActivity(), getSessionType());
            }
        });
        buildCustomSession.setText(getBuildCustomSessionTitle());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance)
    {
        super.onActivityCreated(savedInstance);
        // The adapter is created here and not in onCreateView, because createSessionAdapter reads
        // getView, which is set only after onCreateView returns.
        mSessionAdapter = createSessionAdapter(new SessionListener()
        {
            @Override
            public void onItemClick(int position, SessionModel sessionModel)
            {
                AppApplication.get().setSessionSelected(sessionModel);
                LaunchIntent.start(getActivity(), SessionRunningActivity.class);
            }

            @Override
            public void onInfoClick(int position, SessionModel sessionModel)
            {
                showCustomSessionDialogOptions(sessionModel);
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The rows are rebuilt on every start, so sessions built in CreateCustomSessionActivity
        // appear when the user returns.
        List<SessionModel> sessionModels = loadSessions();
        mSessionAdapter.clear();
        mSessionAdapter.addAll(sessionModels);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        if (i == android.R.id.home)
        {
            finishFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private List<SessionModel> loadSessions()
    {
        // If the subclass returns null, the method returns an empty list and the list shows its
        // empty view.
        SessionModel freeRidingSession = getFreeRidingSession();
        List<SessionModel> sessionModels = new ArrayList<>();

        if (freeRidingSession != null)
        {
            // Add free riding session
            sessionModels.add(freeRidingSession);

            //add own sessions of this type
            List<SessionModel> comSessions = SessionModel.getOwnSessionWithType(getSessionType());
            // An empty query result gets one fake stored entry, so the list shows more than the
            // free-riding row.
            if (comSessions.size() == 0)
            {
                SessionModel ergStoredFake = SessionModel.makeFakeERGStored();
                comSessions.add(ergStoredFake);
            }

            sessionModels.addAll(comSessions);

            // The loop covers the free-riding session as well, so every row gets the same section
            // and all sit under one header.
            for (SessionModel ergSessionStored : sessionModels)
            {
                ergSessionStored.setSection(getSessionType());
            }
        }

        return sessionModels;
    }

    private SessionAdapter createSessionAdapter(SessionListener listener)
    {
        SessionAdapter adapter = new SessionAdapter((BaseActionBarActivity) getActivity(), listener)
        {
            @Override
            protected String getTitleForHeader(int section)
            {
                // Header titles are delegated to the subclass through the enclosing instance, one
                // call per section value.
                return SmartTrainerSessionFragment.this.getSectionTitle(section);
            }
        };

        View view = getView();
        // getView is non-null here only because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.sticky_list_view);
        listView.setAdapter(adapter);
        listView.setEmptyView(view.findViewById(R.id.empty_view));

        return adapter;
    }

    /**
     * Get the title displayed on the build custom session button
     *
     * @return title text
     */
    abstract protected String getBuildCustomSessionTitle();

    /**
     * Get title by section display at listview header
     *
     * @param section
     * @return header title
     */

    abstract protected String getSectionTitle(int section);

    /**
     * get session type
     *
     * @return session type
     */
    abstract protected int getSessionType();

    /**
     * Get free riding session; when null, no sessions are listed
     *
     * @return session or null
     */
    abstract protected SessionModel getFreeRidingSession();
}
