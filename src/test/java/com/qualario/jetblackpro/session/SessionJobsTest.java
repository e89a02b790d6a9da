/*
 * Robolectric tests that drive the Home tab and the custom-session editor through their real
 * views. They click list rows, buttons and dialog pickers, then check the stored SessionModel and
 * SessionSetModel rows, the toasts and the started intents. Before each test the store is reset
 * and preloaded, the S3DownloadManager singleton is cleared, and a local S3Server serves files
 * from a temporary folder until tearDown stops it. The private helpers at the end find the session
 * list inside the Home tab's child fragment, act on a row by its title and confirm the latest
 * dialog. Order matters throughout: idle() must run after a click before the dialog or fragment it
 * opens can be looked up.
 */
package com.qualario.jetblackpro.session;

import static com.qualario.jetblackpro.TestSupport.waitFor;
import static com.qualario.jetblackpro.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.TestSupport;
import com.qualario.jetblackpro.activities.CreateCustomSessionActivity;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.ListFileImportSessionActivity;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.fragments.session.CustomGraphSessionFragment;
import com.qualario.jetblackpro.activities.fragments.session.CustomSessionFragment;
import com.qualario.jetblackpro.activities.fragments.session.SessionDetailFragment;
import com.qualario.jetblackpro.activities.fragments.session.SmartTrainerFragment;
import com.qualario.jetblackpro.adapters.SessionAdapter;
import com.qualario.jetblackpro.apis.amazon.S3DownloadManager;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.SessionSetUIModel;
import com.qualario.jetblackpro.stubs.S3Server;
import com.qualario.jetblackpro.widgets.SessionHeaderItem;
import com.qualario.jetblackpro.widgets.SessionRowItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The Home tab's session jobs: the list, download and ride, custom sessions built, listed, edited,
 * deleted, emailed and imported.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * Gives each test a fresh directory, which JUnit deletes afterwards, so files served by the S3
     * stub never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private S3Server s3;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the same preloaded sessions, which the home list test counts
        // exactly.
        TestSupport.reset();
        TestSupport.preload();
        // Nulls the static singleton field so a download manager kept from an earlier test is not
        // reused against this test's server.
        ReflectionHelpers.setStaticField(S3DownloadManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        // The stub serves from an "s3" subfolder of the temporary folder and must be started
        // before any download button is clicked.
        s3 = new S3Server(folder.newFolder("s3"));
        s3.start();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so the server never outlives its test.
        s3.shutdown();
    }

    @Test
    public void homeListShowsThePreloadedSessionsInTheirSections() {
        // The home list holds exactly three rows: a navigation entry first, then the two preloaded
        // sessions.
        SessionAdapter list = sessions(home());
        assertEquals(3, list.getCount());
        assertTrue(list.getItem(0).isFakeNavigationCustomSession());
        assertEquals("Hill Climb", list.getItem(1).getTitle());
        assertEquals("Spin Intervals", list.getItem(2).getTitle());
        // Entry i of this array is the expected header text for row i, and the header id must
        // equal i, so each row sits in its own section.
        int[] headers = {R.string.custom_and_smart_trainer_session, R.string.qualario_sessions, R.string.spin_rpm_sessions};
        for (int i = 0; i < headers.length; i++) {
            assertEquals(i, list.getHeaderId(i));
            // A null convertView makes the adapter build a new header view, whose text is then
            // read directly.
            assertEquals(app.getString(headers[i]),
                    ((SessionHeaderItem) list.getHeaderView(i, null, null)).mSessionHeaderText.getText().toString());
        }
    }

    @Test
    public void sessionNotOnTheDeviceDownloadsFromS3ThenRides() throws Exception {
        // A non-zero last byte makes the byte comparison tell a correct download apart from a
        // zero-filled file of the same 40000-byte length.
        byte[] audio = new byte[40000];
        audio[39999] = 7;
        s3.put("hill_climb.mp3", audio, System.currentTimeMillis());
        Fragment home = home();
        click(sessions(home), "Hill Climb");
        View detail = ((SessionDetailFragment) shown(home)).getView();
        // The run button is hidden until the session's audio is on the device.
        assertEquals(View.GONE, detail.findViewById(R.id.run_btn).getVisibility());
        detail.findViewById(R.id.download_btn).performClick();
        // The test waits rather than asserting at once, because the download has not finished when
        // performClick returns.
        waitFor(() -> detail.findViewById(R.id.run_btn).getVisibility() == View.VISIBLE);
        // The downloaded bytes must sit at the path the stored model reports for "Hill Climb" of
        // type 0.
        assertArrayEquals(audio, Files.readAllBytes(new File(SessionModel.findSessionFromTitleAndType("Hill Climb", 0).pathName()).toPath()));

        detail.findViewById(R.id.run_btn).performClick();
        assertRide(home.getActivity(), "Hill Climb");
        // After leaving the detail screen, a second click on the now-downloaded row must start the
        // ride directly.
        home.getChildFragmentManager().popBackStackImmediate();
        click(sessions(home), "Hill Climb");
        assertRide(home.getActivity(), "Hill Climb");
    }

    @Test
    public void sessionMissingOnS3FailsAndCanBeTriedAgain() {
        Fragment home = home();
        // "Spin Intervals" was never put on the stub, so its download has to fail.
        click(sessions(home), "Spin Intervals");
        View detail = shown(home).getView();
        detail.findViewById(R.id.download_btn).performClick();
        waitFor(() -> app.getString(R.string.session_download_failed).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> detail.findViewById(R.id.download_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.run_btn).getVisibility());
        // A failed download must leave no partial file at the session's path.
        assertFalse(new File(SessionModel.findSessionFromTitleAndType("Spin Intervals", 1).pathName()).exists());
    }

    @Test
    public void preErgAndResistanceSessionsAreBuiltListedEditedAndDeleted() {
        build(10, "PRE Pyramid", R.id.set_pre_picker, 16);
        build(11, "ERG Blocks", R.id.set_watt_picker, 30);
        build(12, "Resistance Hills", R.id.set_resistance_picker, 12);
        SessionModel pre = SessionModel.findSessionFromTitleAndType("PRE Pyramid", 10);
        // The built session is stored with a length of 34 minutes.
        assertEquals("00:34:00", pre.getLength());
        List<SessionSetModel> sets = SessionSetModel.findListSessionSetModel(pre.getId());
        assertEquals(2, sets.size());
        // Index 1 is the copied set. A PRE picker value of 16 is stored as 8.0, while the
        // resistance value 12 below is stored unchanged.
        assertEquals(8f, sets.get(1).getSetPRE(), 0);
        // A watt picker value of 30 is stored as a target power of 300.
        assertEquals(300, SessionSetModel.findListSessionSetModel(SessionModel.findSessionFromTitleAndType("ERG Blocks", 11).getId()).get(1).getSetTargetPower());
        assertEquals(12, SessionSetModel.findListSessionSetModel(SessionModel.findSessionFromTitleAndType("Resistance Hills", 12).getId()).get(1).getSetResistance());

        Fragment home = home();
        SessionAdapter list = smartTrainer(home);
        // "ERG Mode" and "Resistance Mode" are not built here, so they come from the preload.
        // Header ids are section ids, not session types: "ERG Blocks" of type 11 sits under header
        // 12.
        String[] titles = {"PRE Pyramid", "ERG Mode", "ERG Blocks", "Resistance Mode", "Resistance Hills"};
        int[] sections = {10, 12, 12, 13, 13};
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItem(i).getTitle());
            assertEquals(sections[i], list.getHeaderId(i));
        }

        option(list, "PRE Pyramid", 0);
        // The edit option starts the editor, and that same intent is used to build it so the
        // session is loaded for editing.
        Intent edit = shadowOf(home.getActivity()).getNextStartedActivity();
        CreateCustomSessionActivity editor = Robolectric.buildActivity(CreateCustomSessionActivity.class, edit).setup().get();
        assertEquals("PRE Pyramid", ((EditText) editor.findViewById(R.id.session_name_edit)).getText().toString());
        ((ListView) editor.findViewById(R.id.set_list_view)).performItemClick(null, 0, 0);
        idle();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.minute_picker)).setValue(10);
        positive();
        editor.findViewById(R.id.save_btn).performClick();
        assertTrue(editor.isFinishing());
        // Raising the warm-up to 10 minutes (600000 = 10 × 60 × 1000 ms) lengthens the session
        // from 34 to 39 minutes, so the warm-up was 5 minutes before.
        assertEquals("00:39:00", SessionModel.findSessionById(pre.getId()).getLength());
        assertEquals(600000, SessionSetModel.findWarmUpModel(pre.getId()).getSetTime());
        // Saving an edit updates the existing sets instead of adding more.
        assertEquals(2, SessionSetModel.findListSessionSetModel(pre.getId()).size());

        SessionModel erg = SessionModel.findSessionFromTitleAndType("ERG Blocks", 11);
        // The delete option asks for confirmation first. After confirming, the list shrinks by one
        // row and both the session and its sets are gone from the store.
        option(list, "ERG Blocks", 2);
        positive();
        assertEquals(app.getString(R.string.delete_session_success, "ERG Blocks"), ShadowToast.getTextOfLatestToast());
        assertEquals(titles.length - 1, list.getCount());
        assertNull(SessionModel.findSessionById(erg.getId()));
        assertEquals(0, SessionSetModel.findListSessionSetModel(erg.getId()).size());
    }

    @Test
    public void graphEditsASetAndGoesBackToTheSession() {
        CreateCustomSessionActivity activity = graphOfANewSet();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CustomGraphSessionFragment);
        ListView blocks = activity.findViewById(R.id.block_list_view);
        // The graph of a single new set starts with 8 blocks, and block 1 is checked.
        assertEquals(8, blocks.getCount());
        assertEquals(1, blocks.getCheckedItemPosition());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.graph_container_layout)).getChildCount());

        blocks.performItemClick(null, 1, 0);
        idle();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.set_watt_picker)).setValue(40);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.count_picker)).setValue(2);
        positive();
        // Setting a watt value of 40 and a count of 2 on block 1 leaves 6 blocks.
        assertEquals(6, blocks.getCount());

        activity.findViewById(R.id.done_btn).performClick();
        idle();
        // The done button swaps the graph back out for the session editor fragment in the same
        // container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CustomSessionFragment);
        ListView sets = activity.findViewById(R.id.set_list_view);
        assertEquals(SessionSetModel.TYPE_WARM_UP, ((SessionSetModel) sets.getAdapter().getItem(0)).getType());
        SessionSetModel set = (SessionSetModel) sets.getAdapter().getItem(1);
        // The graph edit reaches the set list: watt value 40 becomes a target power of 400, and
        // the count stays 2.
        assertEquals(400, set.getSetTargetPower());
        assertEquals(2, set.getCount());
    }

    @Test
    public void graphPointsKeepTheirSetAndTypeThroughAParcel() {
        CreateCustomSessionActivity activity = graphOfANewSet();
        Bundle args = activity.getSupportFragmentManager().findFragmentById(R.id.container).getArguments();
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        // Writing leaves the read position at the end, so it is rewound to 0 before the bundle is
        // read back.
        parcel.setDataPosition(0);
        // The test class's loader lets readBundle find the SessionSetUIModel class when it
        // unparcels the list.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        // The fragment's "sets" argument must come back from the parcel with the same length, and
        // with the same type and set name at each index.
        List<SessionSetUIModel> before = args.getParcelableArrayList("sets");
        List<SessionSetUIModel> after = restored.getParcelableArrayList("sets");
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            assertEquals(before.get(i).getType(), after.get(i).getType());
            assertEquals(before.get(i).getSessionSet().getName(), after.get(i).getSessionSet().getName());
        }
    }

    @Test
    public void copyFromTheLastOfTwoSetsAppendsOneCopyOfIt() {
        CreateCustomSessionActivity activity = create(11);
        activity.findViewById(R.id.add_set_btn).performClick();
        activity.findViewById(R.id.add_set_btn).performClick();
        ListView sets = activity.findViewById(R.id.set_list_view);
        // Rows 1 and 2 hold the two added sets, so this opens the last of them.
        sets.performItemClick(null, 2, 0);
        idle();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.set_watt_picker)).setValue(40);
        positive();
        activity.findViewById(R.id.copy_sets_btn).performClick();
        idle();
        NumberPicker from = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The copy dialog's picker offers up to 2, one for each set.
        assertEquals(2, from.getMaxValue());
        from.setValue(2);
        positive();
        // Copying from set 2 adds exactly one row. That row, at position 3 right after both sets,
        // carries the 400 target power of the set it copies.
        assertEquals(5, sets.getAdapter().getCount());
        assertEquals(400, ((SessionSetModel) sets.getAdapter().getItem(3)).getSetTargetPower());
    }

    @Test
    public void customSessionIsEmailedAsJpkAndImportedBack() throws Exception {
        build(10, "PRE Pyramid", R.id.set_pre_picker, 16);
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        // Registers an activity that accepts a message/rfc822 ACTION_SEND, so the package manager
        // has an email handler for the chooser.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("message/rfc822");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);

        Fragment home = home();
        option(smartTrainer(home), "PRE Pyramid", 1);
        idle();
        Intent chooser = shadowOf(home.getActivity()).getNextStartedActivity();
        // The chooser wraps the send intent, and the attachment sits in that inner intent's
        // EXTRA_STREAM.
        Uri attachment = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.provider_authorities), attachment.getAuthority());
        assertTrue(attachment.getPath().endsWith("PRE Pyramid.jpk"));
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/PRE Pyramid.jpk");
        saved.getParentFile().mkdirs();
        // Strips the "/files/" prefix to get a path under the provider's root; for example
        // "/files/a.jpk" becomes "a.jpk". The file is then placed in Download, where the importer
        // looks for it.
        Files.copy(new File(TestSupport.providerFilesRoot(), attachment.getPath().substring("/files/".length())).toPath(), saved.toPath());

        ListFileImportSessionActivity importer = Robolectric.buildActivity(ListFileImportSessionActivity.class).setup().get();
        idle();
        ListView files = importer.findViewById(R.id.list_file_session);
        // The importer lists exactly the one .jpk file just saved.
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        idle();
        assertTrue(importer.isFinishing());
        List<SessionModel> copies = SessionModel.getImportedSessions();
        // Import adds one session with the same title, length and PRE value as the one that was
        // emailed.
        assertEquals(1, copies.size());
        assertEquals("PRE Pyramid", copies.get(0).getTitle());
        assertEquals("00:34:00", copies.get(0).getLength());
        assertEquals(8f, SessionSetModel.findListSessionSetModel(copies.get(0).getId()).get(1).getSetPRE(), 0);
    }

    @Test
    public void sessionWithoutNameOrSetsOrWithAnEmptySetIsRefused() {
        CreateCustomSessionActivity activity = create(11);
        View save = activity.findViewById(R.id.save_btn);
        // The checks run in order: name first, then presence of sets, then each set's times.
        save.performClick();
        assertToast(app.getString(R.string.name_cannot_be_empty));
        ((EditText) activity.findViewById(R.id.session_name_edit)).setText("Empty");
        save.performClick();
        assertToast(app.getString(R.string.custom_session_no_sets));
        activity.findViewById(R.id.add_set_btn).performClick();
        ((ListView) activity.findViewById(R.id.set_list_view)).performItemClick(null, 1, 0);
        idle();
        // With both set time and rest time at zero, the set is empty and the session is refused.
        for (int picker : new int[]{R.id.set_minute_picker, R.id.set_second_picker, R.id.rest_minute_picker, R.id.rest_second_picker}) {
            ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(picker)).setValue(0);
        }
        positive();
        save.performClick();
        assertToast(app.getString(R.string.session_set_need_at_least_set_time_or_rest_time));
        assertFalse(activity.isFinishing());
        // None of the refused saves stored a session of type 11.
        assertTrue(SessionModel.getSessionsWithType(11).isEmpty());
    }

    /**
     * Builds a session of the type through the screen: a name, one default set given a value with
     * its picker, a copy of all sets, then Save.
     */
    private void build(int type, String name, int picker, int value) {
        // Positions in the set list follow the pattern the tests rely on: row 0 is the warm-up and
        // row 1 is the first added set.
        CreateCustomSessionActivity activity = create(type);
        ((EditText) activity.findViewById(R.id.session_name_edit)).setText(name);
        activity.findViewById(R.id.add_set_btn).performClick();
        ListView sets = activity.findViewById(R.id.set_list_view);
        sets.performItemClick(null, 1, 0);
        idle();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(picker)).setValue(value);
        positive();
        // The copy dialog is accepted with its default choice.
        activity.findViewById(R.id.copy_sets_btn).performClick();
        idle();
        positive();
        // Four rows after one set and its copy; the save must then succeed and close the editor.
        assertEquals(4, sets.getAdapter().getCount());
        activity.findViewById(R.id.save_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    private CreateCustomSessionActivity create(int type) {
        // The session type travels to the editor as an intent extra.
        Intent intent = new Intent(app, CreateCustomSessionActivity.class)
                .putExtra(CreateCustomSessionActivity.EXTRA_SESSION_TYPE, type);
        return Robolectric.buildActivity(CreateCustomSessionActivity.class, intent).setup().get();
    }

    /**
     * A new custom session with a set added, whose graph a long click on that set opens.
     */
    private CreateCustomSessionActivity graphOfANewSet() {
        CreateCustomSessionActivity activity = create(11);
        activity.findViewById(R.id.add_set_btn).performClick();
        ListView sets = activity.findViewById(R.id.set_list_view);
        // Calls the list's long-click listener directly for row 1 with a null view, which opens
        // the graph of that set.
        sets.getOnItemLongClickListener().onItemLongClick(sets, null, 1, 0);
        idle();
        return activity;
    }

    /**
     * The Home tab's container, showing the session list.
     */
    private static Fragment home() {
        HomeTabActivity activity = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        // Idling lets pending fragment transactions finish, so the tab's fragment can be found.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static SessionAdapter smartTrainer(Fragment home) {
        // A null title matches the first row whose title is null, the navigation entry; the next
        // line checks that it opened the smart trainer list.
        click(sessions(home), null);
        assertTrue(shown(home) instanceof SmartTrainerFragment);
        return sessions(home);
    }

    private static Fragment shown(Fragment home) {
        // The screen currently shown inside the Home tab is whatever child fragment holds this
        // container.
        return home.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    private static SessionAdapter sessions(Fragment home) {
        // Reads the list of whichever screen is shown, so the result changes after navigation.
        return (SessionAdapter) ((StickyListHeadersListView) shown(home).getView().findViewById(R.id.sticky_list_view)).getAdapter();
    }

    private static int position(SessionAdapter list, String title) {
        // Returns the first index whose title matches. Objects.equals lets null match a row with a
        // null title.
        int position = 0;
        while (!Objects.equals(title, list.getItem(position).getTitle())) {
            position++;
        }
        return position;
    }

    private static void click(SessionAdapter list, String title) {
        // Builds a fresh row view and clicks it, relying on the row's own click handler rather
        // than the ListView's item click.
        list.getView(position(list, title), null, null).performClick();
        idle();
    }

    /**
     * Picks an entry of the row's info options: 0 edit, 1 email, 2 delete.
     */
    private static void option(SessionAdapter list, String title, int which) {
        ((SessionRowItem) list.getView(position(list, title), null, null)).mSessionInfoLayout.performClick();
        // The info layout opens a list dialog, and clickOnItem picks an entry by its index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertRide(Activity activity, String title) {
        // A ride means SessionRunningActivity was the next activity started and the app's selected
        // session has the given title.
        assertEquals(SessionRunningActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(title, AppApplication.get().getSessionSelected().getTitle());
    }

    private static void assertToast(String text) {
        // Pending work runs first so a toast posted by the last click is the latest one.
        idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
