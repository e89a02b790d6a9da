/*
 * Runs the dashboard screen shown while a training session plays. It loads the session's progress
 * data and prepares the shared SessionDataCollector, then lays the measurement views out as rows
 * of tiles or graphs, or as a grid of circular dials, depending on the chosen style and the screen
 * orientation. The play/pause, rewind, fast-forward and finish controls drive both the collector
 * and the activity's MusicService. Event-bus notifications for time ticks, stop, auto start/stop
 * and the recovery test feed back into that same flow. For ERG and resistance sessions it sends
 * target power or resistance levels to the trainer through the hardware service, and a chain of
 * first-run dialogs and tooltips plus a timed recovery test run on a Handler and on Timer tasks
 * that hop back to the UI thread.
 */
package com.qualario.jetblackpro.activities.fragments.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.ByteArrayDownloader;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.SessionTrainerActivity;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.base.HardwareConnectorFragment;
import com.qualario.jetblackpro.customviews.AGCircularMaxAveCurrentControl;
import com.qualario.jetblackpro.customviews.APGTrainerResistanceView;
import com.qualario.jetblackpro.customviews.IRCMeasurementGraphView;
import com.qualario.jetblackpro.customviews.IRCMeasurementView;
import com.qualario.jetblackpro.customviews.IRCTargetPowerView;
import com.qualario.jetblackpro.dialogs.SpinTargetPowerDialog;
import com.qualario.jetblackpro.graph.ChartViewFactory;
import com.qualario.jetblackpro.graph.GoalChart;
import com.qualario.jetblackpro.listeners.SessionCheckingDownloadedListener;
import com.qualario.jetblackpro.listeners.SessionProgressDataCallback;
import com.qualario.jetblackpro.listeners.SetTargetPowerListener;
import com.qualario.jetblackpro.models.APGJBTrainerResistanceCSVView;
import com.qualario.jetblackpro.models.APGJBTrainerResistanceView;
import com.qualario.jetblackpro.models.APGQualaRioTrainerPowerEquations;
import com.qualario.jetblackpro.models.APGTrainerResistanceData;
import com.qualario.jetblackpro.models.AthleteModel;
import com.qualario.jetblackpro.models.DeviceInfoModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionProgressDataModel;
import com.qualario.jetblackpro.models.SongModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.TypeModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.services.MusicService;
import com.qualario.jetblackpro.tooltip.ToolTip;
import com.qualario.jetblackpro.tooltip.ToolTipRelativeLayout;
import com.qualario.jetblackpro.tooltip.ToolTipView;
import com.qualario.jetblackpro.utils.DashboardLayoutViewHandler;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.NavigationUtil;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.hardware.DeviceUtil;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.SessionDataCollector;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.text.DateUtil;
import com.qualario.jetblackpro.utils.text.StringUtil;
import com.qualario.jetblackpro.widgets.ProgressDataMarqueeLabel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainSessionRunningFragment extends HardwareConnectorFragment implements
        ToolTipView.OnToolTipViewClickedListener {

    /**
     * Keys passed to UserDefaults.isHelp/setHelp. showHelp checks them in the order of its
     * if-chain, shows one tooltip for the first key still set, and clears that key, so each tip
     * appears once.
     */
    private class PreferenceKeys {
        public static final String DASHBOARD_SETTING_HELP = "dashboard_setting_help";
        public static final String DASHBOARD_GRAPH_HELP = "dashboard_graph_help";
        public static final String DASHBOARD_START_HELP = "dashboard_start_help";
        public static final String DASHBOARD_FINISH_HELP = "dashboard_finish_help";
        public static final String DASHBOARD_PROGRESS_HELP = "dashboard_progress_help";
    }

    /**
     * Dashboard style codes. animateViewsIntoPlaceSwap cycles them 0 → 1 → 2 → 0, and
     * saveCurrentDashboardStyle stores the same number, except that sessions of type 1 are stored
     * as 3.
     */
    public static final int IRCDashBoardStyleFlashDials = 0;
    public static final int IRCDashBoardStyleTiles = 1;
    public static final int IRCDashBoardStyleGraphs = 2;

    /**
     * Null unless the host activity implements OnStopSessionListener, in which case discardSession
     * and finishSession skip the callback.
     */
    private OnStopSessionListener onStopSessionCallback;

    /**
     * Takes the activity as the stop callback only when it implements the interface, so any host
     * activity can show this fragment.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnStopSessionListener) {
            onStopSessionCallback = (OnStopSessionListener) activity;
        }
    }

    /**
     * Called on the host activity after a music session is saved or discarded from the finish
     * screen.
     */
    public interface OnStopSessionListener {
        public void onStopSession();
    }

    /**
     * started becomes true after the first successful start of collection and is not reset here.
     * running flips on each play/pause and is re-read from the collector when the view is
     * recreated.
     */
    protected boolean started = false;
    protected boolean running = false;
    /**
     * While true, progressViews returns only the recovery-test views (plus heart rate if present),
     * so the dashboard shows the countdown instead of the normal layout.
     */
    boolean inRecoveryTest = false;

    /**
     * Guards that make the recovery prepare, question and reminder steps run at most once per
     * fragment instance. Each is set on the first call and is not cleared in this class.
     */
    boolean recoveryTestRun;
    boolean recoveryTestQuestionAsked;
    boolean recoveryTestReminderAsked;

    SessionModel session;
    DashboardLayoutViewHandler layoutHandler;
    SessionDataCollector mSessionDataCollector;
    /**
     * Copied from the recovery-test notification bundle. It chooses which views the recovery test
     * shows and whether the result must be typed in by hand.
     */
    boolean haveHeartRate = false;
    /**
     * Created only in showAlertRecoveryTest when there is no heart rate, then read by that
     * dialog's OK handler.
     */
    EditText editText;
    /**
     * Set when a scrub starts and cleared once scrubbing speeds up. On release in a type 3
     * session, a value still true means a short press, which skips a track.
     */
    boolean changeTrack = false;
    /**
     * True while the recovery question dialog is open, so playingHasFinished leaves the collector
     * alone and does not jump to the finish screen.
     */
    boolean askingForRecoveryTest = false;

    private ImageView mFinishImage;
    private ImageView mStartPauseImage;
    private ImageView mSettingImage;
    private ImageView mChooseGraphImage;
    private ImageView mRewindImage;
    /**
     * Toggle states used by rewindAction and fastForwardAction to alternate between start and stop
     * on each call.
     */
    private boolean rewind = false;
    private ImageView mFastForwardImage;
    private boolean fastForward = false;

    /**
     * Current dashboard style, one of the IRCDashBoardStyle codes. It selects the view list in
     * progressViews and the layout path in layoutViewForOrientation.
     */
    protected int dashboardViewStyle = IRCDashBoardStyleFlashDials;

    /**
     * Ticks since the last scrub speed-up. It is shared by the rewind and fast-forward timer
     * tasks, which run on the Timer thread.
     */
    float scrubbAccelerateCount;
    /**
     * The single active scrub timer. When it is non-null, the scrub start methods return early, so
     * holding a second button does not stack timers.
     */
    Timer adjustTimer;
    /**
     * Drives the 10-second countdown text of the recovery question and reminder dialogs.
     */
    Timer cancelTimer;
    /**
     * Drives the 5-second countdown before the recovery test begins.
     */
    Timer prepareTimer;

    /**
     * Measurement views rebuilt on every onResume by createDataViews and handed to
     * DashboardLayoutViewHandler in setupDataViews.
     */
    IRCMeasurementView timeView;
    IRCMeasurementView distanceView;
    IRCMeasurementView cadenceView;
    IRCMeasurementView speedView;
    IRCMeasurementView powerView;
    IRCMeasurementView heartRateView;
    IRCMeasurementView caloriesView;
    IRCMeasurementView testView;
    IRCMeasurementView recoveryTestView;

    /**
     * Graph versions of power, speed, cadence and heart rate. updateMaxTimeCsv sets their time
     * axis to the last progress-data time.
     */
    IRCMeasurementGraphView powerGraphView;
    IRCMeasurementGraphView speedGraphView;
    IRCMeasurementGraphView cadenceGraphView;
    IRCMeasurementGraphView heartRateGraphView;

    /**
     * Goal and gear views. Some are removed from the handler lists for free-riding and spin
     * sessions in setupDataViews.
     */
    IRCMeasurementView goalIntensity;
    IRCMeasurementView goalRPMView;
    IRCMeasurementView goalPREView;
    IRCMeasurementView gearIndicatorView;
    /**
     * Created only in ERG mode by initSmartTrainerViews. It shows the last target power the
     * trainer accepted.
     */
    IRCTargetPowerView targetPowerView;

    ProgressDialog mProgressDialog;

    protected View mRootView;
    private View mMusicLayout;
    private ImageView mMusicCoverImage;
    private DisplayImageOptions mMusicCoverImageLoader;

    private TextView mMusicTitle;
    private TextView mMusicAlbum;
    private TextView mMusicArtist;
    private List<SongModel> songs;

    /**
     * Circular dials used only by the flash-dials layout. layoutQualaRioDialsForOrientation tells
     * them apart from plain views by exact class.
     */
    AGCircularMaxAveCurrentControl speedControl;
    AGCircularMaxAveCurrentControl powerControl;
    AGCircularMaxAveCurrentControl heartRateControl;
    AGCircularMaxAveCurrentControl cadenceControl;
    RelativeLayout viewContainer;
    RelativeLayout graphCadenceLayout;
    /**
     * Held so onStop can drop the reference while progress data is still loading.
     */
    private SessionProgressDataCallback mSessionProgressCallback;

    /**
     * Created only in resistance mode. It lets the rider change the trainer level unless the
     * session is a custom resistance one.
     */
    APGJBTrainerResistanceView resistanceEditableView;

    /**
     * Resistance view registered under slot 13 in the data and graph lists. progressViews drops it
     * when shouldHide() is true.
     */
    APGTrainerResistanceView trainerResistanceView;
    /**
     * Makes the end-of-custom-session handling navigate to the finish screen only once. Outside
     * callers can read or reset it through the accessors below.
     */
    private boolean askedCustomSessionReachTime;

    /**
     * Goal chart built once progress data has loaded. It stays null until then, which
     * handleTimeNotification checks.
     */
    private GoalChart mGoalChart;
    /**
     * Handler created in initModels during onCreate. It serialises the first-run dialog chain and
     * the 125 ms fade steps.
     */
    private Handler mHandler;
    private ProgressDataMarqueeLabel mScrollingText;
    /**
     * setRetainInstance keeps this object across configuration changes, so running, started, the
     * timers and the collector reference survive rotation, and initModels runs once per instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        initModels(savedInstanceState);
    }

    @Override
    protected void initModels(Bundle savedInstanceState) {
        session = AppApplication.get().getSessionSelected();
        layoutHandler = DashboardLayoutViewHandler.getInstance();
        mSessionDataCollector = SessionDataCollector.getInstance(getActivity());
        top = kTop;

        if (HistoryModel.getActiveSession() != null) {
            ToastUtil.show(R.string.should_now_be_ready_to_restart);
        }

        mHandler = new Handler();
        askedCustomSessionReachTime = false;
    }

    /**
     * Rewind and fast-forward use touch listeners so they act as press-and-hold buttons. Returning
     * true on ACTION_DOWN is needed for the view to receive the matching ACTION_UP that stops the
     * scrub.
     */
    @Override
    protected void initViews(View rootView) {
        rootView.findViewById(R.id.setting_image).setOnClickListener(this);
        rootView.findViewById(R.id.choose_graph_type_image).setOnClickListener(this);
        rootView.findViewById(R.id.finish_image).setOnClickListener(this);
        rootView.findViewById(R.id.rewind_image).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rewindStartAction();
                        return true;
                    case MotionEvent.ACTION_UP:
                        rewindStopAction();
                        return true;
                }

                return false;
            }
        });
        rootView.findViewById(R.id.start_pause_image).setOnClickListener(this);
        rootView.findViewById(R.id.fast_forward_image).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    fastForwardStartAction();
                    return true;
                case MotionEvent.ACTION_UP:
                    fastForwardStopAction();
                    return true;
                }

                return false;
            }
        });

        // Marquee label that shows progress text for the session. Scrolling stays off until the
        // session is prepared or running.
        mScrollingText = (ProgressDataMarqueeLabel) rootView.findViewById(R.id.scrolling_text);
        mScrollingText.setHorizontallyScrolling(false);
        mScrollingText.setSesison(session);
        mScrollingText.setFadingEdgeLength(10);
        mScrollingText.setShadowLayer(1, 0, -1, Color.BLACK);
        mScrollingText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        mStartPauseImage = (ImageView) rootView.findViewById(R.id.start_pause_image);
        mFinishImage = (ImageView) rootView.findViewById(R.id.finish_image);
        mSettingImage = (ImageView) rootView.findViewById(R.id.setting_image);
        mChooseGraphImage = (ImageView) rootView.findViewById(R.id.choose_graph_type_image);
        mRewindImage = (ImageView) rootView.findViewById(R.id.rewind_image);
        mFastForwardImage = (ImageView) rootView.findViewById(R.id.fast_forward_image);

        viewContainer = (RelativeLayout) rootView.findViewById(R.id.view_container);
        graphCadenceLayout = (RelativeLayout) rootView.findViewById(R.id.graph_cadence_container);

        // Syncs the play/pause icon with running as soon as the button reference exists.
        setState();

        mMusicLayout = rootView.findViewById(R.id.music_layout);
        mMusicCoverImage = (ImageView)rootView.findViewById(R.id.music_cover_img);
        mMusicTitle = (TextView)rootView.findViewById(R.id.title_text);
        mMusicAlbum = (TextView)rootView.findViewById(R.id.album_text);
        mMusicArtist = (TextView)rootView.findViewById(R.id.artist_text);

        // Container the help tooltips attach to. addToolTipView needs it.
        mToolTipFrameLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltip_layout);
    }

    /**
     * initSmartTrainerViews must run after mRootView is inflated and before any layout, because
     * the layout code subtracts the target-power strip height when that strip is visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ON_CREATE_VIEW__________________________________________");

        mRootView = inflater.inflate(R.layout.fragment_session_running, container, false);
        initSmartTrainerViews();
        initViews(mRootView);

        // Scripted sessions keep the buttons disabled until progress data is loaded, and
        // prepareSessionForCollecting enables them again. CSV-only sessions skip the download
        // check.
        if (!session.isFreeRiding()) {
            enabledButtons(false);
            mMusicLayout.setVisibility(View.INVISIBLE);

            if (session.onlyCsv()) {
                loadSessionProgressData();
            } else {
                checkSessionData();
            }
        } else {
            // Free riding has no script, so the music panel gets a fixed height, the scrolling
            // text and goal chart are hidden, the shared progress data is cleared, and the
            // collector is prepared right away.
            mMusicLayout.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mMusicLayout
                    .getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.cadence_music_free_riding_height);
            mMusicLayout.setLayoutParams(params);
            mRootView.findViewById(R.id.scrolling_text_layout).setVisibility(View.GONE);
            graphCadenceLayout.setVisibility(View.GONE);
            SessionProgressDataModel.clearData();
            mSessionDataCollector.prepareCollecting(session);
        }

        // After recreation the collector singleton may still be collecting, so running is
        // re-synced from it before the icon is drawn.
        checkPlayingSession();
        running = SessionDataCollector.shareInstance().isCollecting();
        setState();

        return mRootView;
    }

    /**
     * Shows the target-power strip only for ERG or resistance sessions and fills it with the
     * matching control. Other sessions hide it and return, which also shrinks no layout height
     * later.
     */
    private void initSmartTrainerViews() {
        LinearLayout ln = (LinearLayout) mRootView.findViewById(R.id.ln_target_power);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (session.isERGMode() || session.isResistanceMode()) {
            ln.setVisibility(View.VISIBLE);
        } else {
            ln.setVisibility(View.GONE);
            return;
        }

        if (session.isERGMode()) {
            targetPowerView = new IRCTargetPowerView(getActivity());
            // Forces a send of the last known target power (0 when no sensor service is bound yet)
            // so the view reflects the trainer state.
            setTargetPower(getCurrentTargetPower(), true);
            targetPowerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Custom ERG sessions take their power from the progress data, so tapping does
                    // not open the manual picker for them.
                    if (session != null && !session.isERGCustom()) {
                        openTargetPowerDialog(getCurrentTargetPower());
                    }
                }
            });
            ln.addView(targetPowerView, lp);
        } else if (session.isResistanceMode()) {
            // Custom resistance sessions are locked. Any change made by the rider goes to the
            // collector and to the resistance field, so a recreated view keeps the level.
            resistanceEditableView = new APGJBTrainerResistanceView(getActivity());
            if (session.isResistanceCustom()) {
                resistanceEditableView.setNotEditable();
            } else {
                resistanceEditableView.setEditable();
            }
            resistanceEditableView.setTrainerDelegate(new APGTrainerResistanceView.APGChangeTrainerResistanceDelegate() {
                @Override
                public void resistanceChanged(int resistance) {
                    mSessionDataCollector.setTrainerResistanceSetting(resistance);
                    MainSessionRunningFragment.this.resistance = resistance;
                }
            });
            // Seeds the collector with the view's starting level before any change is made.
            mSessionDataCollector.setTrainerResistanceSetting(resistanceEditableView.getResistance());
            ln.addView(resistanceEditableView, lp);
        }
    }

    /**
     * Removes any earlier dialog with the same tag so only one picker exists, and adds it to the
     * back stack so Back dismisses it.
     */
    private void openTargetPowerDialog(int currentTargetPower) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("target_power_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        SpinTargetPowerDialog newFragment = SpinTargetPowerDialog.newInstance(currentTargetPower);
        newFragment.show(ft, "target_power_dialog");
    }

    /**
     * Skips the send when the value equals the last one sent, unless forceUpdate is set. For
     * example, an ERG interval of 200 W after 200 W was sent does nothing, while 250 W is sent.
     * Nothing happens until mSensorService is bound.
     */
    public void setTargetPower(final int targetPower, final boolean forceUpdate) {
        if (targetPower == getCurrentTargetPower() && !forceUpdate) {
            return;
        }

        if (mSensorService == null) return;
        // The result arrives through the listener. onSuccess hops to the UI thread and returns
        // early if the fragment is detached.
        mSensorService.getFeControl().setTargetPower(targetPower, new SetTargetPowerListener() {
            @Override
            public void onSuccess(final int i) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        targetPowerView.hasSmartTrainerConnected();
                        targetPowerView.setValue(String.valueOf(i));
                        updateCurrentResistance();
                    }
                });
            }

            @Override
            public void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel) {

                String errorMsg;
                switch (errorSend) {
                    case PLUGIN_SERVICE_UPGRADE_REQUIRED:
                        errorMsg = AppApplication.get().getString(R.string.plugin_service_upgrade_required);
                        break;

                    case REQUEST_NOT_ACCEPTED_BY_TRAINER:
                        errorMsg = AppApplication.get().getString(R.string.request_not_accepted_by_trainer);
                        break;

                    default:
                        errorMsg = AppApplication.get().getString(R.string.request_failed_to_be_sent);
                        break;
                }

                ToastUtil.showWithLimitTime(AppApplication.get().getString(
                        R.string.fitness_set_target_power_error,
                        sensorModel.getName(), sensorModel.getProtocolTypeString(), errorMsg), 30000L);
            }

            @Override
            public void onErrorDeviceNotFound() {
                targetPowerView.noSmartTrainerConnected();
                targetPowerView.setValue(String.valueOf(targetPower));
            }

            @Override
            public void onStartAgain() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTargetPower(targetPower, forceUpdate);
                    }
                }, 5000);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hides the action bar so the dashboard gets the full height that the layout code
        // measures.
        super.onActivityCreated(savedInstanceState);

        // start by hiding the actionbar
        getActivity().getActionBar().hide();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onHardwareConnectorServiceConnected(HardwareConnectorService service) {
        if (mSessionDataCollector != null) {
            mSessionDataCollector.setSensorService(service);
        }

        if (resistanceEditableView != null) {
            resistanceEditableView.setSensorService(mSensorService);
            if (session.isResistanceDefault()) {
                resistanceEditableView.sendResistanceToTrainer(4, false);
            }
        }

        if (trainerResistanceView instanceof APGJBTrainerResistanceCSVView) {
            ((APGJBTrainerResistanceCSVView)trainerResistanceView).setSensorService(mSensorService);
        }

        updateUserConfiguration();
        updateCurrentResistance();
    }

    /**
     * Only ERG and resistance sessions push the user configuration to the fitness control.
     */
    private void updateUserConfiguration() {
        if (session == null || (!session.isERGMode() && !session.isResistanceMode())) return;
        if (mSensorService != null) {
            mSensorService.getFeControl().updateUserConfiguration();
        }
    }

    /**
     * A last level of 0 or less counts as nothing sent yet, so the editable view keeps its own
     * value.
     */
    public void updateCurrentResistance() {
        if (mSensorService == null) return;
        int lastResistance = mSensorService.getLastResistanceLevelSent();
        if (lastResistance > 0 && resistanceEditableView != null) {
            resistanceEditableView.setResistance(lastResistance);
            resistanceEditableView.updateCurrentResistanceValue();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity instanceof SessionRunningActivity) {
            ((SessionRunningActivity)activity).bindMusicService();
        }
        updateButtonImage();

        createDataViews();
        setupDataViews();
        setState();
        showProgressViews();
        updateMaxTimeCsv();
        // Re-sends the resistance shown by the newly created view to the collector.
        int resistance = trainerResistanceView.getResistance();
        mSessionDataCollector.setTrainerResistanceSetting(resistance);
        layoutViewForOrientation(getScreenOrientation());
        registerListener();
    }

    @Override
    public void onPause() {
        super.onPause();

        layoutHandler.saveSettingsToFile();
        if (adjustTimer != null) {
            adjustTimer.cancel();
            adjustTimer = null;
        }

        unregisterListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mCheckSessionDataTask != null) {
            mCheckSessionDataTask.cancel(true);
        }

        mSessionProgressCallback = null;

        Activity activity = getActivity();
        if (activity instanceof SessionRunningActivity) {
            ((SessionRunningActivity)activity).unbindMusicService();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (resistanceEditableView != null) {
            resistanceEditableView.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_image:
                saveCurrentDashboardStyle();
                navigateToConfigurationScreen();
                break;
            case R.id.choose_graph_type_image:
                changeGraphType();
                break;
            case R.id.finish_image:
                finishAction();
                break;
            case R.id.rewind_image:
                rewindAction();
                break;
            case R.id.start_pause_image:
                startPauseAction();
                break;
            case R.id.fast_forward_image:
                fastForwardAction();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the style as a number: 3 for sessions of type 1, otherwise the same 0, 1 or 2 code as
     * the current style.
     */
    private void saveCurrentDashboardStyle() {
        if (session.getSessionType().getType() == 1) {
            AppApplication.get().setDashboardViewStyle(3);
        } else {
            switch (dashboardViewStyle) {
                case IRCDashBoardStyleFlashDials:
                    AppApplication.get().setDashboardViewStyle(0);
                    break;
                case IRCDashBoardStyleTiles:
                    AppApplication.get().setDashboardViewStyle(1);
                    break;
                case IRCDashBoardStyleGraphs:
                    AppApplication.get().setDashboardViewStyle(2);
                    break;
            }
        }
    }

    /**
     * Replaces this fragment with the configuration screen through the host activity's
     * switchContent.
     */
    private void navigateToConfigurationScreen() {
        if (getActivity() instanceof BaseActionBarActivity) {
            SessionRunningConfigureFragment fragment = new SessionRunningConfigureFragment();
            ((BaseActionBarActivity) getActivity()).switchContent(fragment, true);
        }
    }

    /**
     * Runs three steps 125 ms apart on mHandler: fade out, swap visibility, then fade in and lay
     * out again. Because progressViews is read at each step, a change to inRecoveryTest made
     * before the call shows up by the second step.
     */
    private void animateViewsIntoPlace() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setAlpha(0.0f);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressViews();
                        setAlpha(0.0f);
                        showProgressViews();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setAlpha(1.0f);
                                layoutViewForOrientation(getScreenOrientation());
                            }
                        }, 125);
                    }
                }, 125);
            }
        }, 125);
    }

    /**
     * Same 375 ms sequence, but the style advances between hiding and showing, so the old view set
     * is hidden and the new set is shown and laid out.
     */
    private void animateViewsIntoPlaceSwap() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setAlpha(0.0f);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressViews();
                        switch (dashboardViewStyle) {
                            case IRCDashBoardStyleFlashDials:
                                dashboardViewStyle = IRCDashBoardStyleTiles;
                                break;

                            case IRCDashBoardStyleTiles:
                                dashboardViewStyle = IRCDashBoardStyleGraphs;
                                break;

                            case IRCDashBoardStyleGraphs:
                                dashboardViewStyle = IRCDashBoardStyleFlashDials;
                                break;
                        }

                        setAlpha(0.0f);
                        showProgressViews();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setAlpha(1.0f);
                                layoutViewForOrientation(getScreenOrientation());
                            }
                        }, 125);
                    }
                }, 125);
            }
        }, 125);
    }

    /**
     * The icon shows the style the next tap will switch to: dials show the grid icon, tiles the
     * bar icon and graphs the dial icon. Type 1 sessions use the bar icon.
     */
    private void updateButtonImage() {
        if (session.getSessionType() != null && session.getSessionType().getType() == 1) {
            mChooseGraphImage.setImageResource(R.drawable.ic_graph_bar);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (dashboardViewStyle) {
                        case IRCDashBoardStyleFlashDials:
                            mChooseGraphImage.setImageResource(R.drawable.ic_grid);
                            break;

                        case IRCDashBoardStyleTiles:
                            mChooseGraphImage.setImageResource(R.drawable.ic_graph_bar);
                            break;

                        case IRCDashBoardStyleGraphs:
                            mChooseGraphImage.setImageResource(R.drawable.ic_dial);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Called before the style advances, which happens 250 ms later in the swap. It sets the icon
     * that updateButtonImage would show once the swap lands; for example, from dials the style
     * becomes tiles and the bar icon appears.
     */
    private void setToggleButtonImage() {
        if (session.getSessionType() != null && session.getSessionType().getType() == 1) {
            mChooseGraphImage.setImageResource(R.drawable.ic_graph_bar);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (dashboardViewStyle) {
                        case IRCDashBoardStyleFlashDials:
                            mChooseGraphImage.setImageResource(R.drawable.ic_graph_bar);
                            break;

                        case IRCDashBoardStyleTiles:
                            mChooseGraphImage.setImageResource(R.drawable.ic_dial);
                            break;

                        case IRCDashBoardStyleGraphs:
                            mChooseGraphImage.setImageResource(R.drawable.ic_grid);
                            break;
                    }
                }
            });
        }
    }

    private void changeGraphType() {
        setToggleButtonImage();
        animateViewsIntoPlaceSwap();
    }

    /**
     * Sets each graph's time axis to the last progress-data time. With no data that time is 0.
     */
    private void updateMaxTimeCsv() {
        int duration = getMaxTimeFromCsv();

        if (powerGraphView != null) {
            powerGraphView.setMaxTime(duration);
        }
        if (speedGraphView != null) {
            speedGraphView.setMaxTime(duration);
        }
        if (cadenceGraphView != null) {
            cadenceGraphView.setMaxTime(duration);
        }
        if (heartRateGraphView != null) {
            heartRateGraphView.setMaxTime(duration);
        }
    }

    /**
     * Builds the goal chart from the loaded progress rows and attaches it to the cadence graph
     * container.
     */
    private GoalChart initGoalChart(List<SessionProgressDataModel> data, SessionModel session) {
        mGoalChart = new GoalChart(AppApplication.get(),
                data, session);
        mGoalChart.attachToViewGroup(graphCadenceLayout);
        return mGoalChart;
    }

    /**
     * Returns the time of the last progress row, so rows ending at 3600 give 3600. It returns 0
     * when the list is null or empty.
     */
    private int getMaxTimeFromCsv() {
        int duration = 0;
        if (SessionProgressDataModel.data != null && SessionProgressDataModel.data.size() > 0 ) {
            SessionProgressDataModel data = SessionProgressDataModel.data.get(SessionProgressDataModel.data.size() -1);
            duration = data.getTime();
        }

        return duration;
    }

    /**
     * Keeps the active history only when it belongs to this session's id. Otherwise it is cleared
     * so a different session does not resume it.
     */
    private void checkPlayingSession() {
        HistoryModel history = HistoryModel.getActiveSession();
        if (history != null) {
            SessionModel sessionCheck = history.getHistorySession();
            if (sessionCheck != null && sessionCheck.getId() == session.getId()) {
                return;
            }

            HistoryModel.clearActiveSession();
        }
    }

    /**
     * Pending download check, cancelled before a new one starts and again in onStop.
     */
    private AsyncTask<Void, Void, Boolean> mCheckSessionDataTask;
    /**
     * Shows the spinner while the session checks its files. Success loads the progress data, and
     * failure asks the rider through noSessionFile.
     */
    private void checkSessionData() {
        if (mCheckSessionDataTask != null) {
            mCheckSessionDataTask.cancel(true);
        }
        showProgress();
        mCheckSessionDataTask = session.checkDownloaded(new SessionCheckingDownloadedListener() {
            @Override
            public void onChecked(boolean succeed) {
                hideProgress();
                if (!succeed) {
                    noSessionFile();
                    return;
                }
                loadSessionProgressData();
            }
        });
    }

    /**
     * When detached it only toasts and keeps loading. Otherwise "download" deletes the local
     * session file and closes the activity, while "continue" loads whatever progress data exists.
     */
    public void noSessionFile() {
        if (getActivity() == null) {
            ToastUtil.show(R.string.no_session);
            loadSessionProgressData();

            return;
        }

        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
        alert_box.setTitle(R.string.app_name)
                .setMessage(R.string.no_session)
                .setPositiveButton(R.string.download,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                session.deleteSessionFile();
                                getActivity().finish();
                            }
                        })
                .setNegativeButton(R.string.continue_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadSessionProgressData();
                            }
                        });

        alert_box.create().show();
    }

    /**
     * Loading goes through the static SessionProgressDataModel. The callback always ends by
     * preparing collection, so a missing config file only costs the chart and the time axis; the
     * session can still run.
     */
    public void loadSessionProgressData() {
        showProgress();

        mSessionProgressCallback = new SessionProgressDataCallback() {
            @Override
            public void processDataFromSession(boolean succeeded) {
                hideProgress();
                if (!succeeded) {
                    ToastUtil.show(R.string.noconfigfile);
                } else {
                    initGoalChart(SessionProgressDataModel.data, session);
                    updateMaxTimeCsv();
                }

                checkSessionHasResistance();
                prepareSessionForCollecting();
            }
        };
        SessionProgressDataModel.progressDataFromSession(session, mSessionProgressCallback);
    }
    /**
     * The CSV resistance view is locked when the progress data already has resistance values and
     * editable otherwise. Other view types are left unchanged.
     */
    private void checkSessionHasResistance() {
        if (trainerResistanceView instanceof APGJBTrainerResistanceCSVView) {
            if (SessionProgressDataModel.hasResistance()) {
                ((APGJBTrainerResistanceCSVView) trainerResistanceView).setNotEditable();
            } else {
                ((APGJBTrainerResistanceCSVView) trainerResistanceView).setEditable();
            }
        }
    }

    /**
     * Enables the buttons once collection is prepared. For a fresh session (no active history) it
     * picks the welcome text, with PRE custom first, then ERG, then resistance, before the generic
     * title, and starts the first-run dialog chain.
     */
    public void prepareSessionForCollecting() {
        mSessionDataCollector.prepareCollecting(session);
        enabledButtons(true);
        if (HistoryModel.getActiveSession() == null && session != null) {
            String text = AppApplication.get().getString(
                    R.string.welcome_session_running, session.getTitleTrans());
            if (session.isPRECustom()) {
                text = AppApplication.get().getString(
                        R.string.welcome_custom_session_pre_running);
            } else if (session.isERGMode()) {
                text = AppApplication.get().getString(
                        R.string.welcome_custom_session_erg_running);
            } else if (session.isResistanceMode()) {
                text = AppApplication.get().getString(
                        R.string.welcome_custom_session_resistance_running);
            }

            mScrollingText.setText(text);
            mScrollingText.setHorizontallyScrolling(true);

            checkAthleteDetails();
        }
    }

    public void checkAthleteDetails() {
        // The first-run chain runs in this order: athlete details, trainer, recovery info, help
        // tooltips, then the fitness-test reminder. Each prompt is asked once through a
        // UserDefaults flag. Accepting the athlete prompt opens the profile and ends the chain
        // there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!AthleteModel.hasDetail()) {
                    if (!UserDefaults.getInstance().askedAthleteDetails2()) {
                        UserDefaults.getInstance().setAskedAthleteDetails2(true);

                        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
                        alert_box.setTitle(R.string.no_athlete_details_title)
                                .setMessage(R.string.no_athlete_details)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                NavigationUtil.makeFullCustomerProfile(getActivity());
                                            }
                                        })
                                .setNegativeButton(R.string.no_thanks,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                checkTrainerDetails();
                                            }
                                        });

                        alert_box.create().show();
                    } else {
                        checkTrainerDetails();
                    }
                } else {
                    checkTrainerDetails();
                }
            }
        });
    }

    public void checkTrainerDetails() {
        // Asks once for a trainer when none is selected and an activity is attached. Both "no
        // thanks" and the already-asked case continue to the recovery info.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TrainerModel.getSelectedTrainer() == null) {
                    if (!UserDefaults.getInstance().askedSelectTrainer() && getActivity() != null) {
                        UserDefaults.getInstance().setAskedSelectTrainer(true);

                        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
                        alert_box.setTitle(R.string.no_trainer_selected)
                                .setMessage(R.string.enter_trainer_detail)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                LaunchIntent.start(getActivity(), SessionTrainerActivity.class);
                                            }
                                        })
                                .setNegativeButton(R.string.no_thanks,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                showRecoveryTestInfo();
                                            }
                                        });

                        alert_box.create().show();
                    } else {
                        showRecoveryTestInfo();
                    }
                } else {
                    showRecoveryTestInfo();
                }
            }
        });
    }
    private void showRecoveryTestInfo() {
        // Shows the recovery test explanation once, gated by the helpDictionary flag, then moves
        // on to the tooltips.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!UserDefaults.getInstance().helpDictionary() && getActivity() != null) {
                    UserDefaults.getInstance().setHelpDictionary(true);

                    AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
                    alert_box.setTitle(R.string.recovery_test)
                            .setMessage(R.string.recovery_test_detail)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            showHelp();
                                        }
                                    });

                    alert_box.create().show();
                }else {
                    showHelp();
                }
            }
        });
    }
    /**
     * Shows one tooltip per call, for the first help key still set, and clears that key first.
     * Tapping the tooltip calls showHelp again, so the tips advance in order. Once none are left,
     * type 2 sessions get the fitness-test reminder.
     */
    private void showHelp() {
        String text = null;
        View view = null;
        if (UserDefaults.getInstance().isHelp(PreferenceKeys.DASHBOARD_SETTING_HELP)) {
            text = AppApplication.get().getString(R.string.dashboard_setting_help);
            view = mRootView.findViewById(R.id.setting_image);
            UserDefaults.getInstance().setHelp(false, PreferenceKeys.DASHBOARD_SETTING_HELP);
        } else if (UserDefaults.getInstance().isHelp(PreferenceKeys.DASHBOARD_GRAPH_HELP)) {
            text = AppApplication.get().getString(R.string.dashboard_graph_help);
            view = mRootView.findViewById(R.id.choose_graph_type_image);
            UserDefaults.getInstance().setHelp(false, PreferenceKeys.DASHBOARD_GRAPH_HELP);
        } else if (UserDefaults.getInstance().isHelp(PreferenceKeys.DASHBOARD_START_HELP)) {
            text = AppApplication.get().getString(R.string.dashboard_start_help);
            view = mRootView.findViewById(R.id.start_pause_image);
            UserDefaults.getInstance().setHelp(false, PreferenceKeys.DASHBOARD_START_HELP);
        } else if (UserDefaults.getInstance().isHelp(PreferenceKeys.DASHBOARD_FINISH_HELP)) {
            text = AppApplication.get().getString(R.string.dashboard_finish_help);
            view = mRootView.findViewById(R.id.finish_image);
            UserDefaults.getInstance().setHelp(false, PreferenceKeys.DASHBOARD_FINISH_HELP);
        } else if (UserDefaults.getInstance().isHelp(PreferenceKeys.DASHBOARD_PROGRESS_HELP)) {
            text = AppApplication.get().getString(R.string.dashboard_progress_help);
            view = mRootView.findViewById(R.id.graph_cadence_container);
            UserDefaults.getInstance().setHelp(false, PreferenceKeys.DASHBOARD_PROGRESS_HELP);
        }

        if (!TextUtils.isEmpty(text) && view != null) {

            addToolTipView(text, view);
        } else {
            TypeModel sessionType = session.getSessionType();
            if (sessionType != null && sessionType.getType() == 2) {
                showFitnessTestReminder();
            }
        }
    }

    /**
     * A plain OK dialog. It is skipped when the fragment is detached.
     */
    private void showFitnessTestReminder() {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
        alert_box.setTitle(R.string.app_name)
                .setMessage(R.string.fitness_test_reminder)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        alert_box.create().show();
    }

    /**
     * Makes new view instances on each call, replacing the previous ones. setupDataViews then
     * registers the new instances with the layout handler under their type codes.
     */
    protected void createDataViews() {
        timeView = new IRCMeasurementView(getActivity());
        distanceView = new IRCMeasurementView(getActivity());
        cadenceView = new IRCMeasurementView(getActivity());
        speedView = new IRCMeasurementView(getActivity());
        powerView = new IRCMeasurementView(getActivity());
        heartRateView = new IRCMeasurementView(getActivity());
        caloriesView = new IRCMeasurementView(getActivity());
        goalIntensity = new IRCMeasurementView(getActivity());
        goalRPMView = new IRCMeasurementView(getActivity());
        goalPREView = new IRCMeasurementView(getActivity());
        gearIndicatorView = new IRCMeasurementView(getActivity());
        testView = new IRCMeasurementView(getActivity());
        recoveryTestView = new IRCMeasurementView(getActivity());
        powerGraphView = new IRCMeasurementGraphView(getActivity(), ChartViewFactory.TYPE_CHART_VIEW.GRAPH);
        speedGraphView = new IRCMeasurementGraphView(getActivity(), ChartViewFactory.TYPE_CHART_VIEW.GRAPH);
        cadenceGraphView = new IRCMeasurementGraphView(getActivity(), ChartViewFactory.TYPE_CHART_VIEW.GRAPH);
        heartRateGraphView = new IRCMeasurementGraphView(getActivity(), ChartViewFactory.TYPE_CHART_VIEW.GRAPH);
        speedControl = new AGCircularMaxAveCurrentControl(getActivity());
        powerControl = new AGCircularMaxAveCurrentControl(getActivity());
        heartRateControl = new AGCircularMaxAveCurrentControl(getActivity());
        cadenceControl = new AGCircularMaxAveCurrentControl(getActivity());

        createTrainerResistanceView();
    }

    /**
     * Resistance range runs from 1 to the level count of the selected trainer's equation, or 1 to
     * 1 when no trainer is chosen. It starts at the resistance field, so a rebuilt view keeps the
     * rider's level.
     */
    private void createTrainerResistanceView() {
        TrainerModel trainer = TrainerModel.getSelectedTrainer();
        APGTrainerResistanceData data = APGTrainerResistanceData.
                trainerResistanceDataWithMinimumValue(1,
                        trainer != null ? APGQualaRioTrainerPowerEquations.countForTrainer
                                (trainer.getEquationType()) : 1,
                        resistance);
        // The CSV-driven variant is used only with a smart trainer in a session that is neither
        // ERG nor resistance mode, since those modes have their own control in the target strip.
        boolean supportAdjaceHR = trainer != null && trainer.isSmartTrainer();
        boolean supportResistanceCSV = !(session.isResistanceMode() || session.isERGMode());

        if (supportAdjaceHR && supportResistanceCSV) {
            trainerResistanceView = new APGJBTrainerResistanceCSVView(getActivity());
        } else {
            trainerResistanceView = new APGTrainerResistanceView(getActivity());
        }

        trainerResistanceView.setResistanceData(data);
        trainerResistanceView.setTrainerDelegate(new APGTrainerResistanceView.APGChangeTrainerResistanceDelegate() {
            @Override
            public void resistanceChanged(int resistance) {
                mSessionDataCollector.setTrainerResistanceSetting(resistance);
                MainSessionRunningFragment.this.resistance = resistance;
            }
        });

        // Applies the lock or edit rule right away in case progress data was loaded before this
        // view existed.
        checkSessionHasResistance();
    }
    /**
     * Last resistance level chosen, starting at 1.
     */
    int resistance = 1;
    /**
     * Countdown in milliseconds shared by the prepare and run recovery-test timers.
     */
    long time = 0;

    /**
     * Each view's type code matches the slot it is registered under, such as 4 for power. The code
     * builds four lists in the handler: data (tiles), QualaRio (dials), graph, and spin. The
     * removals then drop slots by session kind.
     */
    protected void setupDataViews() {
        timeView.setType(0);
        distanceView.setType(2);
        cadenceView.setType(3);
        speedView.setType(1);
        powerView.setType(4);
        heartRateView.setType(5);
        caloriesView.setType(6);
        goalIntensity.setType(10);
        goalRPMView.setType(7);
        goalPREView.setType(8);
        gearIndicatorView.setType(9);
        testView.setType(11);
        recoveryTestView.setType(12);
        heartRateGraphView.setType(5);
        heartRateGraphView.setVisibility(View.GONE);
        speedGraphView.setType(1);
        speedGraphView.setVisibility(View.GONE);
        cadenceGraphView.setType(3);
        cadenceGraphView.setVisibility(View.GONE);
        powerGraphView.setType(4);
        powerGraphView.setVisibility(View.GONE);

        // Type 1 sessions hide cadence, distance, speed and power.
        if (session.getSessionType().getType() == 1) {
            cadenceView.setVisibility(View.GONE);
            distanceView.setVisibility(View.GONE);
            speedView.setVisibility(View.GONE);
            powerView.setVisibility(View.GONE);
        }

        if (session.isFreeRiding()) {
            goalIntensity.setVisibility(View.GONE);
        }

        layoutHandler.addDataViewsObject(timeView, 0);
        layoutHandler.addDataViewsObject(distanceView, 2);
        layoutHandler.addDataViewsObject(cadenceView, 3);
        layoutHandler.addDataViewsObject(speedView, 1);
        layoutHandler.addDataViewsObject(powerView, 4);
        layoutHandler.addDataViewsObject(heartRateView, 5);
        layoutHandler.addDataViewsObject(caloriesView, 6);

        layoutHandler.addQualaRioDataViewsObject(timeView, 0);
        layoutHandler.addQualaRioDataViewsObject(distanceView, 2);

        speedControl.setType(1);
        speedControl.setVisibility(View.GONE);
        layoutHandler.addQualaRioDataViewsObject(speedControl, 1);
        powerControl.setType(4);
        powerControl.setVisibility(View.GONE);
        layoutHandler.addQualaRioDataViewsObject(powerControl, 4);
        // Spin sessions drop the power dial (4) and, below, the cadence dial (3), the power and
        // cadence graphs, and the goal RPM graph (7).
        if (session.isSessionSpin()) {
            layoutHandler.removeQualaRioDataViewsObject(4);
        }

        heartRateControl.setType(5);
        heartRateControl.setVisibility(View.GONE);
        layoutHandler.addQualaRioDataViewsObject(heartRateControl, 5);
        cadenceControl.setType(3);
        cadenceControl.setVisibility(View.GONE);
        layoutHandler.addQualaRioDataViewsObject(cadenceControl, 3);
        if (session.isSessionSpin()) {
            layoutHandler.removeQualaRioDataViewsObject(3);
        }
        layoutHandler.addQualaRioDataViewsObject(testView, 11);

        layoutHandler.addDataViewsObject(goalRPMView, 7);
        layoutHandler.addDataViewsObject(goalPREView, 8);
        layoutHandler.addDataViewsObject(gearIndicatorView, 9);
        layoutHandler.addDataViewsObject(testView, 11);

        // Free riding has no goals, so goal RPM, PRE, gear and test (7, 8, 9, 11) are removed and
        // the time view's info line is hidden.
        if (session.isFreeRiding()){
            layoutHandler.removeDataViewsObject(7);
            layoutHandler.removeDataViewsObject(8);
            layoutHandler.removeDataViewsObject(9);
            layoutHandler.removeDataViewsObject(11);

            timeView.getInfo().setVisibility(View.GONE);
        }

        layoutHandler.addGraphViewsObject(powerGraphView, 4);
        layoutHandler.addGraphViewsObject(cadenceGraphView, 3);
        if (session.isSessionSpin()) {
            layoutHandler.removeGraphViewsObject(4);
            layoutHandler.removeGraphViewsObject(3);
        }
        layoutHandler.addGraphViewsObject(speedGraphView, 1);
        layoutHandler.addGraphViewsObject(heartRateGraphView, 5);

        layoutHandler.addGraphViewsObject(timeView, 0);
        layoutHandler.addGraphViewsObject(distanceView, 2);
        layoutHandler.addGraphViewsObject(caloriesView, 6);
        layoutHandler.addGraphViewsObject(gearIndicatorView, 9);
        layoutHandler.addGraphViewsObject(testView, 11);

        layoutHandler.addGraphViewsObject(goalRPMView, 7);
        if (session.isSessionSpin()) {
            layoutHandler.removeGraphViewsObject(7);
        }
        layoutHandler.addGraphViewsObject(goalPREView, 8);

        if (session.isFreeRiding()){
            layoutHandler.removeGraphViewsObject(9);
            layoutHandler.removeGraphViewsObject(11);
            layoutHandler.removeGraphViewsObject(7);
            layoutHandler.removeGraphViewsObject(8);
        }

        layoutHandler.addSpinViewsObject(timeView, 0);
        layoutHandler.addSpinViewsObject(distanceView, 2);
        layoutHandler.addSpinViewsObject(speedView, 1);
        layoutHandler.addSpinViewsObject(heartRateView, 5);
        layoutHandler.addSpinViewsObject(caloriesView, 6);
        layoutHandler.addSpinViewsObject(goalPREView, 8);
        layoutHandler.addSpinViewsObject(gearIndicatorView, 9);
        layoutHandler.addSpinViewsObject(testView, 11);
        // Passes the session type's FTP test value to the handler.
        layoutHandler.setFitnessTest(session.getSessionType().getFtpTest());

        // The resistance view goes in slot 13 of the data and graph lists, except in resistance
        // mode, where the editable view in the target strip takes its place.
        layoutHandler.addDataViewsObject(trainerResistanceView, 13);
        layoutHandler.addGraphViewsObject(trainerResistanceView, 13);
        if (session.isResistanceMode()) {
            layoutHandler.removeDataViewsObject(13);
            layoutHandler.removeGraphViewsObject(13);
        }
    }

    /**
     * Applies alpha to the current progress views, skipping null entries.
     */
    private void setAlpha(float alpha) {
        for (IRCMeasurementView view : progressViews()) {
            if (view != null) {
                view.setAlpha(alpha);
            }
        }
    }

    private void showProgressViews() {
        for (IRCMeasurementView view : progressViews()) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideProgressViews() {
        for (IRCMeasurementView view : progressViews()) {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * During the recovery test it returns just the countdown view, plus heart rate when available.
     * Dials return the handler's list as is. Tile and graph lists drop the first type 13 view and
     * mark it GONE when the resistance view asks to be hidden.
     */
    public List<IRCMeasurementView> progressViews() {
        List<IRCMeasurementView> views = new ArrayList<IRCMeasurementView>();

        if (inRecoveryTest) {
            if (!haveHeartRate) {
                views.add(recoveryTestView);
            } else {
                views.add(heartRateView);
                views.add(recoveryTestView);
            }
            return views;
        }

        switch (dashboardViewStyle) {
            case IRCDashBoardStyleFlashDials:
                return layoutHandler.qualaRioDataViews();
            case IRCDashBoardStyleGraphs:
                views = graphViews();
                break;
            default:
                views = dataViews();
                break;
        }

        IRCMeasurementView toRemove = null;
        for (IRCMeasurementView view : views) {
            if (view.getType() == 13) {
                if (trainerResistanceView.shouldHide()) {
                    toRemove = view;
                    view.setVisibility(View.GONE);
                    break;
                }
            }
        }

        if (toRemove != null) {
            views.remove(toRemove);
        }

        return views;
    }
    /**
     * Type 1 sessions use the spin list; other sessions use the standard tile list.
     */
    public List<IRCMeasurementView> dataViews() {
        if (session.getSessionType().getType() == 1)
            return layoutHandler.spinViews();
        else
            return layoutHandler.dataViews();
    }

    public List<IRCMeasurementView> graphViews(){
        return layoutHandler.graphViews();
    }

    /**
     * The first press starts collection, using the music path or the MP3 path. On failure it shows
     * an error and returns with started still false, so the next press retries. Later presses only
     * toggle running, pause or resume the collector, and stop any scrub when pausing.
     */
    protected void startPauseAction() {
        if (isNavigationToHomePageShowing()) {
            hideNavigationToHomePage();
        }

        if (!started) {
            boolean success;
            if (session.isMusic()) {
                success = mSessionDataCollector.startMusicSessionCollecting();
            } else {
                success = mSessionDataCollector.startMp3SessionCollecting();
            }
            if (!success && getActivity() != null) {
                AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
                alert_box.setTitle(R.string.app_name)
                        .setMessage(R.string.play_error)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                alert_box.create().show();

                return;
            }

            started = true;
        }

        if (!running) {
            running = true;
            mSessionDataCollector.pause(false);
        } else {
            running = false;
            mSessionDataCollector.pause(true);

            if (adjustTimer != null) {
                adjustTimer.cancel();
                adjustTimer = null;
            }
        }

        // The marquee scrolls only while running.
        if (mScrollingText != null) {
            mScrollingText.setHorizontallyScrolling(running);
        }

        setState();

        // Music sessions mirror the state to MusicService: resume a prepared player, start
        // playback otherwise, or pause. Nothing happens when there is no service or no song.
        if (!session.isMusic()) {
            return;
        }

        MusicService musicService = getMusicService();
        if (musicService == null || musicService.isSongEmpty()) {
            return;
        }

        if (running) {
            if (musicService.isPrepare()) {
                musicService.go();
            } else {
                musicService.playSong();
            }
        } else {
            musicService.pausePlayer();
        }
    }

    /**
     * Click fallback that alternates between starting and stopping the rewind scrub.
     */
    private void rewindAction() {

        if (!rewind) {
            rewind = true;
            rewindStartAction();
        } else {
            rewind = false;
            rewindStopAction();
        }
    }

    /**
     * Free riding skips to the previous track. Otherwise a Timer scrubs every 250 ms, starting at
     * −5 s per tick and adding −10 s after each 10 ticks (2.5 s). Ten ticks give −50 s, then the
     * step becomes −15 s, −25 s and so on.
     */
    private void rewindStartAction() {
        if (session.isFreeRiding()) {
            previousTrack();
            return;
        }
        changeTrack = true;
        scrubbAccelerateCount = 0;

        if (adjustTimer != null)
            return;

        adjustTimer = new Timer();
        adjustTimer.schedule(new TimerTask() {
            // start
            int decrementBy = -5;

            public void run() {
                // if have rewind to seconds * 10, then speed up 10s
                if (scrubbAccelerateCount >= 10) {
                    decrementBy -= 10;
                    scrubbAccelerateCount = 0;
                    changeTrack = false;
                }

                mSessionDataCollector.scrubTrackBy(decrementBy);
                scrubbAccelerateCount++;
            }
        }, 0, 250);
    }

    /**
     * Stops the scrub. In type 3 sessions a release before the first speed-up, while changeTrack
     * is still true, also moves to the previous track.
     */
    private void rewindStopAction() {
        if (adjustTimer != null) {
            adjustTimer.cancel();
            adjustTimer = null;
        }

        if (session.getSessionType().getType() == 3) {
            if (changeTrack) {
                previousTrack();
            }
        }
    }

    /**
     * Only changes the track while music is playing.
     */
    private void previousTrack() {
        MusicService musicService = getMusicService();
        if (musicService != null && musicService.isPlaying()) {
            musicService.playPrev();
        }
    }

    /**
     * The button is selected and shows the pause icon while running, and the play icon otherwise.
     */
    private void setState() {
        mStartPauseImage.setSelected(running);
        if (running) {
            mStartPauseImage.setImageResource(R.drawable.pause);
        } else {
            mStartPauseImage.setImageResource(R.drawable.play);
        }
    }

    /**
     * Click fallback that alternates between starting and stopping the fast-forward scrub.
     */
    private void fastForwardAction() {
        if (!fastForward) {
            fastForward = true;
            fastForwardStartAction();
        } else {
            fastForward = false;
            fastForwardStopAction();
        }
    }

    /**
     * Mirrors rewindStartAction in the forward direction. Steps of +5 s every 250 ms grow by 10 s
     * after each 10 ticks: 10 ticks give +50 s, then +15 s per tick.
     */
    private void fastForwardStartAction() {
        if (session.isFreeRiding()) {
            nextTrack();
            return;
        }

        scrubbAccelerateCount = 0;
        changeTrack = true;
        scrubbAccelerateCount = 0; // if started manually, then always start from
                                   // 5sec
        if (adjustTimer != null)
            return;

        adjustTimer = new Timer();
        adjustTimer.schedule(new TimerTask() {
            // start
            int incrementBy = 5;

            public void run() {
                // if have fast forword to seconds * 10, then speed up 10s
                if (scrubbAccelerateCount >= 10) {
                    incrementBy += 10;
                    scrubbAccelerateCount = 0;
                    changeTrack = false;
                }

                mSessionDataCollector.scrubTrackBy(incrementBy);
                scrubbAccelerateCount++;
            }
        }, 0, 250);
    }

    /**
     * In type 3 sessions a short press, released before the speed-up, skips to the next track.
     */
    private void fastForwardStopAction() {
        if (adjustTimer != null) {
            adjustTimer.cancel();
            adjustTimer = null;
        }

        if (session.getSessionType().getType() == 3) {
            if (changeTrack) {
                nextTrack();
            }
        }
    }

    /**
     * Only changes the track while music is playing.
     */
    private void nextTrack() {
        MusicService musicService = getMusicService();
        if (musicService != null && musicService.isPlaying()) {
            musicService.playNext();
        }
    }

    /**
     * Pauses first if running. With collected data it shows a dialog the rider must answer: stop
     * opens the finish screen, and continue toggles play again. Without data it unprepares the
     * collector and closes the activity.
     */
    public void finishAction() {
        if (running) {
            startPauseAction();
        }

        if (mSessionDataCollector.hasData() && getActivity() != null) {
            AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
            alert_box.setTitle(R.string.app_name)
                    .setMessage(R.string.stop_session)
                    .setCancelable(false)
                    .setPositiveButton(R.string.stop,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    navigateToFinishScreen();
                                }
                            })
                    .setNegativeButton(R.string.continue_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    resumeSession();
                                    dialog.dismiss();
                                }
                            });

            alert_box.create().show();
        } else if (getActivity() != null) {
            mSessionDataCollector.unPrepareCollecting();
            finishFragment();
            getActivity().finish();
        }
    }

    /**
     * Callbacks given to FinishSessionFragment so its save, resume and discard choices act on this
     * session.
     */
    private FinishSessionFragment.IFinishSessionRunning controller = new FinishSessionFragment.IFinishSessionRunning() {
        @Override
        public void saveBlock() {
            finishSession();
        }

        @Override
        public void resumeBlock() {
            resumeSession();
        }

        @Override
        public void discardBlock() {
            discardSession();
        }
    };

    private void resumeSession() {
        startPauseAction();
    }

    /**
     * Discards the collected data and, for music sessions, tells the host activity.
     */
    private void discardSession() {
        mSessionDataCollector.discardSession();

        if (session.isMusic() && onStopSessionCallback != null) {
            onStopSessionCallback.onStopSession();
        }
    }

    /**
     * Stops collection and saves. Type 2 sessions also reset the askedFitnessTestDue flag, and
     * music sessions tell the host activity.
     */
    private void finishSession() {
        mSessionDataCollector.stopCollecting();

        if (session.getSessionType().getType() == 2) {
            UserDefaults.getInstance().askedFitnessTestDue(false);
        }

        if (session.isMusic() && onStopSessionCallback != null) {
            onStopSessionCallback.onStopSession();
        }
    }

    /**
     * Called when playback stops. While the recovery question is open it only updates the icon,
     * leaving the question's answer to decide what happens next.
     */
    private void playingHasFinished() {
        running = false;
        setState();

        if (askingForRecoveryTest) {
            return;
        }


        mSessionDataCollector.pause(true);

        navigateToFinishScreen();
    }

    private void navigateToFinishScreen() {
        if (getActivity() instanceof BaseActionBarActivity) {
            FinishSessionFragment fragment = FinishSessionFragment.newInstance();
            fragment.setSessionRunningControl(controller);

            ((BaseActionBarActivity) getActivity()).switchContent(fragment, true);
        }
    }

    // receiving notifications
    @Override
    @Subscribe
    public void onNotificationAvailable(NotificationEvent notification) {
        // Dispatches on the notification type string. Auto-stop and auto-start toggle only when
        // the state differs, so repeated notifications of the same kind do nothing.
        String notificationType = notification.getType();
        Bundle data = notification.getData();

        if (notificationType.equals(SessionDataCollector.IRCCurrentTimeNotification)) {
            handleTimeNotification(data.getFloat(SessionDataCollector.kKeyAudioTrackTime));
        } else if (notificationType.equals("kNotificationPlayingHasStopped")) {
            playingHasFinished();
        } else if (notificationType.equals(SessionDataCollector.IRCCanStartRecoveryTestNotification)) {
            startRecoveryTest(notification);
        } else if (notificationType.equals("IRCAutoStopping")) {
            if (running == true) {
                startPauseAction();
            }
        } else if (notificationType.equals("IRCAutoStart")) {
            if (running == false) {
                startPauseAction();
            }
        }
    }

    /**
     * time is in milliseconds. A custom session that has passed its scripted duration is paused
     * and, when visible, sent to the finish screen. The flag is set only in that visible case.
     */
    public void handleTimeNotification(float time) {
        if (isCustomSessionReachedTime((long)time) && ! askedCustomSessionReachTime) {
            startPauseAction();
            if (isVisible()) {
                ToastUtil.show(AppApplication.get().
                        getString(R.string.you_have_reached_end_time_of_session));

                navigateToFinishScreen();
                askedCustomSessionReachTime = true;
            }
            return;
        }

        // Converts to whole seconds for the chart and interval lookup, so 12500 ms becomes 12.
        int intTime = (int) (time / 1000);
        if (mGoalChart != null && time > 0) {
            mGoalChart.updateViewAtTime(intTime);
        }

        if (session == null) {
            return;
        }

        SessionProgressDataModel model = SessionProgressDataModel.progressDataForTimeInterval(intTime);
        if (model == null) {
            return;
        }

        // Custom ERG sessions take target power from the current interval row. The send is not
        // forced, so an unchanged value is not resent every tick.
        if (session.isERGCustom()) {
            setTargetPower(model.getPower(), false);
        } else if (session.isResistanceCustom()) {
            // no per-interval action for custom resistance sessions
        }
    }

    public boolean isAskedCustomSessionReachTime() {
        return askedCustomSessionReachTime;
    }

    public void setAskedCustomSessionReachTime(boolean askedCustomSessionReachTime) {
        this.askedCustomSessionReachTime = askedCustomSessionReachTime;
    }

    /**
     * The duration is in seconds and time in milliseconds. A 1800 s custom session reports true
     * from 1,800,000 ms onward. It is false for other session kinds or a null session.
     */
    private boolean isCustomSessionReachedTime(long time) {
        if (session != null && (session.isPRECustom() || session.isERGCustom() || session.isResistanceCustom())
            && time >= SessionProgressDataModel.duration() * 1000) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * kTop is the default top offset. kSpace is the gap in pixels added between tiles and rows.
     */
    static final float kTop = 96;
    static final float kSpace = 0.15f;
    float top;

    /**
     * Packs the progress views into rows greedily by weight. Plain views weigh 1 and graphs weigh
     * 2.0 to 3.0. A new row starts when the running weight would exceed the row maximum, which
     * depends on orientation, device class, view count and style.
     */
    protected List<List<IRCMeasurementView>> calRowsAndColumns(int orientation) {

        List<List<IRCMeasurementView>> rows = new ArrayList<List<IRCMeasurementView>>();
        List<IRCMeasurementView> list = new ArrayList<IRCMeasurementView>();

        List<IRCMeasurementView> views = progressViews();

        int count = views.size();
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
        boolean isTablet = DeviceUtil.isTablet(getActivity());

        float rowsCountPerList = 0;
        float currentWeight = 0;
        float totalCurrentWeight = 0;

        for (int i = 0; i < count; i++) {
            IRCMeasurementView v = views.get(i);
            float weight;
            float maxWeight;
            // In landscape, graphs weigh 2.5 on tablets and 2.0 on phones. In portrait they weigh
            // 3, which the portrait rules below can cap.
            if(v instanceof IRCMeasurementGraphView){
                if (isLandscape) {
                    weight = isTablet ? 2.5f : 2.0f;
                } else {
                    weight = 3.0f;
                }
            }else {
                weight = 1;
            }
            if (isLandscape) {
                maxWeight = isTablet ? 5.0f : 4.0f;
            } else {
                maxWeight = 3.0f;
            }

            if (isLandscape) {
                // Tablet landscape tiles: 3 per row for 6 views or for 10 views in graph style, 4
                // per row for 7, 8 or 11 views, 5 otherwise. For example, 8 tiles make two rows of
                // 4.
                if (isTablet && weight == 1) {
                    maxWeight = count == 6 || (dashboardViewStyle == 2 && count == 10) ? 3.0f : 5.0f;
                    if(count ==7||count ==8||count ==11){
                        maxWeight = 4.0f;
                    }
                } else if (weight != 1) {
                    maxWeight = isTablet ? 5.0f : 4.0f;
                } else {
                    // Phone landscape tiles: 3 per row for 5, 6 or 9 views (or 10 in graph style),
                    // 4 otherwise. For example, 6 tiles make two rows of 3.
                    if (count == 5 || count == 6 || count == 9 || (count == 10 && dashboardViewStyle == 2)) {
                        maxWeight = 3.0f;
                    } else {
                        maxWeight = isTablet ? 5.0f : 4.0f;
                    }
                }
            } else {
                // Portrait: up to 3 views stack one per row. Up to 8 views, or exactly 10, go two
                // per row, with graphs capped at weight 2 so each graph fills its row. Larger
                // counts go three per row, except 11 in graph style.
                if (count <= 3) {
                    weight = 1;
                    maxWeight = 1;
                } else if (count <= 8 || count == 10) {
                    if (weight > 2.0f) {
                        weight = 2.0f;
                    }
                    maxWeight = 2.0f;
                } else {
                    if (dashboardViewStyle == 2 && count == 11) {
                        maxWeight = 2;
                    } else {
                        maxWeight = 3.0f;
                    }
                }
            }
            currentWeight += weight;
            if(currentWeight < totalCurrentWeight){
                list.add(v);
                continue;
            }
            // Trace for 6 portrait tiles with a maximum of 2: views 1 and 2 fit in row 1. View 3
            // raises the weight to 3, so it opens row 2 and the weight resets to 1. The result is
            // three rows of two.
            if (currentWeight <= maxWeight) {
                if (rowsCountPerList == 0) {
                    rowsCountPerList++;
                    list = new ArrayList<IRCMeasurementView>();
                    rows.add(list);
                }
                totalCurrentWeight += weight;
                list.add(v);
            } else {
                rowsCountPerList++;
                list = new ArrayList<IRCMeasurementView>();
                list.add(v);
                rows.add(list);
                currentWeight = weight;
                totalCurrentWeight = 0;
            }
        }

        return rows;
    }

    /**
     * Dials (except in type 1 sessions) use their own grid. Otherwise the usable height is the
     * screen minus the title, cadence graph, bottom bar, margins, status bar and, if shown, the
     * target-power strip, and rows from calRowsAndColumns share it equally.
     */
    public void layoutViewForOrientation(int orientation) {

        viewContainer.removeAllViews();

        if (dashboardViewStyle == IRCDashBoardStyleFlashDials
            && session.getSessionType().getType()!= 1) {
            layoutQualaRioDialsForOrientation(orientation);
            return;
        }

        int statusBarHeight = DeviceUtil.getStatusBarHeight(getActivity());
        top = getResources().getDimension(R.dimen.title_height)
                + getResources().getDimension(R.dimen.cadence_height_graph)
                + getResources().getDimension(R.dimen.graph_music_layout_margin) * 2 + statusBarHeight;

        DeviceInfoModel deviceInfo = DeviceUtil.getDeviceInfo(getActivity());
        float width = deviceInfo.getWidth();
        float height = deviceInfo.getHeight() -
                getResources().getDimension(R.dimen.title_height)
                - getResources().getDimension(R.dimen.cadence_height_graph)
                - getResources().getDimension(R.dimen.bottom_height)
                - (getResources().getDimension(R.dimen.graph_music_layout_margin) * 2 + statusBarHeight);

        boolean isLandscape = false;
        // Landscape uses the same width and height formulas. Only the graph unit weight below
        // changes.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = deviceInfo.getWidth();
            height = deviceInfo.getHeight() -
                    getResources().getDimension(R.dimen.title_height)
                    - getResources().getDimension(R.dimen.cadence_height_graph)
                    - getResources().getDimension(R.dimen.bottom_height)
                    - (getResources().getDimension(R.dimen.graph_music_layout_margin) * 2 + statusBarHeight);
            isLandscape = true;
        }

        if (mRootView.findViewById(R.id.ln_target_power).getVisibility() == View.VISIBLE) {
            height -= getResources().getDimension(R.dimen.ln_height_target_power);
        }

        Log.d("width: " + width);
        Log.d("height: " + height);

        List<List<IRCMeasurementView>> rows = calRowsAndColumns(orientation);
        Log.d("rows size: " + rows.size());

        float left = 0;
        float currentHeight;
        float currentWidth;
        float totalWeight;
        float currentXPosition = 0;
        float currentTop = 0;

        // calculate total rows count;
        int count = rows.size();
        Iterator<List<IRCMeasurementView>> rowsIterator = rows.iterator();
        while (rowsIterator.hasNext()) {
            List<IRCMeasurementView> columns = rowsIterator.next();
            Log.d("columns size: " + columns.size());

            // Every row gets the same height. For example, a height of 1200 and 3 rows gives (1200
            // − (0.15·3 − 1)) / 3 ≈ 400.18.
            currentHeight = (height - (kSpace * count - 1)) / (float) count;
            Log.d("currentHeight: " + currentHeight);

            // A graph counts as 1 unit in landscape and 2 in portrait when the row's width is
            // split.
            if (isLandscape) {
                totalWeight = 1;
            } else {
                totalWeight = 2;
            }

            Iterator<IRCMeasurementView> colsIterator = columns.iterator();
            int totalUnits = 0;
            while (colsIterator.hasNext()) {
                View columnView = colsIterator.next();
                if (columnView instanceof IRCMeasurementGraphView) {
                    totalUnits += totalWeight;
                } else {
                    totalUnits ++;
                }
            }

            IRCMeasurementView currentView;
            Iterator<IRCMeasurementView> iterator = columns.iterator();
            while (iterator.hasNext()) {
                currentView = iterator.next();
                if (currentView == null) {
                    Log.d("CurrentView is null");
                    continue;
                }

                currentView.setAlpha(0.0f);
                // Plain views get an equal share of the row. Two tiles across 1080 px get (1080 −
                // 0.15) / 2 ≈ 539.
                currentWidth = (width - (totalUnits - 1) * kSpace) / (float) (totalUnits);

                if (currentView instanceof IRCMeasurementGraphView) {
                    // A graph gets its units' share of the width. A lone portrait graph counts as
                    // 2 units and receives (1080 / 2) · 2 = 1080, the full width.
                    currentWidth = ((width - (kSpace*(((columns.size() == 1) ? 1 : 2) - 1)))/(float) (totalUnits)) * totalWeight;
                }

                currentView.setLayoutParams(new RelativeLayout.LayoutParams(
                        (int) currentWidth,
                        (int) currentHeight));
                // Views are placed by absolute x/y inside the container, left to right with a
                // kSpace gap, and each row moves down by its height plus kSpace.
                currentXPosition = (int) left;
                currentView.setX(currentXPosition);
                currentView.setY((int) currentTop);

                if (currentView.getAnimation() != null) {
                    currentView.clearAnimation();
                }

                currentView.setAlpha(1.0f);
                left += currentWidth + kSpace;
                viewContainer.addView(currentView);
            }
            currentTop += currentHeight + kSpace;
            left = 0;
        }
    }

    /**
     * Lays out the dial style. Square dials sit on the right with plain views stacked to their
     * left in landscape, or dials fill two columns from the bottom up in portrait. Views are
     * visited from last to first.
     */
    public void layoutQualaRioDialsForOrientation(int orientation) {
        List<IRCMeasurementView> views = progressViews();

        int statusBarHeight = DeviceUtil.getStatusBarHeight(getActivity());
        boolean isTablet = DeviceUtil.isTablet(getActivity());
        DeviceInfoModel deviceInfo = DeviceUtil.getDeviceInfo(getActivity());
        float headerHeight = getResources().getDimension(R.dimen.title_height)
                + getResources().getDimension(R.dimen.cadence_height_graph)
                + getResources().getDimension(R.dimen.graph_music_layout_margin) * 2;
        float width = deviceInfo.getWidth();
        float height = deviceInfo.getHeight()
                - headerHeight
                - getResources().getDimension(R.dimen.bottom_height)
                - statusBarHeight;

        if (mRootView.findViewById(R.id.ln_target_power).getVisibility() == View.VISIBLE) {
            height -= getResources().getDimension(R.dimen.ln_height_target_power);
        }

        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            Log.d("ORIENTATION_LANDSCAPE");
        } else {
            Log.d("Configuration.ORIENTATION_PORTRAIT");
        }

        Log.d("width: " + width);
        Log.d("height: " + height);

        float left = 0;
        if (isLandscape) {
            float agSize; // qualario control square size
            float maxDeviceSide; // height of each measurement row

            // Tablets use two rows whose height equals the dial side. Phones make each dial fill
            // the full height, with plain views half that height.
            if (DeviceUtil.isTablet(getActivity())) {
                int views_count = 2;
                maxDeviceSide = (height - views_count * kSpace) / views_count;
                agSize = maxDeviceSide;
                left = width - agSize;
            } else {
                agSize = height - kSpace;
                left = width - agSize;
                float ircViewHeight = (height - 2 * kSpace) / 2;
                maxDeviceSide = ircViewHeight;
            }

            float currentHeight = maxDeviceSide;
            float currentTop = currentHeight + kSpace;

            // Phones place only the first four views, indices 3 down to 0. Tablets place every
            // view.
            int i = isTablet ? views.size() : 4;
            for (i = i - 1; i >= 0; i--) {
                IRCMeasurementView v = views.get(i);
                // Matching is on the exact class name, so subclasses fit neither branch, keep
                // their earlier layout params, and are still added below. Plain views span the
                // width left of two dials, and currentTop moves up one row after each.
                if (v.getClass().getName().equals(IRCMeasurementView.class.getName())) {
                    v.setLayoutParams(new RelativeLayout.LayoutParams(
                            (int) (width - (agSize + kSpace) * 2),
                            (int) currentHeight));
                    v.setX(0);
                    v.setY((int)currentTop);

                    currentTop -= currentHeight + kSpace;
                    Log.d("IRCView: (" + v.getX() + ", " + v.getY() + ")");
                } else if (v.getClass().getName().equals(AGCircularMaxAveCurrentControl.class.getName())) {
                    v.setLayoutParams(new RelativeLayout.LayoutParams((int) agSize, (int) agSize));
                    float v_top = 0;
                    // On tablets, dials fill right to left; on even indices the next row starts
                    // back at the right edge. currentTop wraps to the second row once it passes
                    // height + agSize.
                    if (isTablet) {
                        v_top = currentTop - currentHeight - kSpace;
                    }
                    v.setY(v_top);
                    v.setX(left);
                    Log.d("AGView: (" + v.getX() + ", " + v.getY() + ")");

                    if (isTablet) {
                        left -= agSize + kSpace;
                        if (i % 2 == 0) {
                            currentTop += agSize + kSpace;
                            left = width - agSize;
                        }

                        if (currentTop >= height + agSize) {
                            currentTop = currentHeight + kSpace;
                        }
                    } else {
                        left -= agSize + kSpace;
                    }
                }

                viewContainer.addView(v);
            }
        } else {
            // Portrait uses two columns of half the width. Dial height is 0.85 of that width, or
            // 0.7 when the target strip is shown; for example, a 1080 px width gives 540 × 459 or
            // 540 × 378.
            float agSize = width / 2;

            float scale = 0.85f;
            if (session.isResistanceMode()
                    || session.isERGMode()) {
                scale = 0.7f;
            }
            float currentHeight = agSize * scale;
            float currentWidth = width / 2;
            float currentTop = height;
            left = currentWidth + kSpace;

            int i = views.size();
            for (i = i - 1; i >= 0; i--) {
                IRCMeasurementView v = views.get(i);

                if (v.getClass().getName().equals(IRCMeasurementView.class.getName())) {
                    // Plain views fill the height left above (n − 2) / 2 dial rows. With height
                    // 1200, a dial height of 459 and 6 views, the result is 1200 − 0.15 − 459.15 ·
                    // 4 / 2 ≈ 281.
                    v.setLayoutParams(new RelativeLayout.LayoutParams((int) currentWidth,
                            (int) ((height - kSpace - (currentHeight + kSpace) * (views.size() - 2)
                                    / 2
                            )))
                    );
                    v.setX(left);
                    v.setY(0);
                    Log.d("IRCView: (" + v.getX() + ", " + v.getY() + ")");
                } else if (v.getClass().getName().equals(AGCircularMaxAveCurrentControl.class.getName())) {
                    v.setLayoutParams(new RelativeLayout.LayoutParams((int) currentWidth,
                            (int) currentHeight));
                    v.setX(left);
                    v.setY(currentTop - currentHeight - kSpace);
                    v.setVisibility(View.VISIBLE);

                    Log.d("AGView: (" + v.getX() + ", " + v.getY() + ")");
                }

                viewContainer.addView(v);

                left += currentWidth + kSpace;

                // After placing a view, the next one goes to the left column, and even indices
                // then move up one dial row and return to the right column.
                if (left + currentWidth + kSpace >= width) {
                    left = 0;
                }

                if (i % 2 == 0) {
                    currentTop -= currentHeight + kSpace;
                    left = currentWidth + kSpace;
                }
            }
        }
    }

    /**
     * Reads the current orientation from the activity's configuration.
     */
    private int getScreenOrientation() {
        return getActivity().getResources().getConfiguration().orientation;
    }

    /**
     * Calls register on every view made by createDataViews, plus the optional trainer views.
     * unregisterListener undoes it in onPause, so only the current resume's instances stay
     * registered.
     */
    private void registerListener() {
        timeView.register();
        distanceView.register();
        cadenceView.register();
        speedView.register();
        powerView.register();
        heartRateView.register();
        caloriesView.register();
        goalIntensity.register();
        goalRPMView.register();
        goalPREView.register();
        testView.register();
        recoveryTestView.register();
        powerGraphView.register();
        speedGraphView.register();
        cadenceGraphView.register();
        heartRateGraphView.register();
        gearIndicatorView.register();

        powerControl.register();
        cadenceControl.register();
        speedControl.register();
        heartRateControl.register();

        if (targetPowerView != null) {
            targetPowerView.register();
        }

        if (resistanceEditableView != null) {
            resistanceEditableView.register();
        }
        trainerResistanceView.register();
    }

    private void unregisterListener() {
        timeView.unregister();
        distanceView.unregister();
        cadenceView.unregister();
        speedView.unregister();
        powerView.unregister();
        heartRateView.unregister();
        caloriesView.unregister();
        goalIntensity.unregister();
        goalRPMView.unregister();
        goalPREView.unregister();
        testView.unregister();
        recoveryTestView.unregister();
        powerGraphView.unregister();
        speedGraphView.unregister();
        cadenceGraphView.unregister();
        heartRateGraphView.unregister();
        gearIndicatorView.unregister();

        powerControl.unregister();
        cadenceControl.unregister();
        speedControl.unregister();
        heartRateControl.unregister();

        if (targetPowerView != null) {
            targetPowerView.unregister();
        }

        if (resistanceEditableView != null) {
            resistanceEditableView.unregister();
        }

        trainerResistanceView.unregister();
    }

    /**
     * Enables or disables all six control buttons together. It is used while data loads and during
     * the recovery test.
     */
    private void enabledButtons(boolean isEnabled) {
        mFinishImage.setEnabled(isEnabled);
        mStartPauseImage.setEnabled(isEnabled);
        mSettingImage.setEnabled(isEnabled);
        mChooseGraphImage.setEnabled(isEnabled);
        mRewindImage.setEnabled(isEnabled);
        mFastForwardImage.setEnabled(isEnabled);
    }

    /**
     * Shows the spinner only when the fragment is visible and attached; isVisible() is false while
     * onCreateView is still building the view. Exceptions from showing the dialog are caught and
     * printed.
     */
    private void showProgress(){
        try {
            if (isVisible() && getActivity() != null) {
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                String loading = AppApplication.get().getString(R.string.loading);
                mProgressDialog.setMessage(loading);
                mProgressDialog.show();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no spinner is showing.
     */
    private void hideProgress(){
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Reloads the song list and, only when it differs from the cached list, hands it to the
     * player, selects the first song and updates the panel. Playback restarts only if the session
     * is running. The hook below is then called with the current list.
     */
    public void connectedMusicService() {
        MusicService musicService = getMusicService();
        if (musicService == null) {
            return;
        }

        List<SongModel> songs = SongModel.loadSongs();
        if (compareSongs(this.songs, songs)) {
            this.songs = new ArrayList<SongModel>(songs);

            if (running) {
                musicService.stopPlayer();
            }

            //pass list
            musicService.setList(this.songs);

            if (this.songs != null && this.songs.size() > 0) {
                musicService.setSong(0);

                updateSong(this.songs.get(0));

                if (running) {
                    musicService.playSong();
                }
            }
        }

        connectedMusicService(this.songs);
    }

    /**
     * Empty hook for subclasses, called with the current song list after the music service
     * connects.
     */
    public void connectedMusicService(List<SongModel> songs) { }

    /**
     * Returns null unless the host is SessionRunningActivity.
     */
    private MusicService getMusicService() {
        Activity activity = getActivity();
        if (activity instanceof SessionRunningActivity) {
            return ((SessionRunningActivity)activity).getMusicService();
        }
        return null;
    }

    /**
     * Builds the cover display options once, using the default artwork for loading, empty or
     * failed images. In scripted sessions the panel fades out over 3 s, and fill-after keeps it
     * transparent.
     */
    public void updateSong(SongModel song) {
        if (song == null) return;

        if (mMusicCoverImageLoader == null) {
            mMusicCoverImageLoader = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.defaultmusic)
                    .showImageForEmptyUri(R.drawable.defaultmusic)
                    .showImageOnFail(R.drawable.defaultmusic)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        if (mMusicCoverImage != null) {
            ImageLoader.getInstance().displayImage(ByteArrayDownloader.buildImageUri(
                            song.getAlbumId(), song.getSongId()),
                    mMusicCoverImage, mMusicCoverImageLoader);
        }
        if (mMusicTitle != null) {
            mMusicTitle.setText(song.getTitle());
        }

        if (mMusicAlbum != null) {
            mMusicAlbum.setText(song.getAlbum());
        }

        if (mMusicArtist != null) {
            mMusicArtist.setText(song.getArtist());
        }

        mMusicLayout.setVisibility(View.VISIBLE);

        if (!session.isFreeRiding()) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(3000);
            anim.setFillAfter(true);
            mMusicLayout.startAnimation(anim);
        }
    }

    /*

     RecoveryTest

      */

    public void startRecoveryTest(NotificationEvent notification) {
        // A reminder notification shows only the reminder, unless the stored state is 2. Otherwise
        // state 0 asks the question, 1 starts preparing right away, and any other value does
        // nothing. Dialogs are built on the UI thread.
        Log.d("startRecoveryTest %s" + notification.toString());

        int recoveryTest_state = UserDefaults.getInstance().recoveryTest();
        Bundle bundle = notification.getData();
        boolean recoveryTestReminder = bundle.getBoolean(SessionDataCollector.kKeyRecoveryTestReminder);
        if (recoveryTestReminder && recoveryTest_state != 2) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recoveryTestReminder();
                }
            });
            return;
        }

        haveHeartRate = bundle.getBoolean(SessionDataCollector.kKeyHaveHeartRate);

        switch (recoveryTest_state) {
            case 0:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recoveryTestQuestion();
                    }
                });
                break;

            case 1:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareForRecoveryTest();
                    }
                });
                break;
        }
    }

    /**
     * Asked once. askingForRecoveryTest stays true until the rider answers or the countdown ends.
     * The timer recomputes the time left from the start every 250 ms, so after 3.7 s it shows 6
     * seconds, and at zero the dialog closes without starting the test.
     */
    public void recoveryTestQuestion() {

        if (recoveryTestQuestionAsked) {
            Log.d("skipping recovery test question already run! ******************************");
            return;
        }

        recoveryTestQuestionAsked = true;
        askingForRecoveryTest = true;

        if (getActivity() == null) {
            return;
        }

        final Date date = new Date(System.currentTimeMillis());
        final String _msg;

        if (haveHeartRate)
            _msg = AppApplication.get().getString(R.string.recovery_test_question);
        else
            _msg = AppApplication.get().getString(R.string.recovery_test_question_no_heartrate);
        String msg = String.format(_msg, 10000L);


        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
        alert_box.setTitle(R.string.app_name)
                .setMessage(msg)
                .setPositiveButton(R.string.let_do_it,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelTimer.cancel();
                                cancelTimer = null;
                                askingForRecoveryTest = false;
                                prepareForRecoveryTest();
                            }
                        })
                .setNegativeButton(R.string.no_thanks,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelTimer.cancel();
                                cancelTimer = null;
                                askingForRecoveryTest = false;
                                // Declining while paused leads on to finishing the session.
                                if (!running) {
                                    finishAction();
                                }
                            }
                        });

        final AlertDialog dialog = alert_box.create();
        dialog.show();


        final String format = _msg;
        cancelTimer = new Timer();
        cancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                long time = 10000L - (System.currentTimeMillis() - date.getTime());
                Log.d("seconds" + time);
                int seconds = (int) (time / 1000);
                if (time <= 0) {
                    dialog.dismiss();
                    cancelTimer.cancel();
                    askingForRecoveryTest = false;
                } else {
                    if (getActivity() != null) {
                        final String msg = String.format(format, seconds);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dialog.setMessage(msg);
                            }

                        });
                    }
                }
            }
        }, 0, 250);
    }

    /**
     * Same 10-second self-closing countdown as the question, shown once, with only an OK button.
     */
    public void recoveryTestReminder() {
        if (recoveryTestReminderAsked) {
            Log.d("skipping recovery test reminder already run! ******************************");
            return;
        }
        recoveryTestReminderAsked = true;

        if (getActivity() == null) {
            return;
        }

        final Date date = new Date(System.currentTimeMillis());
        final String format = AppApplication.get().getString(R.string.recovery_test_reminder);
        String msg = String.format(format, 10000L);

        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
        alert_box.setTitle(R.string.recovery_test)
                .setMessage(msg)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelTimer.cancel();
                                cancelTimer = null;
                            }
                        });

        final AlertDialog dialog = alert_box.create();
        dialog.show();

        cancelTimer = new Timer();
        cancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long time = 10000L - (System.currentTimeMillis() - date.getTime());
                Log.d("seconds" + time);
                int seconds = (int) (time / 1000);
                if (time <= 0) {
                    dialog.dismiss();
                    cancelTimer.cancel();
                    cancelTimer = null;
                } else {
                    if (getActivity() != null) {
                        final String msg = String.format(format, seconds);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dialog.setMessage(msg);
                            }

                        });
                    }
                }
            }
        }, 0, 250);
    }

    /**
     * Runs once. The timer fires every second starting immediately and shows (time + 1000) / 1000,
     * giving 5, 4, 3 and 2. The fifth tick, about 4 s in, brings time to 0, closes the dialog and
     * starts the test on the UI thread.
     */
    public void prepareForRecoveryTest() {
        if (recoveryTestRun) {
            Log.d("skipping recovery test question already run! ******************************");
            return;
        }
        recoveryTestRun = true;

        if (getActivity() == null) {
            return;
        }

        time = 5000L;
        String msg = AppApplication.get().getString(R.string.recovery_test_start, (int) (time / 1000));

        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
        alert_box.setTitle(R.string.recovery_test)
                .setMessage(msg);

        final AlertDialog dialog = alert_box.create();
        dialog.show();

        prepareTimer = new Timer();
        prepareTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                time -= 1000;
                if (time <= 0) {
                    dialog.dismiss();
                    prepareTimer.cancel();
                    prepareTimer = null;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                runRecoveryTest();
                            }
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = AppApplication.get().getString(R.string.recovery_test_start,
                                        (int) (time + 1000) / 1000);
                                dialog.setMessage(msg);
                            }
                        });
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Switches the dashboard to the recovery views and disables the buttons for 60 s. Every 125 ms
     * it removes 125 ms, shows the time left and updates the collector, so 480 ticks reach zero.
     * It then stops the test and shows the result, or finishes directly if the fragment is
     * detached and paused.
     */
    public void runRecoveryTest() {
        time = 60000L;

        hideProgressViews();
        inRecoveryTest = true;
        animateViewsIntoPlace();

        enabledButtons(false);
        mSessionDataCollector.startRecoveryTest();

        final double interval = 0.125;

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                time -= interval * 1000;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recoveryTestView.setName(AppApplication.get().getString(R.string.recovery_test));
                            recoveryTestView.setValue(DateUtil.IRC_timeFormatedStringWithTimeInterval(time, 1));
                        }
                    });
                }

                mSessionDataCollector.updateRecoveryTest();

                if (time <= 0) {
                    timer.cancel();
                    mSessionDataCollector.stopRecoveryTest();
                    if (getActivity() != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAlertRecoveryTest();
                            }
                        });
                    } else {
                        if (!running) {
                            finishAction();
                        }
                    }
                }
            }
        }, 0, 125);
    }

    /**
     * With a heart-rate sensor the collector's result is shown. Without one, a numeric field asks
     * for it, and OK parses and stores it. OK also restores the normal dashboard and buttons, and
     * finishes the session when paused.
     */
    public void showAlertRecoveryTest() {
        int result = mSessionDataCollector.getRecoveryResult();

        String msg;
        if (haveHeartRate) {
            msg = AppApplication.get().getString(R.string.recovery_test_completed, result);
        } else {
            msg = AppApplication.get().getString(R.string.recovery_test_completed_no_heartrate);
        }

        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
        alert_box.setTitle(R.string.recovery_test_title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                hideProgressViews();
                                inRecoveryTest = false;
                                animateViewsIntoPlace();
                                enabledButtons(true);

                                if (!haveHeartRate) {
                                    String string = editText.getText().toString().trim();
                                    int recovery_result = StringUtil.parseInteger(string);
                                    mSessionDataCollector.setRecoveryTestResult(recovery_result);
                                }

                                if (!running) {
                                    finishAction();
                                }
                            }
                        });


        AlertDialog dialog = alert_box.create();
        if (!haveHeartRate) {
            editText = new EditText(getActivity());
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            dialog.setView(editText);
        }

        dialog.show();
    }

    /**
     * Returns true when the lists differ: exactly one is null, the sizes differ, or any position
     * holds a different song id. For example, [1, 2] against [2, 1] is true, and two null lists
     * count as equal.
     */
    private boolean compareSongs(List<SongModel> source, List<SongModel> target) {
        if (source == null && target == null) {
            return false;
        }

        if (source == null || target == null) {
            return true;
        }

        int size = source.size();
        if (size != target.size()) {
            return true;
        }

        for (int i = 0; i < size; i++) {
            if (source.get(i).getSongId() != target.get(i).getSongId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Last target power the service sent, or 0 when no service is bound.
     */
    private int getCurrentTargetPower() {
        if (mSensorService != null) {
            return mSensorService.getLastTargetPowerSent();
        }

        return 0;
    }

    /**
     * Shows the back-to-home link, which finishes the session when tapped. startPauseAction hides
     * it again.
     */
    public void showNavigationToHomePage() {
        View text = mRootView.findViewById(R.id.back_to_home_page_text);
        text.setVisibility(View.VISIBLE);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAction();
            }
        });
    }

    public void hideNavigationToHomePage() {
        View text = mRootView.findViewById(R.id.back_to_home_page_text);
        text.setVisibility(View.GONE);
    }

    public boolean isNavigationToHomePageShowing() {
        View text = mRootView.findViewById(R.id.back_to_home_page_text);
        return text.getVisibility() == View.VISIBLE;
    }

    /**
     * At most one tooltip is kept. A new one replaces the previous one.
     */
    private ToolTipView mToolTipView;
    private ToolTipRelativeLayout mToolTipFrameLayout;

    /**
     * Tapping a tooltip advances to the next help tip.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        showHelp();
    }

    /**
     * Removes any existing tooltip first, then shows a white shadowed tip anchored to v and
     * listens for taps on it.
     */
    private void addToolTipView(String text, View v) {
        if (mToolTipView != null) {
            removeToolTipView();
        }
        ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(getResources().getColor(android.R.color.white))
                .withShadow();

        mToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, v);
        mToolTipView.setOnToolTipViewClickedListener(this);
    }

    private void removeToolTipView() {
        mToolTipView.remove();
        mToolTipView = null;
    }
}
