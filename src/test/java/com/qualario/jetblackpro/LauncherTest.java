/*
 * Drives the app's start-up under Robolectric against a local BackendServer, from the first launch
 * through sign-in to the home tabs and push handling. Each test resets TestSupport, starts a fresh
 * server and points the static RestClient.BASE_URL at it, then builds activities and services and
 * checks what they show or start. Work that activities hand to IntentServices is not run on its
 * own: runStartedServices pulls each queued intent, runs it on the test thread and then drains the
 * main looper, so tests call it whenever the preload or push registration must finish. The sign-in
 * helpers all act on the static Customer session, so the order of signing in, expiring and
 * rebuilding screens matters.
 */
package com.qualario.jetblackpro;

import static com.qualario.jetblackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.JsonObject;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.NotificationActivity;
import com.qualario.jetblackpro.activities.SignUpActivity;
import com.qualario.jetblackpro.activities.TourActivity;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.activities.fragments.base.FitnessContainerFragment;
import com.qualario.jetblackpro.activities.fragments.base.HistoryContainerFragment;
import com.qualario.jetblackpro.activities.fragments.base.HomeContainerFragment;
import com.qualario.jetblackpro.activities.fragments.base.SettingsContainerFragment;
import com.qualario.jetblackpro.activities.fragments.home.MainHomeFragment;
import com.qualario.jetblackpro.activities.fragments.sensor.SensorSetupActivity;
import com.qualario.jetblackpro.gcm.MyGcmListenerService;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.rest.RestClient;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.stubs.BackendServer;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The start: launcher, preload, social sign-in through the stand-ins, home tabs, push token and
 * push notice.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * A new server per test, shut down in tearDown, so the records that server.find reads never
     * carry over from an earlier test.
     */
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Reset runs before anything is built so every test starts from the same TestSupport
        // state, whatever the previous test left behind.
        TestSupport.reset();
        server = new BackendServer();
        server.start();
        // BASE_URL is static and outlives the test, so it is rewritten with each new server's
        // address; without this, requests would go to the server of an earlier test.
        RestClient.BASE_URL = server.url();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void firstStartSeedsTheDataThenShowsSignIn() throws Exception {
        // Right after build the Facebook button is absent, which shows that the first-run preload
        // has not finished yet.
        TourActivity activity = Robolectric.buildActivity(TourActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.facebook_login_btn));
        // Running the queued services completes the preload. Afterwards the test expects 8 session
        // types in the database, the first-run flag cleared and the sign-in buttons inflated.
        runStartedServices();
        assertEquals(8, TestSupport.db().getTypeDao().countOf());
        assertFalse(PreferenceUtil.getInstance(app).isFirstRunApp());
        assertNotNull(activity.findViewById(R.id.facebook_login_btn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.google_login_btn).getVisibility());
    }

    @Test
    public void facebookSignInAsksForTheProfileThenGoesHome() {
        TourActivity activity = signInScreen();
        // The click alone starts the sign-in. It finishes asynchronously, and skipProfileUpdate
        // waits for its result.
        activity.findViewById(R.id.facebook_login_btn).performClick();
        skipProfileUpdate(activity);
    }

    @Test
    public void googleSignInAsksForTheProfileThenGoesHome() {
        TourActivity activity = signInScreen();
        activity.findViewById(R.id.google_login_btn).performClick();
        TestSupport.idle();
        // Google sign-in is started as an activity for result. The test completes it by returning
        // RESULT_OK with the request intent itself as the data.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
        skipProfileUpdate(activity);
    }

    /**
     * A rider signs up by e-mail from the sign-in screen, is signed out, and signs in again by
     * e-mail; an empty password is refused first.
     */
    @Test
    public void emailSignUpThenEmailSignInGoesHome() {
        TourActivity activity = signInScreen();
        activity.findViewById(R.id.sign_up_btn).performClick();
        Intent signUp = shadowOf(activity).getNextStartedActivity();
        // The sign-up form must open without an edit_state extra.
        assertFalse(signUp.hasExtra("edit_state"));
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get();
        // Fields and values are paired by index. Both password fields get the same value.
        int[] fields = {R.id.first_name_edt, R.id.last_name_edt, R.id.email_edt, R.id.password_edt, R.id.repeat_password_edt};
        String[] values = {"Ann", "Rider", "ann@example.com", "secret1", "secret1"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.save_btn).performClick();
        // Save sends the sign-up in the background, so the test polls the shared Customer session
        // until it reports a login.
        waitFor(Customer::isLoggedIn);
        // Ending the session makes the rebuilt TourActivity show the sign-in screen again instead
        // of going home.
        Customer.expired();
        activity = signInScreen();
        ((EditText) activity.findViewById(R.id.email_edt)).setText("ann@example.com");
        // The first click has only the e-mail filled in, so it must leave the empty-password error
        // on the password field and must not sign in.
        activity.findViewById(R.id.sign_in_btn).performClick();
        EditText password = activity.findViewById(R.id.password_edt);
        assertEquals(app.getString(R.string.password_cannot_be_empty), password.getError().toString());
        password.setText("secret1");
        activity.findViewById(R.id.sign_in_btn).performClick();
        skipProfileUpdate(activity);
    }

    @Test
    public void signedInStartGoesStraightHome() {
        // Clearing the first-run flag skips the preload, so only the existing session decides what
        // TourActivity does.
        PreferenceUtil.getInstance(app).setFirstRunApp(false);
        signIn();
        TourActivity activity = Robolectric.buildActivity(TourActivity.class).setup().get();
        // With a session already present, TourActivity launches HomeTabActivity at once and never
        // inflates the social sign-in buttons.
        assertHome(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.findViewById(R.id.facebook_login_btn));
    }

    /**
     * Robolectric's TabHost keeps the tab specs instead of indicator views, so the labels are read
     * from them.
     */
    @Test
    public void theFourTabsSwitchAndBackPopsTheTabFirst() {
        signIn();
        HomeTabActivity activity = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        // At start the content area holds the first tab's container, which is cast to BaseFragment
        // for replaceFragment.
        BaseFragment home = (BaseFragment) currentTab(activity);
        // Passing true puts the child fragment on the container's own back stack, so Back has
        // something to pop.
        home.replaceFragment(new MainHomeFragment(), true);
        // Back must pop the tab's child stack to zero entries and leave the activity running,
        // which the two asserts that follow check.
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(0, home.getChildFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        FragmentTabHost tabHost = activity.findViewById(android.R.id.tabhost);
        String[] tags = {"HOME", "HISTORY", "FITNESS", "SETTINGS"};
        int[] labels = {R.string.home, R.string.history, R.string.fitness, R.string.settings};
        Class<?>[] containers = {HomeContainerFragment.class, HistoryContainerFragment.class, FitnessContainerFragment.class,
                SettingsContainerFragment.class};
        // For each tag, switching tabs must show the matching container class, and that container
        // must already hold a child in container_framelayout. The tab spec's label must also equal
        // the matching string resource; tags, labels and containers are paired by index.
        for (int i = 0; i < tags.length; i++) {
            tabHost.setCurrentTabByTag(tags[i]);
            TestSupport.idle();
            assertEquals(containers[i], currentTab(activity).getClass());
            assertNotNull(currentTab(activity).getChildFragmentManager().findFragmentById(R.id.container_framelayout));
            assertEquals(app.getString(labels[i]), shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getIndicatorLabel());
        }
        // The CURRENT_TAB extra chooses the starting tab by its tag, here SETTINGS.
        Intent settings = new Intent(app, HomeTabActivity.class).putExtra("CURRENT_TAB", "SETTINGS");
        assertTrue(currentTab(Robolectric.buildActivity(HomeTabActivity.class, settings).setup().get()) instanceof SettingsContainerFragment);
    }

    @Test
    public void mainScreenAsksAboutSensorsUntilToldNotTo() {
        signIn();
        HomeTabActivity activity = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        // The first home screen shows the ask_sensor_connect prompt, and its positive button opens
        // SensorSetupActivity.
        sensorPrompt(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(SensorSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second, fresh home screen still shows the prompt because only the positive answer was
        // given. Its negative answer must then stick, so the third home screen has no prompt
        // fragment at all.
        sensorPrompt(Robolectric.buildActivity(HomeTabActivity.class).setup().get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertNull(Robolectric.buildActivity(HomeTabActivity.class).setup().get().getSupportFragmentManager().findFragmentByTag("ask_sensor_connect"));
    }

    @Test
    public void pushTokenReachesTheBackend() {
        signIn();
        // Building the home screen queues the push registration. runStartedServices runs it, and
        // waitFor polls until an installation id has been stored.
        Robolectric.buildActivity(HomeTabActivity.class).setup();
        runStartedServices();
        waitFor(() -> PreferenceUtil.getInstance(app).getInstallationId() != null);
        // The server must hold exactly one installation. That installation must tie together the
        // stored installation id, the current customer's id and the token kept in the
        // push_registration preferences.
        List<JsonObject> installations = server.find("installations");
        assertEquals(1, installations.size());
        assertEquals(PreferenceUtil.getInstance(app).getInstallationId(), installations.get(0).get("id").getAsString());
        assertEquals(Customer.getCurrentUser().getId(), installations.get(0).get("userId").getAsString());
        assertEquals(app.getSharedPreferences("push_registration", Context.MODE_PRIVATE).getString("token", null),
                installations.get(0).get("deviceToken").getAsString());
    }

    @Test
    public void pushNoticePostsANotificationThatShowsIt() {
        // The payload uses type "notice" with the text under "alert". The test expects it to post
        // notification id 0 carrying that text.
        Bundle data = new Bundle();
        data.putString("type", "notice");
        data.putString("alert", "New sessions are ready");
        // onMessageReceived is called directly with "push" as the sender, with no messaging
        // transport involved.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("push", data);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New sessions are ready", shadowOf(notification).getContentText());
        // The intent saved in the notification's PendingIntent opens NotificationActivity. That
        // activity must show the same text in an AlertDialog, and OK must finish it and start
        // HomeTabActivity.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New sessions are ready", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        assertEquals(HomeTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private TourActivity signInScreen() {
        // Clearing the first-run flag skips the preload, so the sign-in buttons are inflated on
        // build. idle then runs whatever the activity posted during setup.
        PreferenceUtil.getInstance(app).setFirstRunApp(false);
        TourActivity activity = Robolectric.buildActivity(TourActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * The stand-in's social customers have no weight, height or birth date, so the profile prompt
     * comes first; Skip goes home.
     */
    private void skipProfileUpdate(TourActivity activity) {
        // The sign-in reply arrives in the background, so the test polls until the
        // require_update_profile prompt fragment appears.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("require_update_profile") != null);
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("require_update_profile");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertHome(shadowOf(activity).getNextStartedActivity());
        assertTrue(Customer.isLoggedIn());
        assertTrue(Customer.getCurrentUser().isAskedUpdateProfile());
    }

    private void signIn() {
        // Signs in through Customer directly with a callback that does nothing. Success is seen
        // only through Customer.isLoggedIn.
        Customer.loginGoogle("google-token", new ErrorHandledCallback<Customer>() {
            @Override
            public void onSuccess(Call<Customer> call, Response<Customer> response) {
            }
        });
        waitFor(Customer::isLoggedIn);
    }

    private static AlertDialog sensorPrompt(HomeTabActivity activity) {
        // Assumes the prompt is showing; if the fragment is absent, the call chain throws and
        // fails the test.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ask_sensor_connect")).getDialog();
    }

    private static Fragment currentTab(HomeTabActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static void assertHome(Intent intent) {
        assertEquals(HomeTabActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK together with CLEAR_TASK, so any other flag on the
        // intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    /**
     * Runs every started IntentService intent in order, then what it posted to the main thread.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        // Robolectric removes each intent as it returns it. The loop therefore also picks up
        // services started by the ones just run and ends once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The service class comes from the intent's component because more than one
                // IntentService type may be queued. A name that cannot be loaded fails the test as
                // an AssertionError.
                Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                // create, handleIntent and destroy run onHandleIntent synchronously on the test
                // thread instead of on a worker thread.
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each service delivers what it posted to the main thread before the next
            // intent is taken.
            TestSupport.idle();
        }
    }
}
