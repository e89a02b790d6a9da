/*
 * Hosts the screen for building or editing a custom session in a single container. It is launched
 * either with a session type for a new session or with a session id for an existing one. onCreate
 * works out the type, preferring the stored session's own type, and places CustomSessionFragment
 * under FRAGMENT_TAG. Results from the warm-duration, set-edit and copy-sets dialogs are then
 * routed to whatever fragment is found under that tag. goToCustomGraphFragment hides the keyboard
 * and swaps the same container to a graph view built from the current set list.
 */
package com.qualario.jetblackpro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.session.CustomGraphSessionFragment;
import com.qualario.jetblackpro.activities.fragments.session.CustomSessionFragment;
import com.qualario.jetblackpro.dialogs.CopySetsDialogFragment;
import com.qualario.jetblackpro.dialogs.SessionSetDialogFragment;
import com.qualario.jetblackpro.dialogs.WarmDurationDialogFragment;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.SessionSetUIModel;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

import java.util.ArrayList;

public class CreateCustomSessionActivity extends BaseActionBarActivity implements WarmDurationDialogFragment.OnWarmDurationListener, SessionSetDialogFragment.OnSessionSetDialogListener, CopySetsDialogFragment.OnCopySetsListener {
    /**
     * Each launcher puts only one of these two extras, and onCreate reads both with defaults.
     */
    public static final String EXTRA_SESSION_TYPE = "EXTRA_SESSION_TYPE";
    public static final String EXTRA_SESSION_ID = "EXTRA_SESSION_ID";
    private final String FRAGMENT_TAG = "CUSTOM_SESSION";
    private CustomSessionFragment mCustomSessionFragment;
    private CustomGraphSessionFragment mCustomGraphSessionFragment;
    private final String FRAGMENT_CUSTOM_GRAPH_TAG = "FRAGMENT_CUSTOM_GRAPH_TAG";

    /**
     * No id extra is put, so onCreate falls back to an id of -1 and uses the type given here.
     */
    public static void createSession(Activity activity, int sessionType) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_SESSION_TYPE, sessionType);
        LaunchIntent.start(activity, CreateCustomSessionActivity.class, bundle);
    }

    /**
     * No type extra is put, so the type comes from the stored session or falls back to the default
     * in onCreate.
     */
    public static void editSession(Activity activity, int sessionId) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_SESSION_ID, sessionId);
        LaunchIntent.start(activity, CreateCustomSessionActivity.class, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom_session);
        Intent i = getIntent();
        // -1 stands in when the id extra is absent, which is the case for every createSession
        // launch.
        int sessionId = i.getIntExtra(EXTRA_SESSION_ID, -1);
        // The default of 10 applies when no type extra was given, as with editSession.
        int sessionType = i.getIntExtra(EXTRA_SESSION_TYPE, 10);
        SessionModel session = SessionModel.findSessionById(sessionId);
        // When a stored session with a type is found, its type overrides the extra, so editing
        // always uses the saved type.
        if (session != null && session.getSessionType() != null) {
            sessionType = session.getSessionType().getType();
        }
        // After recreation the framework has already restored the fragment, so the restored
        // instance is reused and goToCustomFragment does not build a new one.
        if (savedInstanceState != null) {
            mCustomSessionFragment = (CustomSessionFragment) mFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        }
        goToCustomFragment(sessionId, sessionType);

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initModels() {

    }

    @Override
    public void onDurationSelected(String tag, long value) {
        // The fragment is looked up by tag on each callback rather than taken from the field,
        // because the field can be stale after recreation or after the container was swapped.
        mCustomSessionFragment = (CustomSessionFragment) mFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (mCustomSessionFragment != null) {
            mCustomSessionFragment.setWarmTime(tag, value);
        }
    }

    @Override
    public void onSessionSetUpdated(SessionSetModel setUpdated) {
        // If nothing is attached under the tag, the updated set is dropped.
        CustomSessionFragment customSessionFragment = (CustomSessionFragment) mFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (customSessionFragment != null) {
            customSessionFragment.updateSessionSet(setUpdated);
        }
    }

    @Override
    public void onCopy(int setCount) {
        // The copy count is passed through unchanged; nothing happens when the fragment is absent.
        mCustomSessionFragment = (CustomSessionFragment) mFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (mCustomSessionFragment != null) {
            mCustomSessionFragment.copySets(setCount);
        }
    }

    /**
     * A fragment is created only when none is held, then placed in the container under
     * FRAGMENT_TAG, which is the tag the dialog callbacks search for.
     */
    public void goToCustomFragment(int sessionId, int sessionTypeValue) {
        if (mCustomSessionFragment == null) {
            mCustomSessionFragment = CustomSessionFragment.newInstance(sessionId, sessionTypeValue);
        }
        // isInLayout is true only for a fragment inflated from a layout tag, and such a fragment
        // cannot be replaced by a transaction.
        if (!mCustomSessionFragment.isInLayout()) {
            mFragmentManager.beginTransaction().replace(R.id.container, mCustomSessionFragment, FRAGMENT_TAG).commit();
        }
    }

    public void goToCustomGraphFragment(ArrayList<SessionSetUIModel> sessionSetModels, int atPostion) {
        // The keyboard is hidden before the swap so it does not stay open over the graph.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // A new graph fragment is built on each call, so it always shows the list and position
        // passed in.
        mCustomGraphSessionFragment = CustomGraphSessionFragment.newInstance(sessionSetModels, atPostion);
        if (!mCustomGraphSessionFragment.isInLayout()) {
            // replace takes the editing fragment out of the container, and no back-stack entry is
            // added.
            mFragmentManager.beginTransaction().replace(R.id.container, mCustomGraphSessionFragment, FRAGMENT_CUSTOM_GRAPH_TAG).commit();
        }
    }
}
