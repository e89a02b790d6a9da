/*
 * Abstract fragment that lists training sessions in a sticky-header list, with each session tagged
 * by a section number. Sessions are grouped as a single placeholder in section 0, type 0 in
 * section 1, type 1 in section 2, and free type 4 sessions in section 6. The adapter is built and
 * filled once, in onActivityCreated. Tapping the placeholder opens SmartTrainerFragment. Tapping
 * any other row runs an asynchronous downloaded check, then starts SessionRunningActivity or opens
 * SessionDetailFragment. Between onStart and onStop, a local broadcast receiver redraws the list
 * when a download succeeds or fails. onStop also cancels the pending check.
 */
package com.qualario.jetblackpro.activities.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.base.SessionListBaseFragment;
import com.qualario.jetblackpro.activities.fragments.session.SessionDetailFragment;
import com.qualario.jetblackpro.activities.fragments.session.SmartTrainerFragment;
import com.qualario.jetblackpro.adapters.SessionAdapter;
import com.qualario.jetblackpro.listeners.SessionCheckingDownloadedListener;
import com.qualario.jetblackpro.listeners.SessionListener;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class MainSessionFragment extends SessionListBaseFragment {

    /**
     * Holds only the task from the latest click; each click replaces it, so onStop cancels just
     * that one.
     */
    private AsyncTask<Void, Void, Boolean> mCheckingSessionDownloadedTask;

    /**
     * A single instance, so registerDownloadReceiver and unregisterDownloadReceiver act on the
     * same receiver.
     */
    private DownloadReceiver mDownloadReceiver = new DownloadReceiver();

    /* life cycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain sticky_list_view and empty_view, both looked up in initViews.
        return inflater.inflate(R.layout.fragment_session, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Models come first because initViews binds the mSessionAdapter that initModels creates.
        initModels(savedInstanceState);
        initViews(getView());
    }

    @Override
    protected String getTitle() {
        return getString(R.string.training);
    }

    @Override
    protected void initModels(Bundle savedInstanceState) {
        // mSessionAdapter is inherited and also used by the download receiver to redraw.
        mSessionAdapter = loadAdapter();

        List<SessionModel> sessions = loadSessions();
        updateSessionsForAdapter(mSessionAdapter, sessions);
    }

    @Override
    protected void initViews(View rootView) {
        StickyListHeadersListView stickyList = rootView.findViewById(R.id.sticky_list_view);
        stickyList.setAdapter(mSessionAdapter);
        stickyList.setEmptyView(rootView.findViewById(R.id.empty_view));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so download broadcasts refresh the list only
        // while the fragment is started.
        registerDownloadReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /* actions */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finishFragment();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the check from the last click and stops listening for download broadcasts.
        cancelCheckingSessionDownloadedTask();
        unregisterDownloadReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* sessions */

    public List<SessionModel> loadSessions() {
        // with SmartTrainer feature
        List<SessionModel> train_sessions = new ArrayList<>();
        // The order of additions fixes the list order. For example, three type 0 sessions, two
        // type 1 sessions and one free type 4 session give 1 + 3 + 2 + 1 = 7 rows.
        List<SessionModel> sessions1 = loadCustomSessions();
        List<SessionModel> sessions2 = loadIndoorSessions();
        List<SessionModel> sessions3 = loadSpinSessions();
        List<SessionModel> sessions4 = loadFreeRidingSessions();

        train_sessions.addAll(sessions1);
        train_sessions.addAll(sessions2);
        train_sessions.addAll(sessions3);
        train_sessions.addAll(sessions4);

        return train_sessions;
    }

    protected List<SessionModel> loadCustomSessions() {
        List<SessionModel> customSessions = new ArrayList<>();

        // A single placeholder row in section 0; clicking it opens SmartTrainerFragment rather
        // than a session.
        SessionModel smartTrainerSession = SessionModel.makeFakeNavigationCustomSession();
        smartTrainerSession.setSection(0);
        customSessions.add(smartTrainerSession);

        return customSessions;
    }

    protected List<SessionModel> loadIndoorSessions() {
        // Section numbers are written onto the returned session objects themselves.
        List<SessionModel> indoorSessions = SessionModel.getSessionsWithType(0);

        for (SessionModel session : indoorSessions) {
            session.setSection(1);
        }

        return indoorSessions;
    }

    protected List<SessionModel> loadSpinSessions() {
        List<SessionModel> spinSessions = SessionModel.getSessionsWithType(1);

        for (SessionModel session : spinSessions) {
            session.setSection(2);
        }

        return spinSessions;
    }

    protected List<SessionModel> loadFreeRidingSessions() {
        List<SessionModel> freeRidingSessionsFromQualaRio = new ArrayList<>();

        // Example: four type 4 sessions of which one is free gives a one-item list in section 6.
        List<SessionModel> freeRidingSessions = SessionModel.getSessionsWithType(4);

        for (SessionModel session : freeRidingSessions) {
            // Only sessions for which isFreeFromQualaRio is true are listed. All other type 4
            // sessions are dropped.
            if (!session.isFreeFromQualaRio()) {
                continue;
            }

            session.setSection(6);
            freeRidingSessionsFromQualaRio.add(session);
        }

        return freeRidingSessionsFromQualaRio;
    }

    protected SessionAdapter loadAdapter() {
        SessionAdapter adapter = new SessionAdapter((BaseActionBarActivity) getActivity(),
                new SessionListener() {
                    @Override
                    public void onItemClick(int section, final SessionModel session) {
                        // Checked before the download check, so the placeholder never reaches
                        // checkDownloaded.
                        if (session.isFakeNavigationCustomSession()) {
                            selfReplaceFragment(SmartTrainerFragment.newInstance(true), true);
                            return;
                        }

                        // The loading dialog shown here is hidden in onChecked for either outcome.
                        showCheckingSessionDownloaded(session);

                        mCheckingSessionDownloadedTask = session.checkDownloaded(new SessionCheckingDownloadedListener() {
                            @Override
                            public void onChecked(boolean downloaded) {
                                hideCheckingSessionDownloaded();

                                if (downloaded) {
                                    // Stores the session as the selected one on the application,
                                    // then starts SessionRunningActivity without extras.
                                    AppApplication.get().setSessionSelected(session);
                                    LaunchIntent.start(getActivity(), SessionRunningActivity.class);
                                } else {
                                    // A session that is not yet downloaded opens its detail screen
                                    // by id.
                                    selfReplaceFragment(SessionDetailFragment.newInstance(session.getId()), true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onInfoClick(int section, SessionModel session) {
                        // The info button always opens details, whatever the download state.
                        selfReplaceFragment(SessionDetailFragment.newInstance(session.getId()), true);
                    }
                });
        return adapter;
    }

    protected void updateSessionsForAdapter(SessionAdapter adapter, List<SessionModel> sessions) {
        if (adapter == null) {
            return;
        }

        // Clearing and then adding replaces the whole contents rather than appending.
        adapter.clear();
        adapter.addAll(sessions);
    }

    private void showAppInformation() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(R.string.session_info);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        // Both actions are handled the same way by DownloadReceiver.
        filter.addAction("com.indoorroadcycling.cyclecoach.services.action.DOWNLOAD_SESSION_FAIL");
        filter.addAction("com.indoorroadcycling.cyclecoach.services.action.DOWNLOAD_SESSION_SUCCESS");

        LocalBroadcastManager.getInstance(AppApplication.get()).registerReceiver(mDownloadReceiver, filter);
    }

    public void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(AppApplication.get()).unregisterReceiver(mDownloadReceiver);
    }

    private void cancelCheckingSessionDownloadedTask() {
        if (mCheckingSessionDownloadedTask != null) {
            mCheckingSessionDownloadedTask.cancel(true);
        }
    }

    private void showCheckingSessionDownloaded(SessionModel session) {
        // The loading dialog is shown only when the host is a BaseActionBarActivity and the
        // fragment still has a context; otherwise nothing is shown.
        if (!(getActivity() instanceof BaseActionBarActivity)) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Falls back to the generic session string when no session is given.
        String title = ((session != null) ? session.getTitle() : context.getString(R.string.session));
        String message = context.getString(R.string.checking);
        ((BaseActionBarActivity) getActivity()).showLoadingDialog(title, message);
    }

    private void hideCheckingSessionDownloaded() {
        // Uses the same host check as showCheckingSessionDownloaded, so hide is skipped exactly
        // where show was.
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).removeLoadingDialog();
        }
    }

    /* subclasses */

    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Either outcome only calls notifyDataSetChanged on the existing items; the sessions
            // are not reloaded.
            if ("com.indoorroadcycling.cyclecoach.services.action.DOWNLOAD_SESSION_SUCCESS".equals(action)) {
                mSessionAdapter.notifyDataSetChanged();
            } else if ("com.indoorroadcycling.cyclecoach.services.action.DOWNLOAD_SESSION_FAIL".equals(action)) {
                mSessionAdapter.notifyDataSetChanged();
            }
        }
    }

}
