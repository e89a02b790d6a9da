/*
 * Runs a simulated ride along a saved segment. It loads the segment from the persisted cache when
 * the active history session is a segment, and from the launching intent otherwise. It then builds
 * a segment session, measurement views, a distance chart and a map with start and end pins and the
 * route line. Distance notifications from the event bus drive progress: each one advances the
 * chart and moves the rider marker to the segment point at that distance. At most once per grade
 * interval, each update also posts the segment grade and sends it to the trainer. A single toggle,
 * startPauseAction, serves the play button, auto start and stop, finishing and reaching the
 * target, and the finish screen reports back through the controller callbacks.
 */
package com.qualario.jetblackpro.activities.fragments.map;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.SessionRunningConfigureActivity;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.base.HardwareConnectorFragment;
import com.qualario.jetblackpro.activities.fragments.session.FinishSessionFragment;
import com.qualario.jetblackpro.customviews.IRCGradeView;
import com.qualario.jetblackpro.customviews.IRCMeasurementSegmentView;
import com.qualario.jetblackpro.customviews.IRCMeasurementView;
import com.qualario.jetblackpro.graph.GraphSegmentRunningChart;
import com.qualario.jetblackpro.listeners.SetGradeListener;
import com.qualario.jetblackpro.listeners.SetWindResistanceListener;
import com.qualario.jetblackpro.models.AthleteModel;
import com.qualario.jetblackpro.models.BikeModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.models.SegmentExploreModel;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.tooltip.ToolTipView;
import com.qualario.jetblackpro.utils.DashboardLayoutViewHandler;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.NavigationUtil;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.bitmap.BitmapUtil;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.SessionDataCollector;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Google API client built in initMap reports its connection and location events back to this
 * fragment through the implemented interfaces, and the tooltip listener lets a tooltip click
 * advance the help sequence.
 */
