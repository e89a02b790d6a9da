/*
 * Hands a paused ride to the controller given through setSessionRunningControl, which must be set
 * before any button is pressed because onClick calls mController with no null check. Save takes
 * the collector's history, lets the controller store the ride, runs the achievement check with the
 * segment from the arguments, and then closes the activity. Resume only removes this fragment so
 * the ride screen returns. Discard closes the activity after the controller drops the ride.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.SegmentExploreModel;
import com.qualario.jetblackpro.models.achievement.AchievementManager;
import com.qualario.jetblackpro.utils.sensor.SessionDataCollector;

/**
 * Shown over a paused ride: save it to the history (and check it for new achievements), go back
 * to riding, or throw it away. The ride screen does the work through IFinishSessionRunning.
 */
public class FinishSessionFragment extends BaseFragment {

    /**
     * Each method is called once for its button, before this screen or its activity closes.
     */
    public interface IFinishSessionRunning {
        void saveBlock();

        void resumeBlock();

        void discardBlock();
    }

    private static final String ARG_SEGMENT = "segment";

    private IFinishSessionRunning mController;

    /**
     * With no arguments, save passes a null segment to the achievement check.
     */
    public static FinishSessionFragment newInstance() {
        return new FinishSessionFragment();
    }

    /**
     * A segment ride also competes for the segment's best time.
     */
    public static FinishSessionFragment newInstance(SegmentExploreModel segment) {
        FinishSessionFragment fragment = new FinishSessionFragment();
        Bundle arguments = new Bundle();
        // The segment goes into the arguments as a Serializable and is read back only when save is
        // pressed.
        arguments.putSerializable(ARG_SEGMENT, segment);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setSessionRunningControl(IFinishSessionRunning controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finish_session, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        view.findViewById(R.id.save_btn).setOnClickListener(this);
        view.findViewById(R.id.resume_btn).setOnClickListener(this);
        view.findViewById(R.id.discard_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // The collector lets go of its history when it stops, so it is taken first.
                HistoryModel history = SessionDataCollector.shareInstance().getActiveSession();
                mController.saveBlock();
                // getArguments() is null when the no-argument newInstance was used, which gives a
                // null segment.
                SegmentExploreModel segment = getArguments() == null ? null
                        : (SegmentExploreModel) getArguments().getSerializable(ARG_SEGMENT);
                new AchievementManager(AppApplication.get()).updateAchievementFromHistory(history, segment);
                getActivity().finish();
                break;
            case R.id.resume_btn:
                mController.resumeBlock();
                // Resume removes only this fragment; the activity stays open so the ride can go
                // on.
                finishFragment();
                break;
            case R.id.discard_btn:
                mController.discardBlock();
                getActivity().finish();
                break;
        }
    }

    @Override
    protected boolean isShowActionBar() {
        // The overlay is shown with no action bar.
        return false;
    }
}
