/*
 * Drives SessionRunningActivity and its fragments under Robolectric through a ride without a
 * trainer: starting and timing it, pausing, finishing with save, discard or resume, configuring
 * the dashboard, the trainer prompt, music and the recovery test. Each test opens the activity
 * through ride, acts on its views, then checks the session collector, the stored HistoryModel
 * records and the latest AlertDialog. Guided rides need Hill Climb's files, which guidedRide
 * supplies by starting an S3Server and writing the mp3 locally; the server is kept in s3 so
 * tearDown can stop it. Dialog steps go through dialogButton, which idles the main looper before
 * and after pressing so the next screen is in place.
 */
package com.qualario.jetblackpro.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.TestSupport;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.SessionTrainerActivity;
import com.qualario.jetblackpro.activities.fragments.session.FinishSessionFragment;
import com.qualario.jetblackpro.activities.fragments.session.MainSessionRunningFragment;
import com.qualario.jetblackpro.activities.fragments.session.SessionRunningConfigureFragment;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.RecoveryTestHistoryModel;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.models.achievement.Achievement;
import com.qualario.jetblackpro.models.achievement.AchievementManager;
import com.qualario.jetblackpro.musicchooser.MusicChooserActivity;
import com.qualario.jetblackpro.stubs.S3Server;
import com.qualario.jetblackpro.utils.DashboardLayoutViewHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Riding a session without a trainer: start and time, pause, finish with save or discard, the
 * dashboard configuration, the trainer prompt, music and the recovery test.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTest extends RideTestBase {

    /**
     * Gives each test a fresh directory for the S3Server's storage and removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by guidedRide, so it stays null in tests without a guided ride, hence the check in
     * tearDown.
     */
    private S3Server s3;

    @After
    public void tearDown() throws Exception {
        if (s3 != null) {
            s3.shutdown();
        }
    }

    @Test
    public void rideStartsAndCountsTime() throws Exception {
        SessionRunningActivity activity = ride(SessionModel.findResistanceFreeRidingSession());
        // Before the start the clock reads 0:00:00, while a running clock reads 00:00:01; the test
        // pins both formats.
        assertEquals("0:00:00", value(activity, 0));
        View play = activity.findViewById(R.id.start_pause_image);
        // The play image's selected state follows whether the ride is running.
        assertFalse(play.isSelected());

        play.performClick();
        assertTrue(play.isSelected());
        // The clock advances in real time, so the test waits for the first second to show.
        waitFor(() -> "00:00:01".equals(value(activity, 0)));
        HistoryModel history = collector().getActiveSession();
        assertTrue(history.isMusic());
        assertEquals(SessionModel.findResistanceFreeRidingSession().getId(), HistoryModel.getActiveSession().getHistorySession().getId());
        // Time is kept in milliseconds, so one displayed second means at least 1000.
        assertTrue(history.getTime() >= 1000);
    }

    @Test
    public void backShowsTheWayHomeThenLeavesAnUnstartedRide() {
        SessionRunningActivity activity = ride(SessionModel.findResistanceFreeRidingSession());
        View home = activity.findViewById(R.id.back_to_home_page_text);
        // The first back only reveals the way home; the second finishes the activity, and since
        // the ride never started no active session is left.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, home.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(collector().getActiveSession());
    }

    @Test
    public void pauseStopsTheClockAndResumeGoesOn() throws Exception {
        SessionRunningActivity activity = ride(SessionModel.findResistanceFreeRidingSession());
        View play = activity.findViewById(R.id.start_pause_image);
        play.performClick();
        // Waiting past 500 ms ensures there is recorded time before the pause.
        waitFor(() -> collector().getActiveSession().getTime() > 500);

        play.performClick();
        assertFalse(play.isSelected());
        assertFalse(collector().isCollecting());
        float paused = collector().getActiveSession().getTime();
        // A real two-second sleep, then idling, lets any pending timer work run; the time must not
        // change at all, hence the delta of 0.
        Thread.sleep(2000);
        idle();
        assertEquals(paused, collector().getActiveSession().getTime(), 0);

        play.performClick();
        assertTrue(collector().isCollecting());
        waitFor(() -> collector().getActiveSession().getTime() > paused);
        // After resuming, time grows past the paused value but stays under paused plus 2000, so
        // the two paused seconds were not counted.
        assertTrue(collector().getActiveSession().getTime() < paused + 2000);
    }

    @Test
    public void savedRideWritesItsHistoryWorkoutFileAndAchievements() throws Exception {
        SessionModel session = SessionModel.findResistanceFreeRidingSession();
        // An interrupted history of 300 000 ms with a workout file from
        // TestSupport.recordRide(300) is saved first; the ride must resume it, which the single
        // history with the same id confirms.
        HistoryModel interrupted = HistoryModel.newHistory();
        interrupted.setMusic();
        interrupted.setHistorySession(session);
        interrupted.setTime(300_000);
        interrupted.setWorkoutFile(TestSupport.recordRide(300));
        interrupted.save();
        SessionRunningActivity activity = ride(session);
        activity.findViewById(R.id.start_pause_image).performClick();
        // Time continues from 300 000 ms, so waiting to pass it means the resumed ride has added
        // time of its own.
        waitFor(() -> collector().getActiveSession().getTime() > 300_000);

        stopRide(activity);
        finishScreen(activity).getView().findViewById(R.id.save_btn).performClick();
        assertTrue(activity.isFinishing());
        assertNull(HistoryModel.getActiveSession());
        List<HistoryModel> histories = HistoryModel.getAllSortByDate();
        assertEquals(1, histories.size());
        assertEquals(interrupted.getId(), histories.get(0).getId());
        assertTrue(histories.get(0).getTime() > 300_000);
        List<String> lines = Files.readAllLines(new File(histories.get(0).getWorkoutFile()).toPath());
        // More than 301 lines means rows were added to the resumed file rather than a new file
        // started.
        assertTrue(lines.size() > 301);
        List<String> achievements = new ArrayList<>();
        // The null argument to findAchievementsNotRead is passed as it stands; the achievements
        // read here are the unread ones the save produced.
        for (Achievement achievement : new AchievementManager(activity).findAchievementsNotRead(null)) {
            achievements.add(achievement.getNameReadable() + " " + achievement.getValueReadable());
        }
        // The resumed ride's file holds 400 W for 10 s within 300 W for a minute, and 50 km/h
        // for 10 s within 40 km/h for a minute; the rest is 200 W at 30 km/h.
        assertEquals(Arrays.asList("Best speed over 10 s 50 Km/h", "Best speed over 30 s 40 Km/h",
                "Best speed over 1 min 40 Km/h", "Best power over 10 s 400 W", "Best power over 30 s 300 W",
                "Best power over 1 min 300 W", "Best power over 3 min 200 W", "Best power over 5 min 200 W"), achievements);
    }

    @Test
    public void discardedRideLeavesNoHistoryNorWorkoutFile() throws Exception {
        SessionRunningActivity activity = ride(SessionModel.findResistanceFreeRidingSession());
        activity.findViewById(R.id.start_pause_image).performClick();
        waitFor(() -> collector().getActiveSession().getTime() > 1000);
        // The workout file exists while the ride runs, so the discard can be seen to remove it.
        File workout = new File(collector().getActiveSession().getWorkoutFile());
        assertTrue(workout.exists());

        stopRide(activity);
        // Discarding must leave no history and delete the workout file, and still finish the
        // activity.
        finishScreen(activity).getView().findViewById(R.id.discard_btn).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(HistoryModel.getAllSortByDate().isEmpty());
        assertFalse(workout.exists());
    }

    @Test
    public void resumeOnTheFinishScreenRidesOn() throws Exception {
        SessionRunningActivity activity = ride(SessionModel.findResistanceFreeRidingSession());
        activity.findViewById(R.id.start_pause_image).performClick();
        waitFor(() -> collector().getActiveSession().getTime() > 500);
        stopRide(activity);
        // Resume on the finish screen brings back the dashboard fragment with collection running
        // and the play image selected.
        finishScreen(activity).getView().findViewById(R.id.resume_btn).performClick();
        idle();
        assertTrue(shown(activity) instanceof MainSessionRunningFragment);
        assertTrue(collector().isCollecting());
        assertTrue(activity.findViewById(R.id.start_pause_image).isSelected());
    }

    @Test
    public void dashboardChoiceIsShownAndKept() {
        SessionRunningActivity activity = ride(SessionModel.findResistanceFreeRidingSession());
        // Dashboard type 0 is shown before any configuration.
        assertTrue(types(activity).contains(0));
        activity.findViewById(R.id.setting_image).performClick();
        idle();
        Fragment configure = shown(activity);
        assertTrue(configure instanceof SessionRunningConfigureFragment);
        ListView list = configure.getView().findViewById(R.id.list_view);
        String[] names = DashboardLayoutViewHandler.NAME_CONFIGURE;
        // List positions do not match NAME_CONFIGURE indexes one to one: names[1] sits at row 2
        // before the edit.
        assertEquals(names[0], title(list, 0));
        assertEquals(names[1], title(list, 2));
        // The click on row 0 before edit mode is what later leaves the first value hidden; after
        // the click in edit mode names[1] has moved to row 1.
        list.performItemClick(null, 0, 0);
        configure.onOptionsItemSelected(new RoboMenuItem(R.id.mnu_ride_edit));
        list.performItemClick(null, 2, 2);
        assertEquals(names[1], title(list, 1));

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof MainSessionRunningFragment);
        assertFalse(types(activity).contains(0));
        // Clearing the singleton makes getInstance build a new handler, so the assertions check
        // the stored choice and not the old object.
        ReflectionHelpers.setStaticField(DashboardLayoutViewHandler.class, "instance", null);
        assertTrue(DashboardLayoutViewHandler.getInstance().getQualaRioDetailDataViews().get(0).isHidden());
        assertEquals(1, DashboardLayoutViewHandler.getInstance().getQualaRioDetailDataViews().get(1).getType());
    }

    @Test
    public void firstGuidedRideWithoutTrainerOpensTheTrainerChoice() throws Exception {
        // One guided step with no action; a first guided ride without a trainer brings up the
        // athlete details prompt, declined here, then the trainer prompt, accepted.
        SessionRunningActivity activity = guidedRide("0:00:00,Warm up,80,3,3,1,\n");
        dialogButton(DialogInterface.BUTTON_NEGATIVE, R.string.no_athlete_details);
        dialogButton(DialogInterface.BUTTON_POSITIVE, R.string.enter_trainer_detail);
        // The positive button started SessionTrainerActivity, and its intent is reused to build
        // that activity.
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SessionTrainerActivity.class.getName(), intent.getComponent().getClassName());

        SessionTrainerActivity trainers = Robolectric.buildActivity(SessionTrainerActivity.class, intent).setup().get();
        ListView list = trainers.findViewById(R.id.list_view);
        assertEquals(TrainerModel.allObjects().size(), list.getCount());
        list.performItemClick(null, 1, 1);
        assertEquals(TrainerModel.allObjects().get(1).getName(), TrainerModel.getSelectedTrainer().getName());
        list.performItemClick(null, 0, 0);
        assertEquals(TrainerModel.allObjects().get(0).getName(), TrainerModel.getSelectedTrainer().getName());
        // Choosing trainer 1 then trainer 0 must leave exactly one stored trainer marked SELECTED.
        assertEquals(1, Connection.getInstance(trainers).getTrainerDao().queryForEq(TrainerModel.SELECTED, true).size());
    }

    /**
     * Three songs of the device's music are added in Settings > Music and the second is deleted.
     */
    @Test
    public void songsChosenInSettingsPlayDuringTheRide() throws Exception {
        // Each song goes into the MediaStore and gets a 180 000 ms duration in ShadowMediaPlayer
        // so the player can prepare it.
        for (int i = 1; i <= 3; i++) {
            ContentValues song = new ContentValues();
            song.put(MediaStore.Audio.Media.TITLE, "Song " + i);
            song.put(MediaStore.Audio.Media.ARTIST, "Artist " + i);
            song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                    new ShadowMediaPlayer.MediaInfo(180_000, 0));
        }
        // The CURRENT_TAB extra opens the home screen on its settings tab.
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class, new Intent()
                .putExtra("CURRENT_TAB", "SETTINGS")).setup().get();
        // The settings tab holds its own child fragments; clicking the playlist row replaces the
        // fragment in container_framelayout, which is then looked up again.
        FragmentManager settings = home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getChildFragmentManager();
        settings.findFragmentById(R.id.container_framelayout).getView().findViewById(R.id.playlist_layout).performClick();
        Fragment playlist = settings.findFragmentById(R.id.container_framelayout);
        playlist.onOptionsItemSelected(new RoboMenuItem(R.id.mnu_add));
        // mnu_add starts the music chooser for a result; the captured intent builds the chooser
        // and is passed back with receiveResult.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        MusicChooserActivity chooser = Robolectric.buildActivity(MusicChooserActivity.class, request).setup().get();
        ListView songs = chooser.findViewById(R.id.list_view);
        // The chooser fills its list asynchronously, so the test waits for all three songs.
        waitFor(() -> songs.getCount() == 3);
        for (int i = 0; i < 3; i++) {
            songs.getAdapter().getView(i, null, songs).performClick();
        }
        shadowOf(chooser).clickMenuItem(R.id.mnu_done);
        // The chooser's result is handed to the home activity by hand.
        shadowOf(home).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ListView list = playlist.getView().findViewById(R.id.list_view);
        assertEquals(3, list.getCount());
        playlist.onOptionsItemSelected(new RoboMenuItem(R.id.mnu_edit));
        // Edit mode makes del_btn usable; deleting row 1 removes Song 2 from the playlist.
        list.getAdapter().getView(1, null, list).findViewById(R.id.del_btn).performClick();
        assertEquals(2, list.getCount());

        SessionRunningActivity activity = ride(SessionModel.findResistanceFreeRidingSession());
        TextView title = activity.findViewById(R.id.title_text);
        // Before the start the title shows the first song of the playlist.
        assertEquals("Song 1", title.getText().toString());

        activity.findViewById(R.id.start_pause_image).performClick();
        idle();
        assertTrue(activity.getMusicService().isPlaying());
        View next = activity.findViewById(R.id.fast_forward_image);
        // Fast forward reacts to a touch down rather than a click; with Song 2 deleted, the next
        // song after Song 1 is Song 3.
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertEquals("Song 3", title.getText().toString());
        assertEquals("Artist 3", ((TextView) activity.findViewById(R.id.artist_text)).getText().toString());
        assertTrue(activity.getMusicService().isPlaying());
        activity.findViewById(R.id.start_pause_image).performClick();
        // Pausing the ride pauses the music as well.
        assertFalse(activity.getMusicService().isPlaying());
    }

    @Test
    public void recoveryTestOfferedByTheSessionRecordsTheEnteredDrop() throws Exception {
        // These flags mark the athlete, trainer and help prompts as already done, so no other
        // dialog gets in the way of the recovery flow.
        UserDefaults.getInstance().setAskedAthleteDetails2(true);
        UserDefaults.getInstance().setAskedSelectTrainer(true);
        UserDefaults.getInstance().setHelpDictionary(true);
        // The first step, of one minute, carries the RECOVERY action, followed by an ordinary
        // riding step.
        SessionRunningActivity activity = guidedRide("0:00:00,Recover,60,1,1,1,RECOVERY\n0:01:00,Ride,90,5,5,2,\n");
        MainSessionRunningFragment dashboard = (MainSessionRunningFragment) shown(activity);
        activity.findViewById(R.id.start_pause_image).performClick();
        // Starting the ride reaches the recovery step, whose dialog offers let_do_it as its
        // positive button.
        waitFor(() -> showing(R.string.let_do_it));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The countdowns run on timers of 1 s and 125 ms; they are cut short here.
        ReflectionHelpers.setField(dashboard, "time", 1000L);
        // Waits for the first countdown, shortened to 1000, to bring the dashboard into the
        // recovery test.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(dashboard, "inRecoveryTest"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // During the recovery test only dashboard type 12 is shown.
        assertEquals(Collections.singletonList(12), types(activity));
        ReflectionHelpers.setField(dashboard, "time", 125L);
        // With no heart rate available, the completion dialog shows
        // recovery_test_completed_no_heartrate and takes the value by hand.
        waitFor(() -> showing(R.string.ok) && activity.getString(R.string.recovery_test_completed_no_heartrate)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(result).getView()).setText("25");
        // The entered 25 becomes the start heart rate, and the finish heart rate stays 0.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RecoveryTestHistoryModel recovery = collector().getActiveSession().getHistoryRecoveryTest();
        assertEquals(25f, recovery.getStartHeartRate(), 0);
        assertEquals(0f, recovery.getFinishHeartRate(), 0);
        assertTrue(collector().isCollecting());
        // Half a second after the result the ride goes on and the normal dashboard, type 0,
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(types(activity).contains(0));
    }

    /**
     * Hill Climb downloaded: its mp3 on the device and in S3, its progress CSV (rows after the
     * header) in S3 only.
     */
    private SessionRunningActivity guidedRide(String rows) throws Exception {
        // The server is stored in s3 as soon as it starts, so tearDown shuts it down even when the
        // test fails later.
        S3Server server = new S3Server(folder.newFolder("s3"));
        server.start();
        s3 = server;
        SessionModel session = SessionModel.findSessionFromTitleAndType("Hill Climb", 0);
        // The same 4000 bytes go to the local path and to S3, each with the current time.
        byte[] audio = new byte[4000];
        File mp3 = new File(session.pathName());
        // The session's directory may not exist yet, so it is created before writing.
        mp3.getParentFile().mkdirs();
        Files.write(mp3.toPath(), audio);
        s3.put("hill_climb.mp3", audio, System.currentTimeMillis());
        // The caller's rows follow a fixed header; this CSV is put only in S3.
        s3.put("hill_climb.csv", ("Time,Text,RPM,Intensity,PRE,Gear,Action\n" + rows).getBytes(), System.currentTimeMillis());
        // A 2 700 000 ms duration lets ShadowMediaPlayer prepare the local mp3.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(session.pathName()), new ShadowMediaPlayer.MediaInfo(2_700_000, 0));
        SessionRunningActivity activity = ride(session);
        // Start is enabled only once the session is ready, so the test waits for it before
        // returning.
        waitFor(() -> activity.findViewById(R.id.start_pause_image).isEnabled());
        return activity;
    }

    /**
     * Presses the finish image, then confirms the stop_session dialog, which leads to the finish
     * screen.
     */
    private static void stopRide(SessionRunningActivity activity) {
        activity.findViewById(R.id.finish_image).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE, R.string.stop_session);
    }

    /**
     * Idling first lets the finish fragment's transaction complete before shown reads it.
     */
    private static FinishSessionFragment finishScreen(SessionRunningActivity activity) {
        idle();
        return (FinishSessionFragment) shown(activity);
    }

    /**
     * Checks the dialog's message against the given string resource before pressing, so a
     * different dialog fails at once; idling on both sides settles pending work.
     */
    private static void dialogButton(int which, int message) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Used as a waitFor condition, so it returns false rather than failing while no dialog has
     * been shown yet.
     */
    private static boolean showing(int positive) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && RuntimeEnvironment.getApplication().getString(positive)
                .equals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * Builds a new row view from the adapter, so the text can be read even when the list was never
     * laid out.
     */
    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }
}