public class SessionSegmentFragment extends HardwareConnectorFragment implements ToolTipView.OnToolTipViewClickedListener,
                                                                                 GoogleApiClient.ConnectionCallbacks,
                                                                                 GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * The same tag is used to show the target-reached dialog through the host activity and to
     * remove it in confirmTargetReached, so the two must stay equal.
     */
    public static final String TAG_REACHED_TARGET_DIALOG = "reached_target_dialog";
    /**
     * Obtained from SessionDataCollector.getInstance in initModels; this collector prepares,
     * starts, pauses, stops or discards the session for every action here.
     */
    SessionDataCollector mSessionDataCollector;
    /**
     * Becomes true only after startSegmentCollecting succeeds; no code in this class sets it back
     * to false after that.
     */
    boolean started = false;
    /**
     * Seeded from the collector's isCollecting in initModels, so a re-created screen shows the
     * right button. Every toggle that passes the start check flips it, and playingHasFinished
     * forces it to false.
     */
    boolean running = false;
    private View mRootView;
    private GraphSegmentRunningChart mChart;
    private SegmentExploreModel mSegmentModel;
    private SessionModel session;
    // Map variables
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private MapView mMapView;
    /**
     * Formatted time text written by onLocationChanged and addMarker; addMarker also uses it as
     * the rider marker's title.
     */
    private String mLastUpdateTime;
    private ViewGroup mSensorViewContainer;
    private ToolTipView mToolTipView;
    /**
     * Only one rider marker is kept: addMarker removes the previous one before adding the next,
     * and onDestroyView drops the reference with the map.
     */
    private Marker mLocationMarker = null;
    private IRCGradeView mGradeView;
    private Toast mGradeErrorToast;
    /**
     * Set when the top swipe panel starts opening and cleared when it starts closing, so the
     * global layout listener can reopen it after a relayout.
     */
    private boolean isOpenSwipeLayout = false;
    /**
     * Time in ms of the last accepted grade update. It starts at 0, so the first check always
     * passes.
     */
    private long lastTimeUpdateResistance = 0;
    /**
     * in ms
     */
    private int mMinIntervalUpdateGrade = 5000;
    /**
     * Controller for finish session block of buttons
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, with its collector, flags, segment and chart, survives
        // configuration changes, so onCreate and initModels run once, while onCreateView still
        // rebuilds the views.
        setRetainInstance(true);
        initModels(savedInstanceState);
    }

    @Override
    protected void initModels(Bundle savedInstanceState) {
        // The cached copy is preferred because startPauseAction saves the segment to cache when
        // collecting starts. Reopening during an active segment session therefore resumes the same
        // segment rather than whatever the intent carries.
        if (hasSegmentPlaying()) {
            mSegmentModel = loadSegmentFromCache();
        } else {
            mSegmentModel = loadSegmentFromIntent();
        }
        // The session, and later initGraph and initMap, read mSegmentModel without a null check,
        // so either source must yield a segment.
        session = SessionModel.makeSegmentSession(mSegmentModel);
        mSessionDataCollector = SessionDataCollector.getInstance(getActivity());
        // Reads the shared collector through shareInstance, which getInstance on the line above
        // has just provided.
        running = SessionDataCollector.shareInstance().isCollecting();
    }

    /**
     * Checks the active session whether it is a segment or not
     *
     * @return true if there is an active segment playing
     */
    private boolean hasSegmentPlaying() {
        HistoryModel activeSession = HistoryModel.getActiveSession();
        // A missing active session counts as no segment playing.
        return (activeSession != null && activeSession.isSegment());
    }

    /**
     * Load the segment from Activity's intent
     *
     * @return The segment model
     */
    private SegmentExploreModel loadSegmentFromIntent() {
        // The cast requires the extra under "keygetsegment" to be a serialized
        // SegmentExploreModel; a missing extra returns null.
        return (SegmentExploreModel) getActivity().getIntent().getSerializableExtra("keygetsegment");
    }

    /**
     * Load the persisted segment
     *
     * @return The segment model
     */
    private SegmentExploreModel loadSegmentFromCache() {
        // Counterpart of saveToCache in startPauseAction; restores from the application context.
        return SegmentExploreModel.restore(AppApplication.get());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_session_segment, container, false);
        // mRootView must be assigned before initViews, because initSwipeTop, initGraph and initMap
        // look views up through it.
        initViews(mRootView);
        initMap(savedInstanceState);
        return mRootView;
    }

    @Override
    protected void initViews(View parent) {
        parent.findViewById(R.id.setting_image).setOnClickListener(this);
        parent.findViewById(R.id.finish_image).setOnClickListener(this);
        parent.findViewById(R.id.start_pause_image).setOnClickListener(this);

        // Container that layoutSensorDataViews empties and refills with rows on each onStart.
        mSensorViewContainer = (ViewGroup) parent.findViewById(R.id.data_container);
        // Order matters: the views are created and registered with the handler before the swipe
        // panel, chart and button state are set up, and the button ends matching the current
        // running flag.
        initSensorDataViews();
        initSwipeTop();
        initGraph();
        changePlayPauseState();
    }

    private void initSensorDataViews() {
        // Each view is created with a numeric type and registered with the
        // DashboardLayoutViewHandler singleton under the same number; the grade view is registered
        // under 15. mapViews later returns these views for layout and listener registration.
        IRCMeasurementSegmentView speedView = createMeasurementViewWithType(0);
        DashboardLayoutViewHandler.getInstance().addMapViewsObject(speedView, 0);
        IRCMeasurementSegmentView averageSpeedView = createMeasurementViewWithType(2);
        DashboardLayoutViewHandler.getInstance().addMapViewsObject(averageSpeedView, 2);
        IRCMeasurementSegmentView cadenceView = createMeasurementViewWithType(1);
        DashboardLayoutViewHandler.getInstance().addMapViewsObject(cadenceView, 1);
        IRCMeasurementSegmentView hrView = createMeasurementViewWithType(4);
        DashboardLayoutViewHandler.getInstance().addMapViewsObject(hrView, 4);
        IRCMeasurementSegmentView powerView = createMeasurementViewWithType(5);
        DashboardLayoutViewHandler.getInstance().addMapViewsObject(powerView, 5);
        IRCMeasurementSegmentView distanceView = createMeasurementViewWithType(3);
        DashboardLayoutViewHandler.getInstance().addMapViewsObject(distanceView, 3);
        mGradeView = new IRCGradeView(getActivity());
        DashboardLayoutViewHandler.getInstance().addMapViewsObject(mGradeView, 15);
    }

    /**
     * Builds a measurement view on the activity context and assigns its type before it is
     * registered.
     */
    private IRCMeasurementSegmentView createMeasurementViewWithType(int type) {
        IRCMeasurementSegmentView ircSpeedView = new IRCMeasurementSegmentView(getActivity());
        ircSpeedView.setType(type);
        return ircSpeedView;
    }

    private void initSwipeTop() {
        final SwipeLayout swipeLayoutTop = (SwipeLayout) mRootView.findViewById(R.id.swipe_top);
        // Dragging from the top edge reveals data_container. Left and right swipes are disabled,
        // so only vertical drags move the panel.
        swipeLayoutTop.addDrag(SwipeLayout.DragEdge.Top, swipeLayoutTop.findViewById(R.id.data_container));
        swipeLayoutTop.setLeftSwipeEnabled(false);
        swipeLayoutTop.setRightSwipeEnabled(false);
        swipeLayoutTop.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                isOpenSwipeLayout = true;
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                isOpenSwipeLayout = false;
            }
        });
        // On every global layout pass, a panel last seen opening is reopened without animation, so
        // rebuilding the rows does not leave it closed.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isOpenSwipeLayout) {
                    swipeLayoutTop.open(false);
                }
            }
        };
        swipeLayoutTop.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private void initGraph() {
        // The chart gets the segment and its distance truncated to int; the distance is in meters,
        // as isReachedToTarget compares it with meter values. For example, 1234.9 becomes 1234.
        mChart = new GraphSegmentRunningChart(AppApplication.get(), mSegmentModel, (int) mSegmentModel.getDistance());
        ViewGroup graphContainer = (ViewGroup) mRootView.findViewById(R.id.graph_chart);
        mChart.attachToViewGroup(graphContainer);
    }

    private void initMap(final Bundle savedInstanceState) {
        // Built on the application context. onStart connects it, onStop disconnects it, and
        // onConnected starts location updates.
        mGoogleApiClient = new GoogleApiClient.Builder(AppApplication.get()).addApi(LocationServices.API)
                        .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        mMapView = (MapView) mRootView.findViewById(R.id.map);
        // MapView needs its lifecycle forwarded by hand: onCreate here, then onResume, onPause,
        // onLowMemory and onDestroy in the matching fragment callbacks.
        mMapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // mMap is set only once the map is ready; until then addMarker returns early,
                    // so distance updates place no rider marker.
                    mMap = googleMap;
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);

                    // Needs to call MapsInitializer before doing any
                    // CameraUpdateFactory calls
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED && ActivityCompat
                                    .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                        // Without fine or coarse location permission the callback stops here,
                        // leaving the map with no pins, route, camera move, rider marker or custom
                        // info window.
                        return;
                    }
                    mMap.setMyLocationEnabled(true);
                    MapsInitializer.initialize(getActivity());
                    // Segment points are float pairs with latitude at index 0 and longitude at
                    // index 1. An anchor of 0.5, 0.5 centres each pin icon on its point.
                    MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(mSegmentModel
                                                                                              .getStart_latlng()[0],
                                                                                          mSegmentModel
                                                                                              .getStart_latlng()[1]))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_pin))
                                    .title(getString(R.string.start)).anchor(0.5f, 0.5f);
                    MarkerOptions markerOptions1 = new MarkerOptions().position(new LatLng(mSegmentModel.getEnd_latlng()[0],
                                                                                           mSegmentModel
                                                                                               .getEnd_latlng()[1]))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin))
                                    .title(getString(R.string.end)).anchor(0.5f, 0.5f);
                    mMap.addMarker(markerOptions);
                    mMap.addMarker(markerOptions1);
                    // The my-location layer is switched off again once the pins are added, so
                    // position on the map is shown by the rider marker.
                    mMap.setMyLocationEnabled(false);
                    // Centres the camera on the segment start at zoom 15 before the rider marker
                    // is placed there.
                    mMap.moveCamera(CameraUpdateFactory
                                        .newLatLngZoom(new LatLng(mSegmentModel.getStart_latlng()[0], mSegmentModel
                                                        .getStart_latlng()[1]), 15));

                    // Places the rider marker at the segment start; from then on distanceChanged
                    // moves it along the segment.
                    addSimulationLocationChange(mSegmentModel.getStart_latlng());

                    // Set the custom info window adapter
                    mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                        // This defines the contents within the info window based on the marker.
                        @Override
                        public View getInfoContents(Marker marker) {

                            // Getting view from the layout file info_window_layout
                            View v = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);
                            // Getting reference to the TextView to set the title

                            final TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);

                            // Getting reference to the TextView to set the snippet
                            final TextView tvSnippet = (TextView) v.findViewById(R.id.tv_snipet);
                            // For the rider marker the title is the formatted update time from
                            // addMarker; a marker without a snippet shows empty snippet text.
                            tvTitle.setText(marker.getTitle());
                            tvSnippet.setText(marker.getSnippet());
                            return v;
                        }

                        // This changes the frame of the info window.

                        @Override
                        public View getInfoWindow(Marker marker) {
                            // Returning null from getInfoWindow keeps the default frame, so the
                            // Maps API falls back to getInfoContents.
                            return null;
                        }
                    });

                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(final Marker marker) {


                            // Return true to consume the event so the default behavior (moving the camera
                            // to the marker and opening its info window) does not occur.
                            return true;
                        }

                    });
                    // The route line is drawn only here, inside the ready callback, because
                    // drawSegmentOnMap needs mMap to be non-null.
                    drawSegmentOnMap(mSegmentModel);

                }
            });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the framework ActionBar, if there is one, once the activity exists.
        hideActionBar();
    }

    private void hideActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rows are laid out before the views register their listeners. The collector is prepared
        // with the segment session on every start, and the athlete prompt appears at most once
        // because the asked flag is persisted before the dialog shows.
        layoutSensorDataViews();
        dataViewsRegisterListener();
        mGoogleApiClient.connect();
        mSessionDataCollector.prepareCollecting(session);
        if (!AthleteModel.hasDetail() && !isAskedAthlete()) {
            setAthleteAsked();
            showAthleteAskDialog();
        }
    }

    @Override
    protected void onHardwareConnectorServiceConnected(HardwareConnectorService service) {
        // Gives the connected sensor service to the collector, then pushes the user configuration
        // to the FE control.
        if (mSessionDataCollector != null) {
            mSessionDataCollector.setSensorService(service);
        }
        updateUserConfiguration();
    }

    private void updateUserConfiguration() {
        // mSensorService is null until the service is bound; in that case nothing is sent.
        if (mSensorService != null) {
            mSensorService.getFeControl().updateUserConfiguration();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // Starts updates here only if the client is already connected; otherwise onConnected
        // starts them once the connection completes.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // Called while the client may be disconnected; stopLocationUpdates catches and prints any
        // exception from the removal.
        stopLocationUpdates();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are unregistered here, pairing with the registration in onStart, before the
        // API client is disconnected.
        dataViewsUnregisterListener();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the reused grade error toast so it does not stay on screen after the fragment is
        // gone.
        if (mGradeErrorToast != null) {
            mGradeErrorToast.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_image:
                // Set dashboard view style & navigate to configure
                AppApplication.get().setDashboardViewStyle(4);
                LaunchIntent.start(getActivity(), SessionRunningConfigureActivity.class);
                break;
            case R.id.finish_image:
                finishAction();
                break;
            case R.id.start_pause_image:
                // The bike's wind resistance coefficient is sent before every toggle, both start
                // and pause, when a sensor service and a selected bike exist.
                setWindResistanceCoefficientToTrainer();
                startPauseAction();
                break;
        }
    }

    /**
     * Returns true if user asked to input their athlete details
     *
     * @return True if user asked to input their athlete details
     */
    private boolean isAskedAthlete() {
        return UserDefaults.getInstance().askedAthleteDetails2();
    }

    /**
     * Set that user did ask to input their athlete details
     */
    private void setAthleteAsked() {
        UserDefaults.getInstance().setAskedAthleteDetails2(true);
    }

    /**
     * For showing dialog for asking users to input their athlete details
     */
    private void showAthleteAskDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.no_athlete_details_title).setMessage(R.string.no_athlete_details)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Navigate to the athlete profile input
                        NavigationUtil.makeFullCustomerProfile(getActivity());
                    }
                }).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showHelp() {
        // Help flags are checked in a fixed order: settings, then start, then finish. The first
        // one still set is cleared, so each tip is offered once and later calls move on to the
        // next.
        boolean showDashboardReset = UserDefaults.getInstance().isHelp("dashboard_setting_help");

        String helpContent = null;
        View view = null;
        if (showDashboardReset) {
            helpContent = AppApplication.get().getString(R.string.dashboard_setting_help);
            view = mRootView.findViewById(R.id.setting_image);
            UserDefaults.getInstance().setHelp(false, "dashboard_setting_help");
        } else if (UserDefaults.getInstance().isHelp("dashboard_start_help")) {
            helpContent = AppApplication.get().getString(R.string.dashboard_start_help);
            view = mRootView.findViewById(R.id.start_pause_image);
            UserDefaults.getInstance().setHelp(false, "dashboard_start_help");
        } else if (UserDefaults.getInstance().isHelp("dashboard_finish_help")) {
            helpContent = AppApplication.get().getString(R.string.dashboard_finish_help);
            view = mRootView.findViewById(R.id.finish_image);
            UserDefaults.getInstance().setHelp(false, "dashboard_finish_help");
        }

        // A tooltip is added only when a help text was chosen and its anchor view was found.
        if (!TextUtils.isEmpty(helpContent) && view != null) {
            addToolTipView();
        }
    }

    /**
     * Action of pause/play button
     */
    private void startPauseAction() {
        // On a press before collecting has started, startSegmentCollecting is tried. A failure
        // shows an error dialog and leaves started false, so the next press retries. A success
        // caches the segment, which hasSegmentPlaying and loadSegmentFromCache use on reopen.
        if (!started) {
            if (!mSessionDataCollector.startSegmentCollecting()) {
                showStartSessionErrorDialog();
                started = false;
            } else {
                mSegmentModel.saveToCache(AppApplication.get());
                started = true;
            }
        }
        if (started) {
            // The same call then toggles play. The first successful press turns running from false
            // to true with pause(false); a later press while running sets it false, calls
            // pause(true) and shows the play icon.
            running = !running;
            mSessionDataCollector.pause(!running);
            changePlayPauseState();


        }
    }

    private void showStartSessionErrorDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name).setMessage(R.string.play_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    private void changePlayPauseState() {
        if (mRootView != null) {
            ImageView mStartPauseImage = (ImageView) mRootView.findViewById(R.id.start_pause_image);
            // The selected state and the drawable both follow running: the pause image while
            // running, the play image while paused. Nothing is done before the root view exists.
            mStartPauseImage.setSelected(running);
            mStartPauseImage.setImageResource(running ? R.drawable.pause : R.drawable.play);
        }
    }


    /**
     * Action of finish button
     */
    public void finishAction() {
        /**
         * Pause the running session before navigated to save session
         */
        if (running) {
            startPauseAction();
        }
        // Without collected data, the collector is unprepared and the activity closes with no
        // prompt. With data, a non-cancelable dialog lets the user stop, which opens the finish
        // screen with collection paused, or continue.
        if (!mSessionDataCollector.hasData()) {
            if (getActivity() != null) {
                mSessionDataCollector.unPrepareCollecting();
                finishFragment();
                getActivity().finish();
            }
        } else {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.app_name).setMessage(R.string.stop_session).setCancelable(false)
                        .setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                navigateToFinishFragment();
                            }
                        }).setNegativeButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Toggles play again; after the pause above this resumes recording.
                        resumeSession();
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Resume Playing
     */
    private void resumeSession() {
        // Resuming is just the toggle, so this call pauses instead if the session is already
        // running.
        startPauseAction();
    }

    /**
     * Stop and discard the running session
     */
    private void discardSession() {
        // Discard is delegated to the collector; the finish screen's discard callback reaches it
        // through the controller.
        mSessionDataCollector.discardSession();
    }

    /**
     * Do finish session
     */
    private void finishSession() {
        // Stopping is delegated to the collector; the finish screen's save callback reaches it
        // through the controller.
        mSessionDataCollector.stopCollecting();
    }

    /**
     * Playing has finished.
     */
    private void playingHasFinished() {
        // running is forced to false rather than toggled, so the state ends paused even if it was
        // already paused.
        running = false;
        changePlayPauseState();
        mSessionDataCollector.pause(true);
        navigateToFinishFragment();
    }

    private void navigateToFinishFragment() {
        // Navigation happens only when the host is a BaseActionBarActivity; any other host leaves
        // the screen unchanged.
        if (getActivity() instanceof BaseActionBarActivity) {
            FinishSessionFragment fragment = FinishSessionFragment.newInstance(mSegmentModel);
            // Wires the finish screen's save, resume and discard buttons back to this fragment's
            // collector actions.
            fragment.setSessionRunningControl(controller);
            ((BaseActionBarActivity) getActivity()).switchContent(fragment, true);
        }
    }

    private void addSimulationLocationChange(float[] location) {
        // Builds a Location from a float pair under the provider name "Test". Its time is left at
        // the Location default, which addMarker formats as the marker title.
        Location mockLocation = new Location("Test"); // a string
        mockLocation.setLatitude(location[0]); // double
        mockLocation.setLongitude(location[1]);
        addMarker(mockLocation);
    }

    @Override
    @Subscribe
    public void onNotificationAvailable(final NotificationEvent input) {
        // Event types are matched as strings; any other type posted on the bus is ignored.
        switch (input.getType()) {
            case "kNotificationPlayingHasStopped":
                playingHasFinished();
                break;
            case "IRCDistanceDataNotification":
                Bundle data = input.getData();
                if (data != null) {
                    // The distance is converted with the user's unit setting. distanceChanged then
                    // multiplies the result by 1000 to get the meter value used for location,
                    // grade and target checks.
                    distanceChanged(Units.convert(data.getFloat(SessionDataCollector.kKeyDistanceData),
                                                  UserDefaults.getInstance().unit(),
                                                  0, 0));
                }
                break;
            case "IRCAutoStart":
                // Auto start toggles only when paused and auto stop only when running, so the
                // single toggle always moves in the intended direction.
                if (!running) {
                    startPauseAction();
                }
                break;
            case "IRCAutoStopping":
                if (running) {
                    startPauseAction();
                }
                break;

        }
    }

    private void distanceChanged(float distance) {
        // Distance updates that arrive while paused change nothing.
        if (running) {
            // For example, a converted distance of 1.25 becomes 1250 m for the location, grade and
            // target lookups.
            float distanceInMeters = distance * 1000;
            updateGraphRunning(distance);
            addSimulationLocationChange(mSegmentModel.getLocationFromDistance(distanceInMeters));
            float grade = mSegmentModel.getGradeFromDistance(distanceInMeters);
            // Grade is looked up on every update but shown and sent to the trainer only when the
            // throttle lets it through.
            if (isEnoughTimeToUpdateGradeInSimulation()) {
                updateGradeView(grade);
                sendGradeToTrainer(grade);
            }
            // For a 2000 m segment, a converted distance of 2.0 gives 2000 ≥ 2000: the toggle
            // pauses the running session and the target notice is shown.
            if (isReachedToTarget(distanceInMeters)) {
                startPauseAction();
                showTargetReached();
            }
        }
    }

    private void updateGraphRunning(float distance) {
        // The chart is indexed in meters, so it gets the same ×1000 as distanceChanged.
        float distanceMeter = distance * 1000;
        if (mChart != null) {
            mChart.updateViewAtDistance(distanceMeter);
        }
    }

    private void updateGradeView(float grade) {
        Log.d("Grade updated = " + grade);
        Bundle data = new Bundle();
        data.putFloat(SessionDataCollector.kKeyGrade, grade);
        // The grade is posted on the shared bus under IRCGradeNotification rather than set on
        // mGradeView directly.
        NotificationEvent notify = new NotificationEvent(SessionDataCollector.IRCGradeNotification, data);
        BusProvider.getInstance().post(notify);
    }

    private boolean isEnoughTimeToUpdateGradeInSimulation() {
        long now = System.currentTimeMillis();
        // The timestamp moves only when the interval has passed, so the window is measured from
        // the last accepted update, not the last call.
        boolean result = (now - lastTimeUpdateResistance) >= mMinIntervalUpdateGrade;
        if (result) {
            lastTimeUpdateResistance = now;
        }
        return result;
    }

    private boolean isReachedToTarget(float distanceMeters) {
        // Returns false when no segment is loaded.
        return mSegmentModel != null && (distanceMeters >= mSegmentModel.getDistance());
    }

    /**
     *  show target reached
     */
    private void showTargetReached() {
        // When the fragment is not visible only a toast is shown. Otherwise a
        // BaseActionBarActivity host shows a tagged dialog, which confirmTargetReached removes
        // again.
        if (!isVisible()) {
            ToastUtil.show(AppApplication.get().getString(R.string.you_have_reached_your_destination));
        } else if (getActivity() instanceof BaseActionBarActivity) {
            String title = getString(R.string.app_name);
            String message = getString(R.string.you_have_reached_your_destination);
            ((BaseActionBarActivity) getActivity()).showAlertDialogWithTag(title, message, TAG_REACHED_TARGET_DIALOG);
        }
    }

    /**
     *   called when user touch ok on the reached dialog
     */
    public void confirmTargetReached() {
        // Removes the tagged dialog and opens the finish screen; a host of any other type does
        // neither.
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).removePreviousDialog(TAG_REACHED_TARGET_DIALOG);
            navigateToFinishFragment();
        }
    }

    private void sendGradeToTrainer(float grade) {
        if (mSensorService != null) {
            // On success the grade view is marked as having a smart trainer connected; when no
            // device is found it is marked as having none.
            mSensorService.getFeControl().setGrade(grade, new SetGradeListener() {
                @Override
                public void onSuccess(float newGradeValue) {
                    if (mGradeView != null) {
                        mGradeView.hasSmartTrainerConnected();
                    }
                }

                @Override
                public void onError(FEControl.ERROR_SEND error, SensorModel fe) {
                    // The error kind picks one of three reason strings, which is formatted
                    // together with the device name and protocol.
                    String errorRequest = "";
                    switch (error) {
                        case PLUGIN_SERVICE_UPGRADE_REQUIRED:
                            errorRequest = AppApplication.get().getString(R.string.plugin_service_upgrade_required);
                            break;
                        case REQUEST_NOT_ACCEPTED_BY_TRAINER:
                            errorRequest = AppApplication.get().getString(R.string.request_not_accepted_by_trainer);
                            break;
                        default:
                            errorRequest = AppApplication.get().getString(R.string.request_failed_to_be_sent);
                            break;
                    }
                    String message = AppApplication.get()
                            .getString(R.string.fitness_set_grade_error, fe.getName(), fe.getProtocolTypeString(),
                                       errorRequest);

                    // The toast is created once, with the first error's message, and later errors
                    // show that same toast again, so its text stays that of the first error.
                    if (mGradeErrorToast == null) {
                        mGradeErrorToast = Toast.makeText(AppApplication.get(), message, Toast.LENGTH_SHORT);
                    }
                    mGradeErrorToast.show();
                }

                @Override
                public void onErrorDeviceNotFound() {
                    if (mGradeView != null) {
                        mGradeView.noSmartTrainerConnected();
                    }
                }

                @Override
                public void onStartAgain() {

                }
            });
        }
    }

    private void setWindResistanceCoefficientToTrainer() {
        // Nothing is sent unless both the sensor service and a selected bike exist.
        if (mSensorService != null) {
            BikeModel bike = BikeModel.getSelectedBike();
            if (bike != null) {
                mSensorService.getFeControl().setWindResistanceCoefficent(bike.getWindResistanceCoefficient(),
                                                                          new SetWindResistanceListener() {
                    @Override
                    public void onSuccess(float newGradeValue) {

                    }

                    @Override
                    public void onError(FEControl.ERROR_SEND error, SensorModel fe) {
                        String errorRequest = "";
                        switch (error) {
                            case PLUGIN_SERVICE_UPGRADE_REQUIRED:
                                errorRequest = AppApplication.get().getString(R.string.plugin_service_upgrade_required);
                                break;
                            case REQUEST_NOT_ACCEPTED_BY_TRAINER:
                                errorRequest = AppApplication.get()
                                        .getString(R.string.request_not_accepted_by_trainer);
                                break;
                            default:
                                errorRequest = AppApplication.get().getString(R.string.request_failed_to_be_sent);
                                break;
                        }
                        String message = AppApplication.get()
                                .getString(R.string.fitness_set_grade_error, fe.getName(), fe.getProtocolTypeString(),
                                           errorRequest);
                        // Unlike grade errors, each wind-resistance error shows a new toast
                        // through ToastUtil.
                        ToastUtil.show(message);
                    }

                    @Override
                    public void onErrorDeviceNotFound() {
                        // Passes a 30000 ms limit to ToastUtil.showWithLimitTime for the
                        // device-not-found message.
                        ToastUtil.showWithLimitTime(AppApplication.get()
                                                            .getString(R.string.fitness_equipment_device_not_found),
                                                    30000L);
                    }
                });
            }
        }
    }

    private void dataViewsRegisterListener() {
        // Paired with dataViewsUnregisterListener: views register in onStart and unregister in
        // onStop.
        for (IRCMeasurementView view : mapSensorViews()) {
            view.register();
        }
    }

    private void dataViewsUnregisterListener() {
        for (IRCMeasurementView view : mapSensorViews()) {
            view.unregister();
        }
    }

    private List<IRCMeasurementView> mapSensorViews() {
        // The order of this list decides the order in which views are placed into rows.
        return DashboardLayoutViewHandler.getInstance().mapViews();
    }

    // -------------------MAP implement methods -----------------------

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs the permission-checked startLocationUpdates once the API client connects.
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only records the current time; the rider marker is driven by segment distance, not by
        // device location.
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

    }

    protected void startLocationUpdates() {
        // Returns early when neither fine nor coarse location permission is granted; otherwise it
        // only logs.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest

                        .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                        .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.d("Location update started ..............: ");
    }

    /**
     * Add Marker on Map
     */
    private void addMarker(Location location) {
        // Skipped for a null location or before the map is ready, and after onDestroyView sets
        // mMap to null.
        if (location == null || mMap == null) {
            return;
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.anchor(0.5f, 0.5f);
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions.position(latLng);
        // The rider icon is decoded from resources on every call and passed through
        // BitmapUtil.RotateBitmap with 0; flat(true) keeps the marker flat against the map.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rider);
        bitmap = BitmapUtil.RotateBitmap(bitmap, 0);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).flat(true);
        // The old marker is removed before the new one is added, so only one rider marker is ever
        // on the map.
        if (mLocationMarker != null) {
            mLocationMarker.remove();
        }
        mLocationMarker = mMap.addMarker(markerOptions);
        // The marker title is the location's time formatted as a local time string.
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date(location.getTime()));
        mLocationMarker.setTitle(mLastUpdateTime);
        // The camera follows the rider at the current zoom level.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        // Each tooltip click moves on to the next help entry that is still flagged.
        showHelp();
    }

    private void addToolTipView() {
        // Any existing tooltip is removed first, which also nulls the field.
        if (mToolTipView != null) {
            removeToolTipView();
        }
        if (mToolTipView != null) {
            mToolTipView.setOnToolTipViewClickedListener(this);
        }
    }

    private void removeToolTipView() {
        // Assumes mToolTipView is non-null; its only caller checks that first.
        mToolTipView.remove();
        mToolTipView = null;
    }

    /**
     * The parameter shadows the field of the same name. Points are added in order, start then
     * middle points then end, forming one red polyline 10 px wide.
     */
    private void drawSegmentOnMap(SegmentExploreModel mSegmentModel) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.add(new LatLng(mSegmentModel.getStart_latlng()[0], mSegmentModel.getStart_latlng()[1]))
                .width(10).color(Color.RED);
        for (float[] latlng : mSegmentModel.getMiddle_latlng()) {
            polylineOptions.add(new LatLng(latlng[0], latlng[1])).width(10).color(Color.RED);
        }

        polylineOptions.add(new LatLng(mSegmentModel.getEnd_latlng()[0], mSegmentModel.getEnd_latlng()[1]))
                .width(10).color(Color.RED);

        // Requires mMap, so this is only called from onMapReady.
        mMap.addPolyline(polylineOptions);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Because the fragment instance is retained, the map is destroyed with the view and mMap
        // and the marker are dropped; addMarker then skips updates until the new view's map is
        // ready.
        mMapView.onDestroy();
        mMap = null;
        mLocationMarker = null;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the low-memory signal, which MapView needs passed through by hand.
        mMapView.onLowMemory();
    }

    protected void stopLocationUpdates() {
        try {
            // Any exception, such as one from a disconnected client, is caught and printed instead
            // of crashing onPause.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            Log.d("Location update stopped .......................");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Function for caculate number of view per row on running screen
     *
     * @param remainNumberView
     * @param remainRow
     * @param maxViewEachRow
     * @return
     */
    public List<Integer> calculateNumberViewsEachRow(int remainNumberView, int remainRow, int maxViewEachRow) {
        // Recursively fills rows: 7 views in 2 rows with at most 4 per row gives ceil(7/2)=4 and
        // then 3, so [4, 3]. A zero or negative argument gives an empty list. When rows run out
        // first, as with 10 views, 2 rows and at most 4 per row giving [4, 4], the remaining views
        // get no entry.
        List<Integer> result = new ArrayList<Integer>();
        if (remainNumberView > 0 && remainRow > 0 && maxViewEachRow > 0) {
            if (remainNumberView <= maxViewEachRow) {
                result.add(remainNumberView);
            } else {
                int numberItemPerRow = (int) Math.ceil(remainNumberView * 1.0f / remainRow);
                if (numberItemPerRow > maxViewEachRow) {
                    numberItemPerRow = maxViewEachRow;
                }
                result.add(numberItemPerRow);
                result.addAll(calculateNumberViewsEachRow(remainNumberView - numberItemPerRow, remainRow - 1,
                                                          maxViewEachRow));
            }
        }
        return result;
    }

    /**
     * Lays out the sensor data views in rows depending on the orientation
     */
    public void layoutSensorDataViews() {
        // Orientation is checked on every onStart, so a rotation rebuilds the rows for the new
        // shape.
        if (isLandscape()) {
            layoutSensorDataViewsForLandscape();
        } else {
            layoutSensorDataViewsForVertical();
        }
    }

    private void layoutSensorDataViewsForLandscape() {
        // In landscape all views go into one row, because the row maximum equals the number of
        // views.
        mSensorViewContainer.removeAllViews();
        addSensorDataViewsToLayout(1, mapSensorViews().size());
    }

    private void layoutSensorDataViewsForVertical() {
        mSensorViewContainer.removeAllViews();
        // In portrait views are split across 2 rows of at most 4 each.
        addSensorDataViewsToLayout(2, 4);
    }

    private void addSensorDataViewsToLayout(int rowCount, int maxViewEachRow) {
        List<IRCMeasurementView> views = mapSensorViews();
        List<Integer> numberViewEachRow = calculateNumberViewsEachRow(views.size(), rowCount, maxViewEachRow);
        int countRow = numberViewEachRow.size();
        if (countRow > 0) {
            LinearLayout.LayoutParams rowParam = createRowParam();
            int countItem = 0;
            // Row counts are read from the last entry backwards, while views are taken in list
            // order. With [4, 3], the first row added holds views 0 to 2 and the second holds
            // views 3 to 6.
            for (int currentRow = countRow - 1; currentRow >= 0; currentRow--) {
                LinearLayout rowContainer = createRow(AppApplication.get());
                int currentItemInRow = numberViewEachRow.get(currentRow);
                int lastItemInRow = countItem + currentItemInRow;
                for (int v = countItem; v < lastItemInRow; v++) {
                    View currentView = views.get(v);
                    // A view left attached to a row from an earlier layout must be detached first,
                    // since Android throws if a view with a parent is added to another group.
                    if (currentView.getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) currentView.getParent();
                        parent.removeView(currentView);
                    }
                    rowContainer.addView(currentView, rowParam);
                }
                mSensorViewContainer.addView(rowContainer);
                countItem = lastItemInRow;
            }
        }
    }

    private LinearLayout createRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        // Each row is the full container width and as tall as the segment_title_height dimension.
        int heightRow = (int) context.getResources().getDimension(R.dimen.segment_title_height);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightRow));
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    private LinearLayout.LayoutParams createRowParam() {
        // Width 0 with weight 1 splits the row width equally among its views.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        return params;
    }

    private boolean isLandscape() {
        // Reads the activity's current configuration, so getActivity must not be null when this
        // runs.
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
