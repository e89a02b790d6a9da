/*
 * Collects live readings from a hardware sensor service during a training session, folds them into
 * running totals on a HistoryModel and posts each value to the UI over the event bus. Callers
 * obtain the single instance with getInstance, give it a sensor service, call prepareCollecting to
 * register on the bus and load the session audio, then start collecting. Starting creates a new
 * history or resumes the active one and schedules a timer whose ticks run updateData. Sensor
 * events arriving through onNotificationAvailable only overwrite the current values; each tick
 * turns those values into averages, zone and PRE times, calories, workout-file records and
 * periodic database saves. stopCollecting keeps the result and discardSession deletes it, and the
 * timer body and both of those methods synchronize on the same instance.
 */
package com.qualario.jetblackpro.utils.sensor;

import android.app.Activity;
import android.os.Bundle;

import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.configs.AppConfig;
import com.qualario.jetblackpro.models.APGQualaRioTrainerPowerEquations;
import com.qualario.jetblackpro.models.AthleteModel;
import com.qualario.jetblackpro.models.BikeModel;
import com.qualario.jetblackpro.models.EnergyExpenditure;
import com.qualario.jetblackpro.models.FTPModel;
import com.qualario.jetblackpro.models.FitnessHistoryModel;
import com.qualario.jetblackpro.models.FitnessTestCalculation;
import com.qualario.jetblackpro.models.FitnessZone;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.models.PREModel;
import com.qualario.jetblackpro.models.RecoveryTestHistoryModel;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionProgressDataModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.models.ZoneModel;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.media.PlayBack;
import com.qualario.jetblackpro.utils.text.DateUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;

public class SessionDataCollector {
    /**
     * Event type strings carried by each NotificationEvent this class posts; subscribers tell
     * events apart by this text, so changing a value changes which handlers react to the event.
     */
    public static final String IRCDistanceDataNotification = "IRCDistanceDataNotification";
    public static final String IRCCadenceDataNotification = "IRCCadenceDataNotification";
    public static final String IRCSpeedDataNotification = "IRCSpeedDataNotification";
    public static final String IRCResistanceDataNotification = "IRCResistanceDataNotification";
    public static final String IRCPowerDataNotification = "IRCPowerDataNotification";
    public static final String IRCAutoStart = "IRCAutoStart";
    public static final String IRCAutoStopping = "IRCAutoStopping";
    public static String IRCCaloriesNotification = "IRCCaloriesNotification";
    public static String IRCGradeNotification = "IRCGradeNotification";
    public static String IRCCurrentTimeNotification = "IRCCurrentTimeNotification";
    public static String IRCHeartRateDataNotification = "IRCHeartRateDataNotification";
    public static String IRCRecoveryTestDataNotification = "IRCRecoveryTestDataNotification";
    public static String IRCCanStartRecoveryTestNotification = "IRCCanStartRecoveryTestNotification";
    /**
     * Bundle keys for the payloads of those events; the average and maximum keys are shared by the
     * heart rate, speed, cadence and power bundles, so only the event type says which metric they
     * describe.
     */
    public static String kKeyHaveHeartRate = "kKeyHaveHeartRate";
    public static String kKeyRecoveryTestEndHeartRateData = "kKeyRecoveryTestEndHeartRateData";
    public static String kKeyRecoveryTestStartHeartRateData = "kKeyRecoveryTestStartHeartRateData";
    public static String kKeyHeartRateData = "kKeyHeartRateData";
    public static String kKeyCadenceData = "kKeyCadenceData";
    public static String kKeySpeedData = "kKeySpeedData";
    public static String kKeyDistanceData = "kKeyDistanceData";
    public static String kKeyPowerData = "kKeyPowerData";
    public static String kKeyAverageData = "kKeyAverageData";
    public static String kKeyMaximumData = "kKeyMaximumData";
    public static String kKeyGrade = "kKeyGrade";
    public static String kKeyCaloriesData = "kKeyCaloriesData";
    public static String kKeyCaloriesType = "kKeyCaloriesType";
    public static String kKeyTotalTime = "TotalTime";
    public static String kKeyPlayingTime = "playingTime";
    public static String kKeyAudioTrackTime = "AudioTrackTime";
    public static String kKeyPerceivedPower = "kKeyPerceivedPower";
    public static String kKeyRecoveryTestReminder = "kKeyRecoveryTestReminder";
    /**
     * States of the auto-stop machine driven by checkAutoStoppingStart: not tracking, timing a
     * stretch of zero speed, and auto-stopped until speed returns.
     */
    private static final int STATUS_NO_TRACKING_AUTO_STOP = 0;
    private static final int STATUS_TRACKING_AUTO_STOP = 1;
    private static final int STATUS_AUTO_STOP = 2;
    /**
     * Milliseconds that speed must stay at or below zero while tracking before IRCAutoStopping is
     * posted.
     */
    private static final int TIME_WAIT_AUTO_STOPPING = 5000;


    /**
     * Created lazily by getInstance and kept for the life of the process, so the fields below
     * carry over from one session to the next unless a start or stop resets them.
     */
    private static SessionDataCollector instance;
    private Activity activity;

    private HardwareConnectorService sensorService;

    private SessionModel session;
    private HistoryModel activeSession;
    private WorkoutFileHandler workoutFileRecorder;
    /**
     * Wall-clock mark refreshed by the sensor event handler when more than a second has passed
     * since the last refresh.
     */
    private long currentTime = 0;
    /**
     * Wall-clock start of the current running stretch; it is reset on start and on every resume,
     * so elapsed session time is sessionTime plus now minus this date.
     */
    private Date sessionStartDate;
    /**
     * Milliseconds of session time accumulated before the current running stretch: restored from a
     * resumed history and increased by each pause.
     */
    private float sessionTime;
    /**
     * Seconds between timer ticks, read from user defaults at each start; it also sets the
     * workout-file record spacing.
     */
    private float updateRate;
    // some counters
    private float distanceOffset;
    /**
     * Distance already stored in a resumed history; getRealDistance adds it back to what the
     * sensor reports in this run.
     */
    private float distanceStart;
    /**
     * Session times, in milliseconds, at which the next workout-file record and the next database
     * save become due.
     */
    private float currentSaveFileTime;
    private float currentSaveDBTime;
    /**
     * Count of updateData ticks since the last start; it is the divisor for every average written
     * to the history.
     */
    private int sampleCount;

