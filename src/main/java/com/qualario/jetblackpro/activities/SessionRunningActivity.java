/*
 * Adds one of two ride fragments under a single tag, so back handling, dialog results and music
 * callbacks can always find it again. The music service is started and bound only when a fragment
 * calls bindMusicService. Its readiness and song changes are forwarded only to the dashboard
 * fragment; a segment ride ignores them. Song broadcasts are received only between onStart and
 * onStop. Back follows a two-step exit on the dashboard and a one-step exit on a segment ride.
 */
package com.qualario.jetblackpro.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.map.SessionSegmentFragment;
import com.qualario.jetblackpro.activities.fragments.session.MainSessionRunningFragment;
import com.qualario.jetblackpro.listeners.AlertListener;
import com.qualario.jetblackpro.listeners.SpinTargetPowerDialogListener;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.SongModel;
import com.qualario.jetblackpro.services.MusicService;

/**
 * Hosts the ride: the dashboard of AppApplication.getSessionSelected(), or the map ride of a Strava
 * segment given as "keygetsegment" or left active in the history. Owns the music service binding.
 */
public class SessionRunningActivity extends BaseActionBarActivity implements SpinTargetPowerDialogListener, AlertListener {
    public static final String EXTRA_SEGMENT = "keygetsegment";
    private static final String FRAGMENT_TAG = "SESSION_RUNNING";
    private static final String PERMISSION_MUSIC = "com.qualario.cycling.permission.ALLOW";

    private MusicService mMusicService;
    private boolean mMusicBound;

    private final ServiceConnection mMusicConnection = new ServiceConnection() {
        // Binding completes asynchronously, so getMusicService returns null until this runs; the
        // fragment is told here that the service is ready.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicService = ((MusicService.MusicBinder) service).getService();
            MainSessionRunningFragment fragment = getRunningFragment();
            if (fragment != null) {
                fragment.connectedMusicService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMusicService = null;
        }
    };

    /**
     * Passes the "song" extra to the dashboard; during a segment ride getRunningFragment returns
     * null and the broadcast is dropped.
     */
    private final BroadcastReceiver mSongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainSessionRunningFragment fragment = getRunningFragment();
            if (fragment != null) {
                fragment.updateSong((SongModel) intent.getSerializableExtra("song"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_one_fragment);
        // No instance state is kept by the base class, so the ride fragment is always added anew.
        HistoryModel activeSession = HistoryModel.getActiveSession();
        // The map ride is used when the intent names a segment, or when the unfinished session in
        // the history is a segment ride. For example, reopening the ride screen with no extra
        // during an active segment ride still shows the map.
        boolean segmentRide = getIntent().hasExtra(EXTRA_SEGMENT) || (activeSession != null && activeSession.isSegment());
        Fragment fragment = segmentRide ? new SessionSegmentFragment() : new MainSessionRunningFragment();
        mFragmentManager.beginTransaction().replace(R.id.container, fragment, FRAGMENT_TAG).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MusicService.ACTION_FROM_MUSIC_SERVICE);
        // The overload that takes export flags exists from API 33. RECEIVER_NOT_EXPORTED limits
        // delivery to this app, and PERMISSION_MUSIC is required of the sender on both branches.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mSongReceiver, filter, PERMISSION_MUSIC, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mSongReceiver, filter, PERMISSION_MUSIC, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so the receiver is registered exactly while the
        // activity is started.
        unregisterReceiver(mSongReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The music service is started as well as bound, so the song list outlives the screens
        // shown over the dashboard; it stops with the ride.
        if (isFinishing()) {
            stopService(new Intent(this, MusicService.class));
        }
    }

    public void bindMusicService() {
        if (!mMusicBound) {
            Intent intent = new Intent(this, MusicService.class);
            // Starting the service before binding lets it outlive unbindMusicService; only the
            // stopService call in onDestroy ends it.
            startService(intent);
            // bindService returns false when the service cannot be bound; the flag then stays
            // false, so a later call tries again.
            mMusicBound = bindService(intent, mMusicConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindMusicService() {
        if (mMusicBound) {
            unbindService(mMusicConnection);
            mMusicBound = false;
            // unbindService does not call onServiceDisconnected, so the reference is cleared here.
            mMusicService = null;
        }
    }

    public MusicService getMusicService() {
        return mMusicService;
    }

    /**
     * The first back shows the way to the home page, the second one finishes the ride. A segment
     * ride finishes at once; a screen shown over the ride is closed.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = mFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        // isVisible is false while another screen covers the ride, so back then falls through to
        // super and closes that screen.
        if (fragment instanceof MainSessionRunningFragment && fragment.isVisible()) {
            MainSessionRunningFragment runningFragment = (MainSessionRunningFragment) fragment;
            if (runningFragment.isNavigationToHomePageShowing()) {
                runningFragment.finishAction();
            } else {
                runningFragment.showNavigationToHomePage();
            }
        } else if (fragment instanceof SessionSegmentFragment && fragment.isVisible()) {
            ((SessionSegmentFragment) fragment).finishAction();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onOkClick(int targetWattage) {
        MainSessionRunningFragment fragment = getRunningFragment();
        if (fragment != null) {
            fragment.setTargetPower(targetWattage, false);
        }
    }

    @Override
    public void onPositiveClick(Dialog dlg, String textbox) {
        Fragment fragment = mFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        // Only the segment ride's target-reached alert is acted on; positive clicks on any other
        // alert do nothing.
        if (SessionSegmentFragment.TAG_REACHED_TARGET_DIALOG.equals(textbox) && fragment instanceof SessionSegmentFragment) {
            ((SessionSegmentFragment) fragment).confirmTargetReached();
        }
    }

    @Override
    public void onNegativeClick(Dialog dlg, String textbox) {
    }

    private MainSessionRunningFragment getRunningFragment() {
        Fragment fragment = mFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        return fragment instanceof MainSessionRunningFragment ? (MainSessionRunningFragment) fragment : null;
    }
}
