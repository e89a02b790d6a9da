/*
 * Drives the History and Fitness tabs of HomeTabActivity under Robolectric: tests seed data
 * through the models, then click through the real fragments and dialogs and read back what they
 * show or save. setUp resets and preloads app state and starts an OnlineServiceServer whose URLs
 * replace the static Strava and TrainingPeaks endpoints; tearDown stops it. Helpers open a tab by
 * its CURRENT_TAB tag, take the page a tab shows in its child container, find detail rows, fitness
 * tiles and dashboards by their displayed name, and pick upload menu entries by index. Most clicks
 * are followed by idle before the next check, and signIn runs OnlineServiceActivity and returns
 * its result.
 */
package com.qualario.jetblackpro.history;

import static com.qualario.jetblackpro.TestSupport.waitFor;
import static com.qualario.jetblackpro.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garmin.fit.Decode;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.TestSupport;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.OnlineServiceActivity;
import com.qualario.jetblackpro.activities.WorkoutGraphActivity;
import com.qualario.jetblackpro.activities.fragments.fitness.FitnessFragment;
import com.qualario.jetblackpro.activities.fragments.fitness.MainFitnessAddDataFragment;
import com.qualario.jetblackpro.activities.fragments.session.HistoryDetailFragment;
import com.qualario.jetblackpro.activities.fragments.session.PreHistoryFragment;
import com.qualario.jetblackpro.activities.fragments.session.RecoveryTestHistoryFragment;
import com.qualario.jetblackpro.activities.fragments.session.ZoneHistoryFragment;
import com.qualario.jetblackpro.customviews.FitnessTypeView;
import com.qualario.jetblackpro.graph.DashboardCompoundView;
import com.qualario.jetblackpro.graph.GraphChart;
import com.qualario.jetblackpro.models.FitnessHistoryModel;
import com.qualario.jetblackpro.models.FitnessTypeModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.PREModel;
import com.qualario.jetblackpro.models.RecoveryTestHistoryModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.models.ZoneModel;
import com.qualario.jetblackpro.onlineservice.TypeOnlineService;
import com.qualario.jetblackpro.onlineservice.oauth2.StravaOauth2;
import com.qualario.jetblackpro.onlineservice.oauth2.TrainingPeaksOAuth2;
import com.qualario.jetblackpro.stubs.OnlineServiceServer;
import com.qualario.jetblackpro.utils.text.DateUtil;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * The History tab's jobs (list, detail with zones, PRE and recovery pages, workout graph, exports
 * by email, Strava and TrainingPeaks link and upload) and the Fitness tab's readings.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndFitnessTest {

    private Application app;
    private OnlineServiceServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.preload();
        app = RuntimeEnvironment.getApplication();
        server = new OnlineServiceServer();
        server.start();
        // Static fields, so they must point at this test's server before any OAuth2 class is used.
        StravaOauth2.BASE_URL = server.stravaUrl();
        TrainingPeaksOAuth2.OAUTH_URL = server.trainingPeaksOAuthUrl();
        TrainingPeaksOAuth2.API_URL = server.trainingPeaksApiUrl();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void savedRideIsListedAndItsDetailOpensZonesPreAndRecovery() {
        ride();
        Fragment history = tab("HISTORY");
        // The list comes from the tab's current child page, not from the tab fragment itself.
        ListView list = shown(history).getView().findViewById(R.id.list_view);
        // ride() saved one ride, so the list has a single row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Evening Ride", text(row, R.id.title));
        // The row's arrow opens the detail page in the same tab container.
        row.findViewById(R.id.arrow).performClick();
        idle();
        // 230 W is the powerAve set in ride().
        assertEquals("230 W", ((TextView) detailRow(history, R.string.history_detail_ave_power).findViewById(R.id.value_txt)).getText().toString());

        ListView zones = open(history, R.string.history_detail_power, ZoneHistoryFragment.class).getView().findViewById(R.id.zone_list);
        assertEquals(6 + 1, zones.getAdapter().getCount());
        // Row 3 shows the 250 written to power zone 3 in ride().
        assertEquals("250W", text(zones.getAdapter().getView(3, null, zones), R.id.value_txt));
        back(history);
        ListView pres = open(history, R.string.history_detail_time_in_pre, PreHistoryFragment.class).getView().findViewById(R.id.list_view);
        // Ten PREs, the list ride() sorted before writing to indices 3 and 6.
        assertEquals(10, pres.getAdapter().getCount());
        View pre = pres.getAdapter().getView(3, null, pres);
        // Row 3 is titled with the one-based number 4 and shows the 120 s written to pres.get(3).
        assertEquals(app.getString(R.string.pre_history_title, 4), text(pre, R.id.title_txt));
        assertEquals(DateUtil.getIntervalTimeHHMMSS(120), text(pre, R.id.time_txt));
        back(history);
        ListView recovery = open(history, R.string.history_detail_recovery_test, RecoveryTestHistoryFragment.class).getView().findViewById(R.id.list_view);
        // 42 equals 160 − 118, the two values ride() passed to newRecoveryTestWithHistory.
        assertEquals("42", text(recovery.getAdapter().getView(0, null, recovery), R.id.value_txt));
    }

    @Test
    public void zonesOfARideDeletedMeanwhileCloseWithAMessage() {
        HistoryModel ride = ride();
        Fragment history = detail();
        // The detail stays open while its ride is deleted beneath it, so the power row has nothing
        // left to load.
        assertTrue(ride.deleteHistory());
        detailRow(history, R.string.history_detail_power).performClick();
        idle();
        assertEquals(app.getString(R.string.error_load_hisoty), ShadowToast.getTextOfLatestToast());
        // The zones page must not open; the toast is the only outcome.
        assertFalse(shown(history) instanceof ZoneHistoryFragment);
    }

    @Test
    public void sessionGraphOpensTheWorkoutChart() {
        HistoryModel ride = ride();
        Fragment history = detail();
        detailRow(history, R.string.history_detail_session_graph).performClick();
        // The started intent names the ride by its id under id_history; the graph is then built
        // from that same intent.
        Intent intent = shadowOf(history.getActivity()).getNextStartedActivity();
        assertEquals(ride.getId(), intent.getIntExtra("id_history", -1));
        WorkoutGraphActivity graph = Robolectric.buildActivity(WorkoutGraphActivity.class, intent).setup().get();
        assertEquals("Evening Ride", graph.getActionBar().getTitle().toString());
        // The content view is a FrameLayout whose first child is the chart view.
        FrameLayout layout = (FrameLayout) ((ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0);
        GraphicalView chart = (GraphicalView) layout.getChildAt(0);
        // The chart background must use the app's normal layout colour.
        assertEquals(app.getResources().getColor(R.color.layout_normal_color), ((ColorDrawable) chart.getBackground()).getColor());
    }

    @Test
    public void pwxFitAndCsvGoOutByEmailWithTheFile() throws Exception {
        ride();
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        // Registers an activity that accepts ACTION_SEND of type message/rfc822 in the shadow
        // package manager, so an email intent has a receiver.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("message/rfc822");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        File files = TestSupport.providerFilesRoot();
        Activity activity = detail().getActivity();
        String[] kinds = {"PWX", "FIT", "csv"};
        for (int i = 0; i < kinds.length; i++) {
            // Menu entries 2, 3 and 4 are PWX, FIT and CSV, in the order of kinds.
            upload(activity, 2 + i);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The export goes out through a chooser; the email intent is its EXTRA_INTENT.
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Evening Ride " + kinds[i], email.getStringExtra(Intent.EXTRA_SUBJECT));
            Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(app.getString(R.string.provider_authorities), uri.getAuthority());
            // The content URI's path after /files/ is the file's place under the provider's files
            // root.
            try (InputStream in = new FileInputStream(new File(files, uri.getPath().substring("/files/".length())))) {
                if (i == 0) {
                    assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<pwx"));
                } else if (i == 1) {
                    assertTrue(new Decode().checkFileIntegrity(in));
                } else {
                    // The CSV export is a zip whose first entry is the .csv file.
                    ZipInputStream zip = new ZipInputStream(in);
                    assertTrue(zip.getNextEntry().getName().endsWith(".csv"));
                }
            }
        }
    }

    @Test
    public void stravaAndTrainingPeaksAreLinkedThenTheRideUploads() throws Exception {
        ride();
        Activity activity = detail().getActivity();
        // Expected toasts: Strava's processing message wrapped in upload_success, and
        // TrainingPeaks' fixed text.
        String[] success = {app.getString(R.string.upload_success, "Your activity is still being processed."),
                app.getString(R.string.upload_to_trainingPeaks_success)};
        for (int which = 0; which < 2; which++) {
            // Picking an account service at this point opens a dialog; its positive button starts
            // the sign-in screen for a result.
            upload(activity, which);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.IntentForResult link = shadowOf(activity).getNextStartedActivityForResult();
            // The menu index doubles as the TypeOnlineService ordinal, so entry 0 must ask for
            // values()[0] and entry 1 for values()[1].
            assertEquals(TypeOnlineService.values()[which], link.intent.getSerializableExtra("type_online_service"));
            Intent result = signIn(link.intent);
            assertEquals(TypeOnlineService.values()[which], result.getSerializableExtra("response_online_service"));
            // The sign-in result is delivered back to the detail activity as RESULT_OK before
            // uploading again.
            shadowOf(activity).receiveResult(link.intent, Activity.RESULT_OK, result);
            idle();

            upload(activity, which);
            String expected = success[which];
            // Upload replies are asynchronous, so the test waits for the success toast rather than
            // checking at once.
            waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
            // Uploads accumulate across both passes, so after pass which there are which + 1.
            assertEquals(which + 1, server.uploads().size());
            OnlineServiceServer.Upload upload = server.uploads().get(which);
            // Strava's form names the title field name and TrainingPeaks' Title.
            assertEquals("Evening Ride", upload.fields.get(which == 0 ? "name" : "Title"));
        }
    }

    @Test
    public void fitnessReadingWithADateIsSavedOnBackAndShown() {
        Fragment fitness = tab("FITNESS");
        FitnessTypeModel restHeartRate = FitnessTypeModel.findTypeForFitnessType(FitnessTypeModel.IRCFitnessTypeRestHeartRate);
        tile(fitness, restHeartRate).performClick();
        idle();
        View add = shown(fitness).getView();
        NumberPicker picker = add.findViewById(R.id.np_1);
        picker.setValue(52);
        // NumberPicker.setValue does not notify the change listener, so the listener is called by
        // hand with old 20 and new 52.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 20, 52);
        add.findViewById(R.id.change_date_txt).performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 9 March 2024 and confirms it.
        dialog.updateDate(2024, Calendar.MARCH, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Back from the add page is what saves the reading.
        fitness.getActivity().onBackPressed();
        idle();

        List<FitnessHistoryModel> saved = FitnessHistoryModel.findFitnessForType(restHeartRate, false);
        assertEquals(1, saved.size());
        assertEquals(52f, saved.get(0).getValue(), 0);
        Calendar date = Calendar.getInstance();
        date.setTime(saved.get(0).getDate());
        // Dates compare as one number year × 10000 + month × 100 + day: Calendar.MARCH is 2, so
        // 2024 × 10000 + 200 + 9 = 20240209.
        assertEquals(2024 * 10000 + Calendar.MARCH * 100 + 9, date.get(Calendar.YEAR) * 10000 + date.get(Calendar.MONTH) * 100 + date.get(Calendar.DAY_OF_MONTH));
        // After saving, the tab is back on the Fitness page.
        assertTrue(shown(fitness) instanceof FitnessFragment);
        ViewGroup layout = shown(fitness).getView().findViewById(R.id.fitness_layout);
        // The latest reading for a type sits two children after its tile in fitness_layout.
        View reading = layout.getChildAt(layout.indexOfChild(tile(fitness, restHeartRate)) + 2);
        assertEquals("52", text(reading, R.id.value_txt));
        // The shown date text is the saved date in getTimeHHMMa form.
        assertEquals(DateUtil.getTimeHHMMa(saved.get(0).getDate()), text(reading, R.id.date_txt));
    }

    @Test
    public void caloriesWithATensPickerAtZeroAreSavedAsHundreds() {
        Fragment fitness = tab("FITNESS");
        FitnessTypeModel calories = FitnessTypeModel.findTypeForFitnessType(FitnessTypeModel.IRCFitnessTypeCalories);
        tile(fitness, calories).performClick();
        idle();
        NumberPicker picker = shown(fitness).getView().findViewById(R.id.np_1);
        picker.setValue(5);
        // Only np_1 moves, to 5, and the listener is fired by hand.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 5);
        fitness.getActivity().onBackPressed();
        idle();

        List<FitnessHistoryModel> saved = FitnessHistoryModel.findFitnessForType(calories, false);
        assertEquals(1, saved.size());
        // A picker value of 5 with the tens picker at 0 saves 500, so np_1 counts hundreds for
        // calories.
        assertEquals(500f, saved.get(0).getValue(), 0);
    }

    @Test
    public void readingLeftAtZeroIsRefusedAndPickersKeepToTheUnitRange() {
        Fragment fitness = tab("FITNESS");
        FitnessTypeModel calories = FitnessTypeModel.findTypeForFitnessType(FitnessTypeModel.IRCFitnessTypeCalories);
        tile(fitness, calories).performClick();
        idle();
        // The add page opens; backing out without moving a picker saves nothing.
        assertTrue(shown(fitness) instanceof MainFitnessAddDataFragment);
        fitness.getActivity().onBackPressed();
        idle();
        assertTrue(shown(fitness) instanceof FitnessFragment);
        assertTrue(FitnessHistoryModel.findFitnessForType(calories, false).isEmpty());

        tile(fitness, FitnessTypeModel.findTypeForFitnessType(FitnessTypeModel.IRCFitnessTypeRestHeartRate)).performClick();
        idle();
        NumberPicker picker = shown(fitness).getView().findViewById(R.id.np_1);
        // Rest heart rate runs from 20 to 150, so the picker lists 150 − 20 + 1 = 131 values.
        assertEquals(20, picker.getMinValue());
        assertEquals(150, picker.getMaxValue());
        assertEquals(131, picker.getDisplayedValues().length);
    }

    @Test
    public void weightDashboardPlotsTheReadingInTheUnitOfItsLabels() {
        // The reading is stored after setUnit(1) and plotted under that same setting.
        UserDefaults.getInstance().setUnit(1);
        assertTrue(FitnessHistoryModel.newHistoryWith(200, "", FitnessTypeModel.IRCFitnessTypeWeight, new Date()));
        Fragment fitness = tab("FITNESS");
        DashboardCompoundView dashboard = dashboard(fitness, FitnessTypeModel.IRCFitnessTypeWeight);
        // mChart is read by reflection; the test relies on its series field mXYSerie.
        GraphChart chart = ReflectionHelpers.getField(dashboard, "mChart");
        // One stored reading gives one point.
        assertEquals(1, chart.mXYSerie.getItemCount());
        // The label range covers the reading in the unit it was entered in, and so does the point.
        float max = Float.parseFloat(text(dashboard, R.id.max_value_txt));
        assertTrue(max >= 200);
        assertEquals(200, chart.mXYSerie.getY(0), 0.5);
    }

    @Test
    public void weightDashboardDrawsEachReadingOnceAfterANewLayoutOrNewData() {
        assertTrue(FitnessHistoryModel.newHistoryWith(70, "", FitnessTypeModel.IRCFitnessTypeWeight, new Date()));
        DashboardCompoundView dashboard = dashboard(tab("FITNESS"), FitnessTypeModel.IRCFitnessTypeWeight);
        GraphChart chart = ReflectionHelpers.getField(dashboard, "mChart");
        // A new size, as after a rotation, lays the card out again.
        dashboard.layout(dashboard.getLeft(), dashboard.getTop(), dashboard.getRight() - 1, dashboard.getBottom());
        // Laying out again must not add the reading a second time, and the max label stays
        // visible.
        assertEquals(1, chart.mXYSerie.getItemCount());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.max_value_txt).getVisibility());

        assertTrue(FitnessHistoryModel.newHistoryWith(72, "", FitnessTypeModel.IRCFitnessTypeWeight, new Date()));
        // setData with the fresh weight query must replace the series, so two readings give two
        // points, not three.
        dashboard.setData(FitnessHistoryModel.findFitnessForType(FitnessTypeModel.findTypeForFitnessType(FitnessTypeModel.IRCFitnessTypeWeight), true));
        assertEquals(2, chart.mXYSerie.getItemCount());
    }

    /**
     * Saves a ride the way the ride screen does: a new current history with its zones and PREs,
     * the recorded workout, time in a power zone and two PREs, a recovery test, then completed.
     */
    private HistoryModel ride() {
        HistoryModel ride = HistoryModel.newHistory();
        ride.setTitle("Evening Ride");
        ride.setTime(300 * 1000f);
        ride.setPowerAve(230);
        ride.setWorkoutFile(TestSupport.recordRide(300));
        // Zone index 3 of the power zones receives 250 and 60.
        ZoneModel.queryZones(ride, ZoneModel.IRCZoneCategoryPower).get(3).updateZoneForPower(250, 60);
        List<PREModel> pres = ride.getHistoryPRE();
        // Sorted so indices 3 and 6 follow the order the PRE page lists them in; its row 3 is read
        // back with 120 s.
        Collections.sort(pres);
        pres.get(3).updateTimeInPRE(120);
        pres.get(6).updateTimeInPRE(60);
        ride.setHistoryRecoveryTest(RecoveryTestHistoryModel.newRecoveryTestWithHistory(ride, 160, 118, new Date()));
        ride.completeActiveSession();
        return ride;
    }

    private static Fragment tab(String tag) {
        // Each call builds a new HomeTabActivity opened on the tab named by CURRENT_TAB; earlier
        // instances are left as they are.
        HomeTabActivity activity = Robolectric.buildActivity(HomeTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeTabActivity.class).putExtra("CURRENT_TAB", tag)).setup().get();
        idle();
        // The tab's fragment is the one in realtabcontent; its pages live in its child fragment
        // manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * The History tab showing the detail of its first ride.
     */
    private static Fragment detail() {
        Fragment history = tab("HISTORY");
        ListView list = shown(history).getView().findViewById(R.id.list_view);
        // Opens row 0, so with one saved ride this is always that ride.
        list.getAdapter().getView(0, null, list).findViewById(R.id.arrow).performClick();
        idle();
        assertTrue(shown(history) instanceof HistoryDetailFragment);
        return history;
    }

    private static Fragment shown(Fragment container) {
        // The current page of a tab is whatever its child manager holds in container_framelayout.
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    private static View detailRow(Fragment history, int name) {
        ViewGroup rows = shown(history).getView().findViewById(R.id.main_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without a name_txt are skipped; a match compares the shown text with the
            // resource string.
            TextView nameText = rows.getChildAt(i).findViewById(R.id.name_txt);
            if (nameText != null && nameText.getText().toString().equals(RuntimeEnvironment.getApplication().getString(name))) {
                return rows.getChildAt(i);
            }
        }
        // The message carries the resource id, not its text.
        throw new AssertionError("no row " + name);
    }

    private static Fragment open(Fragment history, int name, Class<? extends Fragment> page) {
        detailRow(history, name).performClick();
        idle();
        // The page must be exactly this class, not a subclass.
        assertEquals(page, shown(history).getClass());
        return shown(history);
    }

    private static void back(Fragment history) {
        history.getActivity().onBackPressed();
        idle();
        // Each back press is expected to land on the detail page again.
        assertTrue(shown(history) instanceof HistoryDetailFragment);
    }

    private static FitnessTypeView tile(Fragment fitness, FitnessTypeModel type) {
        ViewGroup layout = shown(fitness).getView().findViewById(R.id.fitness_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The first FitnessTypeView whose name_txt equals the type's title wins.
            if (child instanceof FitnessTypeView && text(child, R.id.name_txt).equals(type.getTitle())) {
                return (FitnessTypeView) child;
            }
        }
        throw new AssertionError("no tile " + type.getTitle());
    }

    private static DashboardCompoundView dashboard(Fragment fitness, int type) {
        ViewGroup layout = shown(fitness).getView().findViewById(R.id.fitness_layout);
        String title = FitnessTypeModel.findTypeForFitnessType(type).getTitle();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // A dashboard and a tile can share a title; only the class tells them apart.
            if (child instanceof DashboardCompoundView && text(child, R.id.name_txt).equals(title)) {
                return (DashboardCompoundView) child;
            }
        }
        throw new AssertionError("no dashboard " + title);
    }

    /**
     * Picks an entry of the detail's upload menu: 0 Strava, 1 TrainingPeaks, 2 PWX, 3 FIT, 4 CSV.
     */
    private static void upload(Activity activity, int which) {
        // Opens the upload menu, then clicks the item at index which in the latest alert dialog.
        shadowOf(activity).clickMenuItem(R.id.mnu_upload);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    /**
     * Signs in on the account screen as a person would: the page it loads answers with the redirect
     * to the app, which the screen catches; returns the screen's result.
     */
    private static Intent signIn(Intent intent) throws Exception {
        OnlineServiceActivity activity = Robolectric.buildActivity(OnlineServiceActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The page the WebView was told to load is fetched over HTTP from the local server,
        // without following redirects.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // The redirect in Location is handed straight to the screen's WebViewClient; true means it
        // was caught as the app's redirect.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        // The token exchange replies asynchronously, so the screen finishes some time after the
        // catch.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