    // running values, data retrieved from the sensors and related computations will be stored here
    private float distanceValue;
    /**
     * Current sensor values; startCollecting sets heart rate, power and speed to -1, which later
     * code reads as no reading yet.
     */
    private int heartRateValue;
    private float cadenceValue;
    private float speedValue;
    private float aveSpeed;
    private float maxSpeed;
    private int maxCadence;
    private float totalCadence;
    private float maxHeartRate;
    private float totalHeartRate;
    private float powerValue;
    private float totalPower;
    private float maxPower;
    /**
     * Resistance level passed to the trainer power equation when perceived power is computed for
     * the QUALARIO configuration.
     */
    private int trainerResistanceSetting;
    private AthleteModel athlete;
    private BikeModel bike;
    /**
     * Used for heart-rate calorie estimates; it keeps its previous value when the athlete has no
     * date of birth.
     */
    private float ageInYears;
    /**
     * Session time of the last perceived power recalculation; zero makes the next tick recalculate
     * at once.
     */
    private float lastPerceivedPowerTime;
    /**
     * True only between resuming a saved history and the first tick, which then measures its
     * calorie interval from sessionTime instead of lastTime.
     */
    private boolean isStartFromSessionPlaying;  // To calculate the calories

    /**
     * FTP record being filled by the current fitness test segments, the calculator that turns an
     * FTP into zones, and the FTP selected at start.
     */
    private FTPModel fitnessTestFTP;
    private FitnessTestCalculation fitnessCalculation;
    private FTPModel selectedFtp;

    /**
     * Each set on the first tick that finds its marker, so the recovery test prompt and the
     * reminder are posted at most once per start.
     */
    private boolean foundRecoveryTestMarker;
    private boolean foundRecoveryTestReminder;

    /**
     * Zones calculated from the selected FTP; zone times are only updated when both this list and
     * selectedFtp are present.
     */
    private List<FitnessZone> fitnessZoneResult;
    /**
     * PRE records of the history in sorted order; updateData indexes this list directly by the
     * current PRE level.
     */
    private List<PREModel> pres;
    /**
     * Zone records of the history split by category, power and heart rate, each sorted at start.
     */
    private List<ZoneModel> zonesPower;
    private List<ZoneModel> zonesHR;
    /**
     * Session time in milliseconds at the end of the previous tick; each tick's interval is the
     * current session time minus this.
     */
    private float lastTime;
    /**
     * Advanced by each tick's interval and moved by scrubTrackBy, never below zero there; it picks
     * the progress row when the session mp3 is not used.
     */
    private float csvProgressTime;  // progress time used when the session mp3 is not used

    /**
     * Heart rate captured when the recovery test starts and when it stops; getRecoveryResult is
     * their difference.
     */
    private int startHeartRate;
    private int endHeartRate;
    /**
     * Ensures the note about skipped perceived power is logged only once.
     */
    private boolean shownNotCalculatingPerceivedPower;
    private boolean runningRecoveryTest;
    private boolean inFitnessTest;
    /**
     * Gates updateData and decides whether handleDistance moves the offset or the distance.
     */
    private boolean collecting;

    /**
     * Keeps bus registration and unregistration paired, so repeated prepare or unprepare calls
     * register at most once.
     */
    private boolean observersAdded;
    /**
     * Timer driving updateData; cancelled and cleared on stop, discard and a failed music start.
     */
    private Timer sessionRunningTimer;
    private int autoStopStatus;
    private long autoStopMarkerTime;


