/*
 * Loads the session by id in onCreate and fills its texts once the view exists. Between onStart
 * and onStop it listens for S3 download broadcasts and calls checkDownloaded, which either
 * attaches the progress bar to a download already running or starts an asynchronous check whose
 * result picks the control to show. showState always leaves exactly one of the progress bar, the
 * download button and the run button visible. Download starts a task through the activity's
 * S3DownloadManager; run puts the session in AppApplication and opens SessionRunningActivity.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.apis.amazon.S3DownloadManager;
import com.qualario.jetblackpro.apis.amazon.S3Task;
import com.qualario.jetblackpro.listeners.SessionCheckingDownloadedListener;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;
import com.qualario.jetblackpro.widgets.CircularProgressBar;

/**
 * Details of one session. A session whose file is not on the device is downloaded from S3 here;
 * a downloaded one is ridden.
 */
public class SessionDetailFragment extends BaseFragment {

    private static final String ARG_SESSION_ID = "session_id";

    private SessionModel mSession;
    private CircularProgressBar mProgressBar;
    private View mDownloadButton;
    private View mRunButton;
    /**
     * The latest check started by checkDownloaded, replaced on every call; onStop cancels it.
     */
    private AsyncTask<Void, Void, Boolean> mCheckingTask;

    /**
     * Any download that ends makes this screen check its own session again.
     */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (S3DownloadManager.ACTION_DOWNLOAD_SESSION_FAIL.equals(intent.getAction())) {
                ToastUtil.show(R.string.session_download_failed);
            }
            // Success and failure both lead to a new check, and so does a broadcast from another
            // session's download, so the buttons always come from the current state.
            checkDownloaded();
        }
    };

    public static SessionDetailFragment newInstance(int sessionId) {
        SessionDetailFragment fragment = new SessionDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SESSION_ID, sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is looked up once; the views and the clicks all use this instance.
        mSession = SessionModel.findSessionById(getArguments().getInt(ARG_SESSION_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews is called here because it needs getView(), which exists once onCreateView has
        // returned.
        initViews(getView());
    }

    @Override
    protected void initViews(View view) {
        ((TextView) view.findViewById(R.id.title_txt)).setText(mSession.getTitleTrans());
        ((TextView) view.findViewById(R.id.info_txt)).setText(
                getString(R.string.session_detail_info, mSession.getLevel(), mSession.getLength()));
        ((TextView) view.findViewById(R.id.detail_txt)).setText(mSession.getDetailTrans());
        mProgressBar = view.findViewById(R.id.progress_bar);
        mDownloadButton = view.findViewById(R.id.download_btn);
        mDownloadButton.setOnClickListener(this);
        // No purchase is made in the app, so a session that needs one is never downloaded.
        mDownloadButton.setEnabled(!mSession.isRequirePurchase() || mSession.isPurchased());
        mRunButton = view.findViewById(R.id.run_btn);
        mRunButton.setOnClickListener(this);
    }

    @Override
    protected String getTitle() {
        return mSession.getTitleTrans();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered in onStart and removed in onStop, so broadcasts are handled
        // only while the screen is started; the check on every start covers downloads that ended
        // while it was stopped.
        IntentFilter filter = new IntentFilter(S3DownloadManager.ACTION_DOWNLOAD_SESSION_SUCCESS);
        filter.addAction(S3DownloadManager.ACTION_DOWNLOAD_SESSION_FAIL);
        LocalBroadcastManager.getInstance(AppApplication.get()).registerReceiver(mDownloadReceiver, filter);
        checkDownloaded();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(AppApplication.get()).unregisterReceiver(mDownloadReceiver);
        if (mCheckingTask != null) {
            // Only the latest check is cancelled.
            mCheckingTask.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.download_btn:
                // The bar is reset before the task starts, so a new download does not start from
                // an old value.
                mProgressBar.setProgress(0);
                getDownloadManager().startDownload(mProgressBar, mSession);
                // Only the progress bar is visible until a broadcast leads to a new check.
                showState(true, false);
                break;
            case R.id.run_btn:
                // No session is passed in the launch call; it is set on AppApplication first.
                AppApplication.get().setSessionSelected(mSession);
                LaunchIntent.start(getActivity(), SessionRunningActivity.class);
                break;
            default:
                super.onClick(view);
                break;
        }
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
     * A download still running for this session shows its progress here; otherwise the file is
     * checked against S3.
     */
    private void checkDownloaded() {
        S3Task task = getDownloadManager().getTaskDownload(mSession);
        // A task that is still running gets this screen's progress bar, so the progress shows
        // again after the screen comes back.
        if (task != null) {
            task.setProgressView(mProgressBar);
            showState(true, false);
            return;
        }
        // The check result is delivered to the listener, which shows the run button if the file is
        // there and the download button if it is not.
        mCheckingTask = mSession.checkDownloaded(new SessionCheckingDownloadedListener() {
            @Override
            public void onChecked(boolean downloaded) {
                showState(false, downloaded);
            }
        });
    }

    private void showState(boolean downloading, boolean downloaded) {
        mProgressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        // For example, showState(false, true) shows only the run button, and showState(false,
        // false) shows only the download button.
        mDownloadButton.setVisibility(!downloading && !downloaded ? View.VISIBLE : View.GONE);
        mRunButton.setVisibility(!downloading && downloaded ? View.VISIBLE : View.GONE);
    }

    private S3DownloadManager getDownloadManager() {
        // The host activity must be a BaseActionBarActivity, or this cast throws.
        return S3DownloadManager.getInstance((BaseActionBarActivity) getActivity());
    }
}
