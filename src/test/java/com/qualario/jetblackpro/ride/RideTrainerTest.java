/*
 * Drives rides against a FakeFtmsTrainer through the real hardware connector service, and checks
 * both what reaches the dashboard and the bytes the ride writes to the trainer. Each test opens a
 * ride through RideTestBase, waits for the ride's service, then discovers and connects the trainer
 * before pressing start. connectTrainer clears the recorded writes, so sent() lists only what the
 * ride sends afterwards. scrubForward holds fast forward to move a two-set custom session into its
 * second set. The segment test runs a local Strava server, links an account, then rides a starred
 * segment through to the saved history and achievement.
 */
package com.qualario.jetblackpro.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.map.SegmentFragment;
import com.qualario.jetblackpro.activities.fragments.map.SessionSegmentFragment;
import com.qualario.jetblackpro.activities.fragments.session.FinishSessionFragment;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.SegmentExploreModel;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.models.achievement.Achievement;
import com.qualario.jetblackpro.models.achievement.AchievementManager;
import com.qualario.jetblackpro.onlineservice.oauth2.StravaOauth2;
import com.qualario.jetblackpro.onlineservice.upload.StravaUploader;
import com.qualario.jetblackpro.stubs.FakeFtmsTrainer;
import com.qualario.jetblackpro.stubs.OnlineServiceServer;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.text.DateUtil;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.widgets.SegmentStarredRowItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Riding with the BLE trainer stand-in: its data on the dashboard, and the target power and
 * resistance the ride sends to it.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTrainerTest extends RideTestBase {

    /**
     * A new trainer is made for every test; its writes list records each control-point write in
     * order.
     */
    private FakeFtmsTrainer trainer;

    @Before
    public void setUp() {
        // The connector's GATT steps are delayed, so waits move the clock. Custom ERG and
        // resistance sets have no goal cadence, and the dashboard blinks its "0" with an endless
        // animation: frames then run only as far as the clock moves.
        clockStep = Duration.ofMillis(100);
        ShadowChoreographer.setPaused(true);
        // These flags are set before ride() builds the screen, so they already hold when it is
        // created.
        UserDefaults.getInstance().setAskedAthleteDetails2(true);
        UserDefaults.getInstance().setAskedSelectTrainer(true);
        UserDefaults.getInstance().setHelpDictionary(true);
        // Bluetooth is enabled before any ride starts, since connectTrainer's discovery needs it.
        FakeFtmsTrainer.enableBluetooth();
        // No Timex companion app is installed, so the connector's bind to it fails as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");
        trainer = new FakeFtmsTrainer("C0:11:22:33:44:55", "JetBlack Trainer", "T1", "1.0", new byte[6], "HRM");
    }

    @Test
    public void trainerDataIsShownOnTheDashboard() throws Exception {
        SessionRunningActivity activity = ride(SessionModel.findResistanceFreeRidingSession());
        connectTrainer(activity);
        activity.findViewById(R.id.start_pause_image).performClick();
        // Only idle() is needed for the live values, but the averages come from the collector's
        // own timer, hence the waitFor before reading the maximum.
        trainer.ride(30f, 90, 250, 120);
        idle();
        // The arguments of trainer.ride map to types 4, 3 and 1 as 250, 90 and 30; the fourth
        // argument is not checked here.
        assertEquals("250.0", value(activity, 4));
        assertEquals("90.0", value(activity, 3));
        assertEquals("30.0", value(activity, 1));
        waitFor(() -> collector().getActiveSession().getPowerAve() > 0);
        assertEquals(250f, collector().getActiveSession().getPowerMax(), 0);
    }

    @Test
    public void ergSessionSendsEachSetsTargetPower() throws Exception {
        SessionRunningActivity activity = ride(customSession(11, 150, 250));
        // The custom session loads after the screen opens, and start stays disabled until then.
        waitFor(() -> activity.findViewById(R.id.start_pause_image).isEnabled());
        connectTrainer(activity);
        activity.findViewById(R.id.start_pause_image).performClick();
        waitFor(() -> sent().contains("[5, 150, 0]"));
        // Each target power is written as a low byte then a 0 high byte, since 150 and 250 are
        // both under 256. Each target write is preceded by a [0] write.
        assertEquals(Arrays.asList("[0]", "[5, 150, 0]"), sent());
        assertEquals("150", targetView(activity).getText().toString());

        // Held fast forward crosses the 60 s first set, so the second set's target is sent next.
        scrubForward(activity, () -> sent().contains("[5, 250, 0]"));
        assertEquals(Arrays.asList("[0]", "[5, 150, 0]", "[0]", "[5, 250, 0]"), sent());
        assertEquals("250", targetView(activity).getText().toString());
    }

    @Test
    public void spinTargetPowerDialogSetsTheTargetPower() throws Exception {
        SessionRunningActivity activity = ride(SessionModel.findERGFreeRidingSession());
        connectTrainer(activity);
        ((ViewGroup) activity.findViewById(R.id.ln_target_power)).getChildAt(0).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberpicker1)).setValue(2);
        ((NumberPicker) dialog.findViewById(R.id.numberpicker2)).setValue(1);
        dialog.findViewById(R.id.left_text).performClick();
        waitFor(() -> "210".equals(targetView(activity).getText().toString()));
        assertEquals(Arrays.asList("[0]", "[5, 210, 0]"), sent());
    }

    @Test
    public void resistanceButtonsSendLevels() throws Exception {
        SessionRunningActivity activity = ride(SessionModel.findResistanceFreeRidingSession());
        connectTrainer(activity);
        TextView level = ((ViewGroup) activity.findViewById(R.id.ln_target_power)).getChildAt(0).findViewById(R.id.value);
        // The resistance ride asked for level 4 (20 %) before the trainer was there.
        assertEquals("4", level.getText().toString());
        // Each press moves the level by one, and each new level is sent as its own [0] write
        // followed by the level write.
        activity.findViewById(R.id.increase_layout).performClick();
        waitFor(() -> "5".equals(level.getText().toString()));
        // Level 5 is 25 % of the trainer's 0..10 range: 2.5, sent in tenths.
        assertEquals(Arrays.asList("[0]", "[4, 25]"), sent());
        activity.findViewById(R.id.decrease_layout).performClick();
        waitFor(() -> "4".equals(level.getText().toString()));
        assertEquals(Arrays.asList("[0]", "[4, 25]", "[0]", "[4, 20]"), sent());
    }

    @Test
    public void resistanceSessionSendsEachSetsLevel() throws Exception {
        SessionRunningActivity activity = ride(customSession(12, 3, 5));
        waitFor(() -> activity.findViewById(R.id.start_pause_image).isEnabled());
        connectTrainer(activity);
        activity.findViewById(R.id.start_pause_image).performClick();
        // Levels 3 and 5 are 15 % and 25 % of the trainer's range, 1.5 and 2.5 in tenths.
        waitFor(() -> sent().contains("[4, 15]"));
        // The same set change as in the ERG test, but the level is written with op 4 instead of a
        // power.
        scrubForward(activity, () -> sent().contains("[4, 25]"));
        assertEquals(Arrays.asList("[0]", "[4, 15]", "[0]", "[4, 25]"), sent());
    }

    @Test
    public void starredStravaSegmentIsRiddenToItsEndAndSaved() throws Exception {
        OnlineServiceServer strava = new OnlineServiceServer();
        strava.start();
        try {
            // BASE_URL is static, so every Strava call after this goes to the local server; the
            // null from exchangeToken is what a successful link returns here.
            StravaOauth2.BASE_URL = strava.stravaUrl();
            assertNull(StravaUploader.getInstance().exchangeToken(stravaToken()));
            ActivityController<SegmentsActivity> segments = Robolectric.buildActivity(SegmentsActivity.class).setup();
            ListView list = segments.get().findViewById(R.id.list_view);
            // The segment list loads in the background; the server holds two starred segments.
            waitFor(() -> list.getAdapter().getCount() == 2);
            SegmentStarredRowItem row = (SegmentStarredRowItem) list.getAdapter().getView(0, null, list);
            assertEquals("Observatory Hill Climb", row.mNameStarred.getText().toString());
            assertEquals("0.2 Km", row.mDistanseStarred.getText().toString());

            list.performItemClick(null, 0, 0);
            waitFor(() -> shadowOf(segments.get()).peekNextStartedActivity() != null);
            // The ride is built from the intent the list started and is stored in ride, so
            // tearDownRide cleans it up.
            ride = Robolectric.buildActivity(SessionRunningActivity.class, shadowOf(segments.get()).getNextStartedActivity()).setup();
            SessionRunningActivity activity = ride.get();
            Fragment map = shown(activity);
            assertTrue(map instanceof SessionSegmentFragment);
            // The map arrives asynchronously, so the test waits for mMap before counting its
            // markers and polylines.
            waitFor(() -> ReflectionHelpers.getField(map, "mMap") != null);
            Object googleMap = ReflectionHelpers.getField(map, "mMap");
            assertEquals(3, ReflectionHelpers.<List<?>>getField(googleMap, "mMarkers").size());
            assertEquals(1, ReflectionHelpers.<List<?>>getField(googleMap, "mPolylines").size());

            connectTrainer(activity);
            activity.findViewById(R.id.start_pause_image).performClick();
            // Indoor bike data with speed and total distance (bit 4): 30 km/h, 100 m, then 180 m.
            trainer.notify(FakeFtmsTrainer.INDOOR_BIKE_DATA, 0x10, 0x00, 0xB8, 0x0B, 100, 0, 0);
            // The climb rises 32 m over 173 m: the trainer gets a simulation grade of 18.45 %
            // (0x0735 hundredths).
            waitFor(() -> sent().contains("[17, 0, 0, 53, 7, 40, 87]") && collector().getActiveSession().getTime() > 0);
            // 180 m passes the 173 m climb, which ends the segment: collecting stops and an alert
            // is shown.
            trainer.notify(FakeFtmsTrainer.INDOOR_BIKE_DATA, 0x10, 0x00, 0xB8, 0x0B, 180, 0, 0);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertFalse(collector().isCollecting());
            // The positive button leads to the finish screen, and saving there finishes the
            // activity.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> shown(activity) instanceof FinishSessionFragment);
            shown(activity).getView().findViewById(R.id.save_btn).performClick();
            assertTrue(activity.isFinishing());
            // The newest history comes first, so index 0 is the ride just saved.
            HistoryModel history = HistoryModel.getAllSortByDate().get(0);
            assertTrue(history.isSegment());
            Achievement best = new AchievementManager(activity).findSegmentAchievement(SegmentExploreModel.restore(activity));
            assertTrue(best.isNotRead());
            // The unread best for the segment carries the saved ride's time in the same readable
            // format.
            assertEquals(DateUtil.IRC_timeFormatedStringWithTimeInterval((long) history.getTime()), best.getValueReadable());
        } finally {
            // Shutting down in finally frees the server even when an assertion fails.
            strava.shutdown();
        }
    }

    /**
     * Hosts the starred segments list as the smart trainer screen does.
     */
    public static class SegmentsActivity extends BaseActionBarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_host_one_fragment);
            switchContent(SegmentFragment.newInstance());
        }
    }

    /**
     * Links a Strava account with the stand-in: authorize, then trade the code for a token.
     */
    private static String stravaToken() throws Exception {
        StravaOauth2 oauth = new StravaOauth2();
        HttpURLConnection authorize = (HttpURLConnection) new URL(oauth.getAuthUrl() + "?response_type=code&client_id="
                + oauth.getClientId() + "&redirect_uri=" + Uri.encode(oauth.getRedirectUri())).openConnection();
        // Redirects are not followed, so the Location header with the code can be read directly.
        authorize.setInstanceFollowRedirects(false);
        String code = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("code");
        HttpURLConnection token = (HttpURLConnection) new URL(oauth.getTokenUrl()).openConnection();
        // Writing a body turns the request into a POST. The raw response body is returned as the
        // token, which exchangeToken parses.
        token.setDoOutput(true);
        token.getOutputStream().write(("grant_type=authorization_code&client_id=" + oauth.getClientId()
                + "&client_secret=" + oauth.getClientSecret() + "&code=" + code).getBytes(StandardCharsets.UTF_8));
        return new String(token.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Two one-minute sets of the given target power (type 11) or resistance level (type 12).
     */
    private static SessionModel customSession(int type, int first, int second) {
        SessionModel session = SessionModel.makeCustomSession(type);
        session.setTitle("Blocks");
        // The session is saved first so that each set can refer to it.
        session.save();
        for (int i = 0; i < 2; i++) {
            SessionSetModel set = new SessionSetModel();
            set.setSessionModel(session);
            set.setName("Block " + i);
            set.setType(SessionSetModel.TYPE_SET);
            set.setOrder(i);
            set.setCount(1);
            set.setSetTime(60_000);
            // Only the field that matches the type is filled, and the other stays 0. For example,
            // customSession(11, 150, 250) gives Block 0 at 150 and Block 1 at 250, each 60 000 ms
            // long.
            set.setSetTargetPower(type == 11 ? (i == 0 ? first : second) : 0);
            set.setSetResistance(type == 12 ? (i == 0 ? first : second) : 0);
            assertTrue(set.save());
        }
        return session;
    }

    /**
     * Holds fast forward, which moves the session on by 5 s and later 15 s every 250 ms, until the
     * condition holds.
     */
    private void scrubForward(SessionRunningActivity activity, BooleanSupplier condition) throws Exception {
        View forward = activity.findViewById(R.id.fast_forward_image);
        // The press lasts until the condition holds, and the matching ACTION_UP ends the scrub. At
        // 5 s every 250 ms, the 60 s first set is crossed within 12 steps, or about 3 s of
        // holding.
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(condition);
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static TextView targetView(SessionRunningActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.ln_target_power)).getChildAt(0).findViewById(R.id.value);
    }

    /**
     * Finds the trainer and connects it, as the sensor screens do through the ride's service.
     */
    private void connectTrainer(SessionRunningActivity activity) throws Exception {
        Fragment dashboard = shown(activity);
        // The service is bound asynchronously, so the dashboard's field is polled until it is set.
        waitFor(() -> ReflectionHelpers.getField(dashboard, "mSensorService") != null);
        HardwareConnectorService service = ReflectionHelpers.getField(dashboard, "mSensorService");
        service.enableDiscovery();
        // The trainer advertises again on every turn, so an advert sent before discovery started
        // is not the only chance.
        waitFor(() -> {
            trainer.advertise();
            return !service.getDiscoveredSensors().isEmpty();
        });
        SensorModel found = service.getDiscoveredSensors().get(0);
        // The sensor is saved first, and the saved model is what gets connected.
        service.connectSensor(service.saveSensor(found));
        waitFor(() -> service.getConnectedFitnessSensor() != null);
        service.disableDiscovery();
        // Clearing here drops the writes made while connecting, so every expected list starts with
        // the ride's first write.
        trainer.writes.clear();
    }

    /**
     * The trainer's control-point writes, bytes unsigned.
     */
    private List<String> sent() {
        return trainer.writes.stream().map(bytes -> {
            List<Integer> values = new ArrayList<>();
            // Masking turns signed bytes into 0..255, so a byte of -1 shows as 255 and the list
            // reads like [5, 150, 0].
            for (byte b : bytes) values.add(b & 0xFF);
            return values.toString();
        }).collect(Collectors.toList());
    }
}