    /**
     * Every call replaces the athlete, bike and activity with the caller's, so UI posts go through
     * the activity of the latest caller.
     */
    public static SessionDataCollector getInstance(Activity activity) {
        if (instance == null)
            instance = new SessionDataCollector(activity);
        instance.athlete = AthleteModel.getCurrentAthlete();
        instance.bike = BikeModel.getSelectedBike();
        instance.activity = activity;
        return instance;
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public static SessionDataCollector shareInstance(){
        return instance;
    }

    private SessionDataCollector(Activity activity) {
        this.activity = activity;
        athlete = AthleteModel.getCurrentAthlete();
        bike = BikeModel.getSelectedBike();
        // The fitness calculator is kept for the instance's lifetime and recalculated from the
        // selected FTP at each start.
        fitnessCalculation = new FitnessTestCalculation();
    }

    /**
     * @param sensorService -		Hardware connector service object to when getting data from
     */
    public void setSensorService(@Nonnull HardwareConnectorService sensorService) {
        this.sensorService = sensorService;
    }


    /**
     * Prepares things for data collecting before a session begins
     *
     * @param session session object of the session being run
     */
    public void prepareCollecting(SessionModel session) {
        // Expects a non-null session; distanceValue is zeroed so the first distance reading before
        // collecting becomes the whole offset.
        Log.d("Prepare session " + session.getTitle());
        this.session = session;
        distanceValue = 0;
        // Load the corresponding mp3 file
        String sessionFileTitle = session.pathName();
        // The player is loaded only when the session uses its mp3 and the path differs from the
        // file already loaded, so preparing the same session again keeps the current playback.
        if (!sessionFileTitle.equals(PlayBack.getInstance().getPlaybackFile()) && !this.session.doNotUseSessionMp3()) {
            Log.d("Prepare media player");
            PlayBack.getInstance().setPlaybackFile(sessionFileTitle);
            PlayBack.getInstance().prepare(sessionFileTitle);
        }
        if (!observersAdded) {
            BusProvider.getInstance().register(this);
            observersAdded = true;
        }
        // Posts an initial time event with zero playing time so the UI can show the total duration
        // before starting; this needs this.session set above.
        postTimeNotification(0);
    }

    /**
     * Called by stopCollecting and discardSession to stop receiving sensor events and release the
     * player.
     */
    public void unPrepareCollecting() {
        if (observersAdded) {
            observersAdded = false;
            BusProvider.getInstance().unregister(this);
        }

        PlayBack.getInstance().unPrepare();
    }

    /**
     * Stores the reading at once, then posts on the UI thread; the Runnable reads the field when
     * it runs, so it posts whatever value is newest then. Averages and maximums come from the
     * history and are added only once a session has started.
     */
    public void handleHeartRate(final int heartRate) {
        heartRateValue = heartRate;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putFloat(kKeyHeartRateData, heartRateValue);
                if (activeSession != null) {
                    bundle.putFloat(kKeyAverageData, activeSession.getHearRateAve());
                    bundle.putFloat(kKeyMaximumData, activeSession.getHeartRateMax());
                }
                BusProvider.getInstance().post(new NotificationEvent(IRCHeartRateDataNotification, bundle));
            }
        });
    }

    /**
     * Same pattern as heart rate, plus the auto-stop check, which only runs once a session has
     * started.
     */
    private void handleSpeed(float speed) {
        speedValue = speed;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putFloat(kKeySpeedData, speedValue);
                if (activeSession != null) {
                    bundle.putFloat(kKeyAverageData, activeSession.getSpeedAve());
                    bundle.putFloat(kKeyMaximumData, activeSession.getSpeedMax());
                }
                BusProvider.getInstance().post(new NotificationEvent(IRCSpeedDataNotification, bundle));
            }
        });

        if (isStarted()){
            checkAutoStoppingStart(speedValue);
        }
    }

    /**
     * Example: speed 0 at time 0 starts tracking with marker 0; speed 0 at 3000 ms does nothing;
     * speed 0 at 5200 ms is at least 5000 ms later, so IRCAutoStopping is posted. A later positive
     * speed posts IRCAutoStart and returns to not tracking; a positive speed while only tracking
     * resets without posting anything.
     */
    private void checkAutoStoppingStart(float speedValue){
        long now = System.currentTimeMillis();
        switch (autoStopStatus){
            case STATUS_NO_TRACKING_AUTO_STOP:
                if (speedValue <=0){
                    android.util.Log.d("auto_stopping", "Start tracking auto stopping");
                    autoStopMarkerTime =  now;
                    autoStopStatus = STATUS_TRACKING_AUTO_STOP;
                }
                break;
            case STATUS_TRACKING_AUTO_STOP:
                if (speedValue <=0){
                    if (now - autoStopMarkerTime>= TIME_WAIT_AUTO_STOPPING){
                        android.util.Log.d("auto_stopping", "Auto stopping");
                        autoStopMarkerTime = now;
                        autoStopStatus = STATUS_AUTO_STOP;
                        BusProvider.getInstance().post(new NotificationEvent(IRCAutoStopping));
                    }
                }else{
                    android.util.Log.d("auto_stopping", "Stop tracking auto stopping");
                    autoStopMarkerTime = now;
                    autoStopStatus = STATUS_NO_TRACKING_AUTO_STOP;
                }
                break;
            case STATUS_AUTO_STOP:
                if (speedValue > 0){
                    android.util.Log.d("auto_stopping", "Auto start");
                    autoStopMarkerTime = now;
                    autoStopStatus = STATUS_NO_TRACKING_AUTO_STOP;
                    BusProvider.getInstance().post(new NotificationEvent(IRCAutoStart));
                }
                break;
        }
    }

    /**
     * While not collecting, the offset is moved so that the sensor reading minus the offset still
     * equals distanceValue; after a resume the distance continues from there. Example:
     * distanceValue 2.0 and a paused reading of 5.0 give offset 3.0, and a later reading of 5.4
     * gives 2.4.
     */
    private void handleDistance(float distance) {
        if (!collecting) {
            distanceOffset = distance - (distanceValue);
        } else {
            distanceValue = distance - distanceOffset;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // Posts the distance including distanceStart, so a resumed history shows its total
                // rather than this run's part.
                bundle.putFloat(kKeyDistanceData, getRealDistance());
                BusProvider.getInstance().post(new NotificationEvent(IRCDistanceDataNotification, bundle));
            }
        });
    }

    /**
     * Stores cadence and posts it with the history's average and maximum when a session exists;
     * updateData adds it to the totals on the next tick.
     */
    private void handleCadence(float cadence) {
        cadenceValue = cadence;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putFloat(kKeyCadenceData, cadenceValue);
                if (activeSession != null) {
                    bundle.putFloat(kKeyAverageData, activeSession.getCadenceAve());
                    bundle.putFloat(kKeyMaximumData, activeSession.getCadenceMax());
                }
                BusProvider.getInstance().post(new NotificationEvent(IRCCadenceDataNotification, bundle));
            }
        });
    }

    /**
     * Public so a caller can push a power value directly; it is overwritten when updateData
     * calculates perceived power.
     */
    public void handlePower(final float power) {
        powerValue = power;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putFloat(kKeyPowerData, powerValue);
                if (activeSession != null) {
                    bundle.putFloat(kKeyAverageData, activeSession.getPowerAve());
                    bundle.putFloat(kKeyMaximumData, activeSession.getPowerMax());
                }
                BusProvider.getInstance().post(new NotificationEvent(IRCPowerDataNotification, bundle));
            }
        });

    }

    /**
     * Each public start passes a type code, 3 for music, 0 for mp3 and 2 for segments, which is
     * stored only when a new history is created.
     */
    public boolean startMusicSessionCollecting(){
        return startCollecting(3);
    }

    public boolean startMp3SessionCollecting(){
        return startCollecting(0);
    }

    public boolean startSegmentCollecting() {
        return startCollecting(2);
    }

    /**
     * Returns false only when the session's music fails to play, after discarding the session;
     * otherwise it starts the timer and returns true. The history is created or resumed only when
     * none is held yet.
     */
    private boolean startCollecting(final int type){
        Log.d("start collecting with " + activeSession);

        updateRate = UserDefaults.getInstance().getUpdateRate();
        sessionStartDate = new Date(System.currentTimeMillis());
        if (activeSession == null) {
            // A saved active history means an interrupted session: its time, distance and workout
            // file are restored so collecting continues from where it stopped.
            activeSession = HistoryModel.getActiveSession();
            if (activeSession != null) {
                isStartFromSessionPlaying = true;
                sessionTime = activeSession.getTime();
                csvProgressTime = sessionTime;
                if (!session.doNotUseSessionMp3()) {
                    // Moves playback by the restored session time in whole seconds so the audio
                    // lines up with the history.
                    PlayBack.getInstance().offsetCurrentTime((int) (sessionTime / 1000));
                }


                distanceStart = activeSession.getDistance();
                workoutFileRecorder = WorkoutFileHandler.init(activeSession.getWorkoutFile());
                // Starting from the workout file's last record time makes the first tick's
                // interval cover only new time.
                lastTime = (float) workoutFileRecorder.getLastTimeMillisecond();

            } else {
                isStartFromSessionPlaying = false;
                sessionTime = 0;
                csvProgressTime = 0;
                distanceStart = 0;
                activeSession = HistoryModel.newHistory();
                activeSession.setType(type);
                activeSession.setHistorySession(session);
                activeSession.setHistoryTrainer(TrainerModel.getSelectedTrainer());
                workoutFileRecorder = WorkoutFileHandler.init();
                lastTime = 0;
            }
        }

        Log.d("sessionStartDate " + sessionStartDate);
        Log.d("sessionTime " + sessionTime);

        // Per-start accumulators are cleared, so averages after a resume cover only the ticks
        // since this start.
        sampleCount = 0;
        totalHeartRate = 0;
        maxHeartRate = 0;
        maxCadence = 0;
        totalCadence = 0;
        aveSpeed = 0;
        maxSpeed = 0;
        foundRecoveryTestMarker = false;
        foundRecoveryTestReminder = false;
        inFitnessTest = false;
        lastPerceivedPowerTime = 0;
        if (athlete.getDob() != null){
            ageInYears = DateUtil.dateDistance(athlete.getDob(), Calendar.getInstance().getTime()).years;
        }
        currentSaveFileTime = 0;
        currentSaveDBTime = 0;

        totalPower = 0;
        maxPower = 0;

        // Marks heart rate, power and speed as unread until a sensor reports them.
        heartRateValue = -1;
        powerValue = -1;
        speedValue = -1;

        pres = new ArrayList<>();
        // Sorted by PREModel's natural order; updateData reads this list by index using the PRE
        // level.
        pres = activeSession.getHistoryPRE();
        Collections.sort(pres);

        zonesPower = new ArrayList<>();
        zonesHR = new ArrayList<>();

        // category 0 is power, category 1 is heart rate
        List<ZoneModel> zones = ZoneModel.queryZones(activeSession);
        // Two passes split the history's zones into power and heart-rate lists, each then sorted
        // by ZoneModel's natural order.
        for (ZoneModel zoneModel : zones){
            if (zoneModel.getZoneCategory() == 0){
                zonesPower.add(zoneModel);
            }
        }

        for (ZoneModel zoneModel : zones){
            if (zoneModel.getZoneCategory() == 1){
                zonesHR.add(zoneModel);
            }
        }
        Collections.sort(zonesPower);
        Collections.sort(zonesHR);

        // Zones are calculated from the chosen FTP's average power and heart rate; when no FTP is
        // found, zone times are not updated for this start.
        FTPModel.selectIfNoFtpChosen();

        selectedFtp = FTPModel.findSelected();
        if (selectedFtp != null) {
            fitnessCalculation.calculateZones(selectedFtp.getAvePower(),
                                              selectedFtp.getAveHR());
            fitnessZoneResult = fitnessCalculation.getZones();
        }

        //START MUSIC
        activeSession.setWorkoutFile(workoutFileRecorder.getFilePath());
        // When playback cannot start, the timer is cleared and the new or resumed history and its
        // workout file are discarded before returning false.
        if (session.getLocalFileName() != null && !session.doNotUseSessionMp3()) {
            //Workout with Music
            if (!PlayBack.getInstance().play()) {
                if (sessionRunningTimer != null) {
                    sessionRunningTimer.cancel();
                }
                sessionRunningTimer = null;
                discardSession();
                return false;
            }
        }

        // Set before scheduling so the first tick is not skipped by updateData's collecting check.
        collecting = true;
        // First delay is the distance of updateRate from half a second: updateRate 1.0 gives 500
        // ms, then ticks every 1000 ms; updateRate 0.25 gives 250 ms and ticks every 250 ms.
        long delay = (long) (1000 * Math.abs(0.5 - (double) updateRate));
        sessionRunningTimer = new Timer();
        sessionRunningTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Locks on the instance, the same lock held by stopCollecting and discardSession,
                // so a tick never runs halfway through them.
                synchronized (SessionDataCollector.this) {
                    checkChangeAthleteAndTrainerAndBike();
                    updateData();
                }
            }
        }, delay, (long) (1000 * updateRate));
        autoStopStatus = STATUS_NO_TRACKING_AUTO_STOP;
        return true;
    }

    /**
     * Picks up athlete, trainer or bike changes made during a session; the athlete must already be
     * non-null for the comparison.
     */
    private void checkChangeAthleteAndTrainerAndBike() {
        if (!athlete.equals(AthleteModel.getCurrentAthlete()))
            athlete = AthleteModel.getCurrentAthlete();
        if (activeSession != null && (activeSession.getHistoryTrainer() == null ||
                !activeSession.getHistoryTrainer().equals(TrainerModel.getSelectedTrainer())))
            activeSession.setHistoryTrainer(TrainerModel.getSelectedTrainer());
        if (bike == null || !bike.equals(BikeModel.getSelectedBike())) {
            bike = BikeModel.getSelectedBike();
        }
    }

    /**
     * Expects a running collection: the timer, history and workout recorder are used without null
     * checks. The timer is cancelled first so no tick runs on the cleared fields, then the history
     * is completed, its calories go into a fitness history entry and the workout file is finished.
     */
    public synchronized void stopCollecting() {
        sessionRunningTimer.cancel();
        sessionRunningTimer = null;
        collecting = false;
        unPrepareCollecting();
        activeSession.completeActiveSession();
        FitnessHistoryModel.newHistoryWith((float) activeSession.getCalories(), activeSession.getTitle(), 0,  activeSession.getDate());
        workoutFileRecorder.finish();

        Log.d("sessionStartDate " + sessionStartDate);
        Log.d("sessionTime " + sessionTime);
        Log.d("session history " + activeSession);


        activeSession = null;
        session = null;
        autoStopStatus = STATUS_NO_TRACKING_AUTO_STOP;
    }

    /**
     * Deletes both the history and its workout file; a missing timer is tolerated, but a history
     * and a recorder must exist.
     */
    public synchronized void discardSession() {
        if (sessionRunningTimer != null) {
            sessionRunningTimer.cancel();
        }
        sessionRunningTimer = null;
        collecting = false;
        activeSession.deleteHistory();
        unPrepareCollecting();
        workoutFileRecorder.delete();
        activeSession = null;
        session = null;
        csvProgressTime = 0;
        autoStopStatus = STATUS_NO_TRACKING_AUTO_STOP;
    }

    /**
     * flag true pauses and false resumes; playback is toggled only when its state differs from the
     * request.
     */
    public void pause(boolean flag) {
        if (flag && PlayBack.getInstance().isPlaying()) {
            PlayBack.getInstance().pause();
        } else if (!flag && !PlayBack.getInstance().isPlaying()) {
            PlayBack.getInstance().play();
        }

        // Assigns collecting the opposite of flag and branches on it: resuming starts a new
        // stretch, pausing adds the stretch to sessionTime. Example: a stretch begun at wall time
        // 10000 ms and paused at 70000 ms adds 60000 ms.
        if (collecting = !flag) {
            sessionStartDate = new Date(System.currentTimeMillis());
        } else {
            Date sessionEndDate = new Date(System.currentTimeMillis());
            long diff = sessionEndDate.getTime() - sessionStartDate.getTime();
            sessionTime += (float) diff;
        }
    }

    /**
     * True once a session has been started or resumed and until it is stopped or discarded.
     */
    public boolean hasData() {
        return activeSession != null;
    }

    // record heart rate at the start of the recovery test
    public void startRecoveryTest() {
        // updateRecoveryTest only posts while this flag is set.
        runningRecoveryTest = true;
        startHeartRate = heartRateValue;
    }

    /**
     * Saves a recovery test record on the history with the start heart rate, the current heart
     * rate and the current date; needs an active history.
     */
    public void stopRecoveryTest() {
        runningRecoveryTest = false;
        endHeartRate = heartRateValue;
        activeSession.setHistoryRecoveryTest(RecoveryTestHistoryModel.newRecoveryTestWithHistory(activeSession,
                startHeartRate, endHeartRate, new Date()));
    }

    /**
     * Posts the start heart rate and the current heart rate while a recovery test runs; nothing is
     * posted otherwise.
     */
    public void updateRecoveryTest() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (runningRecoveryTest) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(kKeyRecoveryTestStartHeartRateData, startHeartRate);
                    bundle.putInt(kKeyRecoveryTestEndHeartRateData, heartRateValue);
                    BusProvider.getInstance().post(new NotificationEvent(IRCRecoveryTestDataNotification, bundle));
                }
            }
        });
    }

    /**
     * Writes the result into the start field and zero into the finish field, so start minus finish
     * equals the given result; does nothing when the history has no recovery test record.
     */
    public void setRecoveryTestResult(int result) {
        RecoveryTestHistoryModel recoveryTestHistoryModel = activeSession.getHistoryRecoveryTest();
        if (recoveryTestHistoryModel != null) {
            recoveryTestHistoryModel.setStartHeartRate((float) result);
            recoveryTestHistoryModel.setFinishHeartRate(0f);
            recoveryTestHistoryModel.save();
        }
    }

    /**
     * Example: 160 at the start and 120 at the stop give 40.
     */
    public int getRecoveryResult() {
        return startHeartRate - endHeartRate;
    }

    /**
     * Interval is in seconds. Without the session mp3 the progress time moves by interval times
     * 1000 ms, clamped at zero: -30 s from 20000 ms gives 0. Otherwise the player is offset
     * instead.
     */
    public void scrubTrackBy(int interval) {
        //scrubbing
        if (session.doNotUseSessionMp3()) {
            csvProgressTime += interval * 1000;
            if (csvProgressTime < 0) {
                csvProgressTime = 0;
            }
        } else {
            PlayBack.getInstance().offsetCurrentTime(interval);
        }
    }



    /**
     * Totals and track time are read before posting, from the progress data duration scaled by
     * 1000 or from the player, so the Runnable posts the values from the moment of the call.
     */
    private void postTimeNotification(final float playingTime) {
        final float totalTime;
        final float audioTrackTime;
        if (session.doNotUseSessionMp3()){
            totalTime = SessionProgressDataModel.duration() * 1000;
            audioTrackTime= csvProgressTime;
        }else{
            totalTime = PlayBack.getInstance().playingDuration();
            audioTrackTime = PlayBack.getInstance().getPlayingCurrentTime();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putFloat(kKeyAudioTrackTime, audioTrackTime);
                bundle.putFloat(kKeyPlayingTime, playingTime);
                bundle.putFloat(kKeyTotalTime, totalTime);
                BusProvider.getInstance().post(new NotificationEvent(IRCCurrentTimeNotification, bundle));
            }
        });
    }

    /**
     * Runs on the timer thread at each tick and returns at once when not collecting, for example
     * while paused.
     */
    public void updateData() {
        Log.d("Update data========================================");
        if (!collecting) {
            Log.d("updateData finished ===================================");
            return;
        }

        // Counted on every tick whether or not a sensor reported, and every average below divides
        // by this count.
        sampleCount++;
        activeSession.setDistance(getRealDistance());
        totalCadence += cadenceValue;
        // Maximum cadence is truncated to a whole number.
        maxCadence = (int) Math.max((float) maxCadence, cadenceValue);
        activeSession.setCadenceAve(totalCadence / (float) sampleCount);
        activeSession.setCadenceMax(maxCadence);
        // Heart rate totals and maximum change only once a reading has arrived.
        if (heartRateValue > -1) {
            totalHeartRate += heartRateValue;
            maxHeartRate = (int) Math.max((float) maxHeartRate, heartRateValue);
            activeSession.setHearRateAve(totalHeartRate / (float) sampleCount);
            activeSession.setHeartRateMax(maxHeartRate);
        }

        // Elapsed session time in milliseconds. Example: sessionTime 60000 and a stretch begun
        // 5000 ms ago give 65000; with lastTime 64000 the tick interval is 1000.
        float sessionTotalTimeMilliSecond = sessionTime + (System.currentTimeMillis() - sessionStartDate.getTime());
        float timeInterval = sessionTotalTimeMilliSecond - lastTime;
        // Moving the progress time by the same interval keeps the progress data timeline in step
        // with elapsed time when no mp3 drives it.
        csvProgressTime += timeInterval;
        postTimeNotification(sessionTotalTimeMilliSecond);

        activeSession.setTime(sessionTotalTimeMilliSecond);

        maxSpeed = Math.max(maxSpeed, speedValue);
        activeSession.setSpeedMax(maxSpeed);
        // Example: 65000 ms is about 0.018 h, so a distance of 0.5 gives an average near 27.7 per
        // hour, in the user's chosen unit.
        float sessionTimeInHour = sessionTotalTimeMilliSecond / 60 / 60 / 1000;
        float averageSpeed = getRealDistance() / sessionTimeInHour;
        activeSession.setSpeedAve(averageSpeed);


        // Recalculate perceived power at most every 450 ms
        if (usingPerceivedPower()) {
            // Recalculates when more than 450 ms have passed since the last calculation, or on the
            // first tick when the mark is still zero.
            if (((450 + lastPerceivedPowerTime) < sessionTotalTimeMilliSecond) || (lastPerceivedPowerTime == 0)) {
                lastPerceivedPowerTime = sessionTotalTimeMilliSecond;
                // In the QUALARIO configuration a trainer with an equation type other than -1 gets
                // power from that equation using speed and resistance; any other case uses the
                // energy model with speed, trainer type and athlete weight.
                if (AppConfig.QUALARIO) {
                    if (activeSession.getHistoryTrainer().getEquationType() != -1) {
                        powerValue = (float) APGQualaRioTrainerPowerEquations.powerForTrainer(activeSession.getHistoryTrainer().getEquationType(),
                                speedValue,
                                trainerResistanceSetting);
                    } else {
                        powerValue =
                                EnergyExpenditure.getInstance().calculatePercievedPowerForSpeedInKmPerHour(speedValue,
                                        activeSession.getHistoryTrainer().getType(),
                                        athlete.getWeight());
                    }
                } else {
                    powerValue =
                            EnergyExpenditure.getInstance().calculatePercievedPowerForSpeedInKmPerHour(speedValue,
                                    activeSession.getHistoryTrainer().getType(),
                                    athlete.getWeight());
                }

                // The absolute value is taken, so the power fed into totals, zones and calories is
                // never negative.
                powerValue = Math.abs(powerValue);

                // The posted bundle carries the perceived power flag so the UI can tell calculated
                // power from measured power.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putFloat(kKeyPowerData, powerValue);
                        bundle.putFloat(kKeyAverageData, activeSession.getPowerAve());
                        bundle.putFloat(kKeyMaximumData, activeSession.getPowerMax());
                        bundle.putBoolean(kKeyPerceivedPower, true);
                        BusProvider.getInstance().post(new NotificationEvent(IRCPowerDataNotification, bundle));
                    }
                });
            }
        } else if ((activeSession.getHistoryTrainer() == null || athlete.getWeight() != 0)
                && !shownNotCalculatingPerceivedPower) {
            Log.d("Not calculating perceived power as no trainer or weight set");
            shownNotCalculatingPerceivedPower = true;
        }
        // Power totals change only when power is known, from a sensor or from the calculation
        // above.
        if (powerValue > -1) {
            // average only include the non -1 values
            totalPower += powerValue;
            maxPower = Math.max(maxPower, powerValue);
            activeSession.setPowerMax(maxPower);
            activeSession.setPowerAve(totalPower / (float) sampleCount);
        }

        // Update power and heart rate zones
        if (selectedFtp != null && fitnessZoneResult != null) {
            // Finds the zone holding the current value and adds the tick interval, in seconds, to
            // the first ZoneModel of the same type; the same is done for heart rate.
            if (powerValue > -1) {
                FitnessZone zoneForPower = fitnessCalculation.findZoneContainingPower(powerValue);
                if (zoneForPower != null) {
                    for (ZoneModel zoneModel : zonesPower) {
                        if (zoneModel.isEqualZoneType(zoneForPower.getType())) {
                            zoneModel.updateZoneForPower(powerValue, timeInterval / 1000);
                            break;
                        }
                    }
                }
            }

            if (heartRateValue > -1) {
                FitnessZone zoneForHeartRate = fitnessCalculation.findZoneContainingHeartRate(heartRateValue);
                if (zoneForHeartRate != null) {
                    for (ZoneModel zoneModel : zonesHR) {
                        if (zoneModel.isEqualZoneType(zoneForHeartRate.getType())) {
                            zoneModel.updateZoneForHeartRate(heartRateValue, timeInterval / 1000);
                            break;
                        }
                    }
                }
            }
        }

        // Picks the progress row by whole seconds of the progress time or the audio time: 65400 ms
        // selects second 65.
        float audioTrackTime = PlayBack.getInstance().getPlayingCurrentTime();
        SessionProgressDataModel progressDataModel =  SessionProgressDataModel.progressDataForTimeInterval((int)(( session.doNotUseSessionMp3() ? csvProgressTime : audioTrackTime) / 1000));//get model for current time

        //check if this model has the special tag to tell us to do a recovery test
        String action = "";
        // With no row the action stays empty, so no prompt or test branch below matches.
        if (progressDataModel != null) {
            action = progressDataModel.getCustomAction();
        }
        if (action.equals("RECOVERY")) {
            Log.d("Found the recovery Test start Prompt " + progressDataModel);
            //only present screen the first time we find the model
            if (!foundRecoveryTestMarker) {
                foundRecoveryTestMarker = true;
                Log.d("POSTING Recovery test Prompt for UI to present" + progressDataModel);
                //need to post the method to the gui thread as we are still running on the timer thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(kKeyHaveHeartRate, heartRateValue > -1);
                        BusProvider.getInstance().post(new NotificationEvent(IRCCanStartRecoveryTestNotification, bundle));
                    }
                });
            }

        } else {
            // The reminder only fires on a tick whose action is not RECOVERY, and at most once per
            // start.
            if (!foundRecoveryTestReminder && action.equals("PROMPT")) {
                foundRecoveryTestReminder = true;
                Log.d("Found the recovery Test reminder Prompt (should only happen once) " + progressDataModel);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(kKeyRecoveryTestReminder, true);
                        BusProvider.getInstance().post(new NotificationEvent(IRCCanStartRecoveryTestNotification, bundle));
                    }
                });
            }
        }



        //check if we need to do a fitness test
        if (session.getSessionType().getFtpTest() && (powerValue > -1 || heartRateValue > -1)) {
            // Runs only for FTP test sessions with heart rate or power available; TEST1 rows feed
            // the five-minute averages and TEST2 rows the twenty-minute averages, with a missing
            // metric fed as 0.
            action = progressDataModel == null? "" :progressDataModel.getCustomAction();
            switch (action) {
                case "TEST1":
                    if (!inFitnessTest) {
                        inFitnessTest = true;
                        fitnessTestFTP = FTPModel.newFTP();
                        fitnessTestFTP.setFtphistory(activeSession);
                        activeSession.setHistoryFTP(fitnessTestFTP);
                    }

                    if (fitnessTestFTP != null) {
                        Log.d("in fitness test 1");
                        float hr = heartRateValue > -1 ? heartRateValue : 0;
                        float power = powerValue > -1 ? powerValue : 0;
                        fitnessTestFTP.updateFTPFor5Min(hr, power);
                        Log.d("fitness test 5m hr=" + fitnessTestFTP.getAve5HR() + " power=" + fitnessTestFTP.getAve5Power());
                    }

                    break;
                case "TEST2":
                    if (!inFitnessTest) {
                        inFitnessTest = true;
                        // A new FTP record is made here only when TEST1 did not already make one,
                        // so both segments fill the same record.
                        if (fitnessTestFTP == null) {
                            fitnessTestFTP = FTPModel.newFTP();
                            fitnessTestFTP.setFtphistory(activeSession);
                            activeSession.setHistoryFTP(fitnessTestFTP);
                        }
                    }
                    if (fitnessTestFTP != null) {
                        Log.d("in fitness test 2");
                        float hr = heartRateValue > -1 ? heartRateValue : 0;
                        float power = powerValue > -1 ? powerValue : 0;
                        fitnessTestFTP.updateFTPFor20Min(hr, power);
                        Log.d("fitness test 20m hr=" + fitnessTestFTP.getAveHR() + " power=" + fitnessTestFTP.getAvePower());
                    }
                    break;
                default:
                    // Leaving a test segment saves the FTP record once and selects it when it has
                    // the highest average power.
                    if (inFitnessTest) {
                        inFitnessTest = false;
                        if (fitnessTestFTP != null && fitnessTestFTP.saveAndUpdateAchievement()) {
                            fitnessTestFTP.selectIfHighestAvePower();
                        }
                    }
                    break;
            }
        }

        //Calc current PRE
        String currentPREString = progressDataModel == null? null: progressDataModel.getGoalPRE();
        int pre = -1;
        if (currentPREString != null) {
            try {
                // Goal PRE is parsed and shifted down by one: "4.0" becomes 3. A text that does
                // not parse leaves -1.
                pre = (int) (Float.parseFloat(currentPREString) - 1);
            } catch (NumberFormatException ignored) {
            }
        }
        // Any level outside 1 to 8 falls back to 3, so "1" becomes 0 and then 3, and "10" becomes
        // 9 and then 3.
        if (progressDataModel == null || progressDataModel.getGoalPRE() == null || pre <= 0 || pre >= 9) {
            pre = 3;//Default with 3 for null progressModel
        }
        Log.d("PRE: " + pre);

        // update calories
        // timeInterval is milliSecond
        float second = (sessionTotalTimeMilliSecond - lastTime) / 1000f;
        if (isStartFromSessionPlaying) {
            second = (sessionTotalTimeMilliSecond - sessionTime) / 1000;
            isStartFromSessionPlaying = false;
        }
        // Power takes priority, then heart rate, then an estimate from the PRE level. Example: 200
        // W for 1 s adds 200 × 1 × 1.03 / 1000 = 0.206.
        if (powerValue > -1) {
            Log.d("calories via power=" + powerValue);
            float calories = powerValue * second * 1.03f / 1000f;
            Log.d("calories=" + calories);
            double acuumlativeCalories = activeSession.getCalories() + calories;
            Log.d("acuumlativeCalories=" + acuumlativeCalories);
            activeSession.setCalories(acuumlativeCalories);
            activeSession.setCaloriesType("(pwr)");
        } else if (heartRateValue > -1) {
            // Sex code 0 is passed as male to the heart-rate calorie formula, together with weight
            // and age.
            boolean male = athlete.getSex() == 0;
            float calories = EnergyExpenditure.getInstance().caloriesPerSecondWithHeartRate(heartRateValue, athlete.getWeight(), ageInYears, male) * second;
            double acuumlativeCalories = activeSession.getCalories() + calories;
            activeSession.setCalories(acuumlativeCalories);
            activeSession.setCaloriesType("(hr)");
        } else {
            activeSession.setCaloriesType("(est)");
            try {
                float weight = athlete.getWeight();
                Log.d("weight: " + weight);

                // The estimate uses the PRE level and the athlete's weight; a failure here is
                // logged and adds no calories for this tick.
                double caloriesPerSeconds = EnergyExpenditure.getInstance().caloriesPerSecondWithMET(pre, weight);
                Log.d("Time: " + second);
                double energy = caloriesPerSeconds * second;

                Log.d("energy: " + energy);
                double acuumlativeCalories = activeSession.getCalories() + energy;
                Log.d("acuumlativeCalories (EST) = " + acuumlativeCalories);
                activeSession.setCalories(acuumlativeCalories);

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("PRE is not an integer");
            }
        }
        postCaloriesNotification();

        // update goal PRE time
        if (pres != null && pres.size() > pre && pre > 0) {
            PREModel prem = pres.get(pre);
            if (prem != null) {
                prem.updateTimeInPRE(prem.getTimeInPRE() + timeInterval / 1000);
            }
        }
        // Updated only after calories and PRE time have used the previous value.
        lastTime = sessionTotalTimeMilliSecond;

        // Appends a workout-file record every four ticks' worth of time, 4000 ms for an updateRate
        // of 1, with negative or unread values written as zero.
        if (currentSaveFileTime <= sessionTotalTimeMilliSecond) {
            currentSaveFileTime = (updateRate * 4) * 1000 + sessionTotalTimeMilliSecond;
            WorkoutRecorder workoutRecoder = new WorkoutRecorder.WorkoutRecorderBuilder()
                    .timeStamp(sessionTotalTimeMilliSecond / 1000).speed(speedValue < 0 ? 0 : speedValue)
                    .cadence(cadenceValue < 0 ? 0 : cadenceValue)
                    .power(powerValue < 0 ? 0 : powerValue)
                    .distance(getRealDistance() < 0 ? 0 : getRealDistance())
                    .heartRate(heartRateValue >= 0 ? heartRateValue : 0f)
                    .build();
            workoutFileRecorder.addRecord(workoutRecoder);
        }
        // Saves the history to the database every 10000 ms of session time, along with the FTP
        // record when a fitness test has made one.
        if (currentSaveDBTime <= sessionTotalTimeMilliSecond) {
            currentSaveDBTime = 10000 + sessionTotalTimeMilliSecond;
            activeSession.save();
            if (fitnessTestFTP != null && fitnessTestFTP.saveAndUpdateAchievement()) {
                fitnessTestFTP.selectIfHighestAvePower();
            }
        }
        Log.d("updateData finished ===================================");
    }

    /**
     * Reads calories on the UI thread and skips the post when the session has already been stopped
     * or discarded.
     */
    private void postCaloriesNotification() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activeSession != null) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble(kKeyCaloriesData, activeSession.getCalories());
                    bundle.putString(kKeyCaloriesType, activeSession.getCaloriesType());
                    BusProvider.getInstance().post(new NotificationEvent(IRCCaloriesNotification, bundle));
                }
            }
        });
    }

    /**
     * Needs a speed sensor without a power sensor, a trainer on the history and a nonzero weight;
     * an active history must exist when the service reports speed without power.
     */
    public boolean usingPerceivedPower() {
        return sensorService != null && sensorService.hasSpeed() && !sensorService.hasPower() &&
                activeSession.getHistoryTrainer() != null && athlete.getWeight() != 0;
    }


    public HistoryModel getActiveSession() {
        return activeSession;
    }

    /**
     * Only sensor data change events are handled; each metric the service currently has is read
     * and dispatched, with speed and distance in the user's unit.
     */
    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {
        String type = event.getType();
        switch (type) {
            case "onSensorConnectionDataChanged":
                if (System.currentTimeMillis() - currentTime > 1000) {
                    currentTime = System.currentTimeMillis();
                }

                if (sensorService != null) {
                    if (sensorService.hasHeartRate()) {
                        handleHeartRate(sensorService.getHeartRate());
                    }
                    if (sensorService.hasCadence()) {
                        handleCadence(sensorService.getCadence());
                    }
                    if (sensorService.hasSpeed()) {
                        handleSpeed(sensorService.getSpeed(UserDefaults.getInstance().unit()));
                    }
                    if (sensorService.hasDistance()) {
                        handleDistance(sensorService.getDistance(UserDefaults.getInstance().unit()));
                    }
                    if (sensorService.hasPower()) {
                        handlePower(sensorService.getPower());
                    }
                }
                break;
        }
    }

    public boolean isCollecting() {
        return collecting;
    }

    /**
     * Same test as hasData; handleSpeed uses it to run the auto-stop check only during a session.
     */
    public boolean isStarted(){
        return activeSession != null;
    }

    public void setTrainerResistanceSetting(int setting) {
        trainerResistanceSetting = setting;
    }

    /**
     * Distance of this run plus the distance restored from a resumed history.
     */
    public float getRealDistance() {
        return distanceValue + distanceStart;
    }

    /**
     * Lists built by the last start; null before any start, and kept after a stop.
     */
    public List<ZoneModel> getZonesPower() {
        return zonesPower;
    }

    public List<ZoneModel> getZonesHR() {
        return zonesHR;
    }

}
