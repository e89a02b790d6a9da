/*
 * Tests the S3 downloads against a local S3Server rooted in a per-test temporary folder: session
 * media through S3DownloadManager, per-session progress CSVs, and the trainer and session plist
 * lists fetched by AppIntentService. Objects are stored with chosen last-modified times, so each
 * test can decide whether S3's copy is older or newer than the local file. That choice decides
 * whether a fetch happens. Broadcast results are collected by receive, which must be registered
 * before the work starts. Service work is run synchronously by runStartedServices, and callback
 * work is polled with await.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualario.jetblackpro.activities.TourActivity;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.apis.amazon.S3DownloadManager;
import com.qualario.jetblackpro.apis.amazon.S3Task;
import com.qualario.jetblackpro.configs.AWSS3Config;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionProgressDataModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.TypeModel;
import com.qualario.jetblackpro.services.AppIntentService;
import com.qualario.jetblackpro.stubs.S3Server;
import com.qualario.jetblackpro.utils.sdcard.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The S3 downloads (session media, progress CSVs, trainer and session lists) against the S3
 * stand-in that jets3t.properties points jets3t at.
 */
@RunWith(RobolectricTestRunner.class)
public class S3DownloadTest {
    /**
     * One hour in milliseconds, used to date S3 objects before or after the local copies.
     */
    private static final long HOUR = 3600_000;
    /**
     * Key and value pairs for one plist dict, shared so the same road sessions can appear in
     * several lists.
     */
    private static final String[] HILL_CLIMB = {"title", "Hill Climb", "type", "Road", "length", "00:50:00", "fileName", "hill_climb.mp3"};
    private static final String[] SPRINT_PYRAMID = {"title", "Sprint Pyramid", "type", "Road", "length", "00:35:00", "fileName", "sprint_pyramid.mp3"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private S3Server server;

    /**
     * The screen S3DownloadManager reports progress to.
     */
    public static class DownloadActivity extends BaseActionBarActivity {
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The server's storage lives in a TemporaryFolder, which JUnit deletes after each test.
        server = new S3Server(folder.newFolder());
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void sessionMediaDownloadsWithProgressAndBroadcasts() throws Exception {
        // A fresh manager, so its thread pool and task queue start empty.
        ReflectionHelpers.setStaticField(S3DownloadManager.class, "mInstance", null);
        // 100 KiB of bytes from a seeded Random, so the byte comparison is repeatable and an
        // all-zero file cannot pass by accident.
        byte[] media = new byte[100 * 1024];
        new Random(7).nextBytes(media);
        server.put("hill_climb.mp3", media, System.currentTimeMillis());
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // The receiver is registered before the download starts, so no broadcast is missed.
        List<String> actions = receive(S3DownloadManager.ACTION_DOWNLOAD_SESSION_SUCCESS,
                S3DownloadManager.ACTION_DOWNLOAD_SESSION_FAIL, S3DownloadManager.ACTION_DOWNLOAD_SESSION_CANCEL);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        SessionModel session = session("hill_climb.mp3");
        S3DownloadManager manager = S3DownloadManager.getInstance(activity);

        // The returned task stays registered under the session while it runs, so getTaskDownload
        // returns that same instance.
        S3Task task = manager.startDownload(bar, session);
        assertSame(task, manager.getTaskDownload(session));
        await(() -> !actions.isEmpty());
        assertEquals(Collections.singletonList(S3DownloadManager.ACTION_DOWNLOAD_SESSION_SUCCESS), actions);
        // After success the bar must read 100, and the file at the session's pathName must equal
        // the uploaded bytes. The task must also be deregistered.
        assertEquals(100, bar.getProgress());
        assertArrayEquals(media, Files.readAllBytes(new File(session.pathName()).toPath()));
        assertNull(manager.getTaskDownload(session));

        actions.clear();
        // No object exists for this name, so the download must fail without leaving a partial
        // file.
        SessionModel absent = session("spin_intervals.mp3");
        manager.startDownload(new ProgressBar(activity), absent);
        await(() -> !actions.isEmpty());
        // The runnable may report the failure twice; the first report is the one that counts.
        assertEquals(S3DownloadManager.ACTION_DOWNLOAD_SESSION_FAIL, actions.get(0));
        assertFalse(new File(absent.pathName()).exists());
    }

    @Test
    public void removingTheLaterDownloadKeepsTheEarlierOneFindable() throws Exception {
        ReflectionHelpers.setStaticField(S3DownloadManager.class, "mInstance", null);
        server.put("hill_climb.mp3", new byte[100 * 1024], System.currentTimeMillis());
        server.put("sprint_pyramid.mp3", new byte[100 * 1024], System.currentTimeMillis());
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        List<String> actions = receive(S3DownloadManager.ACTION_DOWNLOAD_SESSION_SUCCESS);
        S3DownloadManager manager = S3DownloadManager.getInstance(activity);
        SessionModel first = session("hill_climb.mp3");
        // Distinct ids let the manager keep the two sessions' tasks apart.
        first.setId(1);
        SessionModel second = session("sprint_pyramid.mp3");
        second.setId(2);

        S3Task firstTask = manager.startDownload(new ProgressBar(activity), first);
        S3Task secondTask = manager.startDownload(new ProgressBar(activity), second);
        // Removing the second task must leave the first one registered. Awaiting the first success
        // lets its download finish before the server shuts down.
        manager.removeDownload(secondTask, second);
        assertNull(manager.getTaskDownload(second));
        assertSame(firstTask, manager.getTaskDownload(first));
        await(() -> !actions.isEmpty());
    }

    @Test
    public void progressCsvIsFetchedWhenMissingOrNewer() throws Exception {
        // Deleting the local CSV forces the first call to fetch from S3 even though that object is
        // an hour old.
        new File(FileManager.documentsDirectory(), "hill_climb.csv").delete();
        long now = System.currentTimeMillis();
        server.put("hill_climb.csv", csv("Warm up", "Climb"), now - HOUR);
        SessionModel session = session("hill_climb.mp3");

        assertTrue(progressData(session));
        // 600 rows match the session's 00:10:00 length in seconds. Second 300 falls on the CSV's
        // 00:05:00 line, whose PRE is 8.
        assertEquals(600, SessionProgressDataModel.count());
        assertEquals("Warm up", SessionProgressDataModel.progressDataForTimeInterval(0).getText());
        assertEquals("Climb", SessionProgressDataModel.progressDataForTimeInterval(300).getText());
        assertEquals(8f, SessionProgressDataModel.progressDataForTimeInterval(300).getGoalPREFloat(), 0);

        // The local copy is newer than this one, so it stays.
        server.put("hill_climb.csv", csv("Spin up", "Sprint"), now - 2 * HOUR);
        // progressData still returns true because the kept local rows are parsed.
        assertTrue(progressData(session));
        assertEquals("Climb", SessionProgressDataModel.progressDataForTimeInterval(300).getText());

        // One hour in the future is newer than the local file, so this copy replaces it and second
        // 300 now reads Sprint.
        server.put("hill_climb.csv", csv("Spin up", "Sprint"), now + HOUR);
        assertTrue(progressData(session));
        assertEquals("Sprint", SessionProgressDataModel.progressDataForTimeInterval(300).getText());

        // No CSV exists locally or on S3 for this session, so nothing is parsed and the callback
        // reports false.
        assertFalse(progressData(session("no_such_session.mp3")));
    }

    @Test
    public void trainerAndSessionListsAreDownloadedAndMerged() throws Exception {
        // The local list paths come from the same format and S3 names the service uses; deleting
        // them makes the first download fetch unconditionally.
        String trainersPath = String.format(Key.FILE_PRELOADED_SESSIONS_PATH, AWSS3Config.FILE_PRELOAD_TRAINER);
        String sessionsPath = String.format(Key.FILE_PRELOADED_SESSIONS_PATH, AWSS3Config.FILE_PRELOAD_SESSION);
        new File(trainersPath).delete();
        new File(sessionsPath).delete();
        // The preload runs first so the session types exist; the session list and road() look them
        // up by title.
        assertEquals(Collections.singletonList(Key.ACTION_PRELOAD_COMPLETED), TestSupport.preload());
        long now = System.currentTimeMillis();
        server.put(AWSS3Config.FILE_PRELOAD_TRAINER, plist(
                trainer("S1 Sport", "magnetic", 0, "https://trainerapp.example/trainers/s1-sport-2021"),
                trainer("M1/M5 Enduro", "magnetic", 1, null), trainer("M1 Pro/M5 Pro", "magnetic", 2, null),
                trainer("Z1/Z1 Pro Dyno", "fluid", 3, null), trainer("WhisperDrive", "fluid", 4, null),
                trainer("WhisperDrive Pro", "smart", 6, null), trainer("Z1 Smart", "smart", 7, null)), now - HOUR);
        server.put(AWSS3Config.FILE_PRELOAD_SESSION, plist(
                HILL_CLIMB, SPRINT_PYRAMID,
                new String[]{"title", "Fitness Test", "type", "Test", "length", "00:40:00", "fileName", "fitness_test.mp3"},
                new String[]{"title", "ERG Mode", "type", "Free Riding", "length", "00:00:00"},
                new String[]{"title", "Resistance Mode", "type", "Free Riding", "length", "00:00:00"}), now - HOUR);

        // Both list downloads together must yield a single ACTION_PRELOAD_COMPLETED. The trainer
        // start passes false and the session start passes true as the last argument.
        assertEquals(Collections.singletonList(Key.ACTION_PRELOAD_COMPLETED), downloadLists());
        assertTrue(new File(trainersPath).isFile());
        // Fetched trainers take their info-url from the list. A trainer missing from the list is
        // not found, and the count of 7 shows that the list replaced the preloaded rows rather
        // than adding to them.
        assertEquals("https://trainerapp.example/trainers/s1-sport-2021",
                TrainerModel.findTrainer("S1 Sport", TrainerModel.TYPE_MAGNETIC).getInfoUrl());
        assertNotNull(TrainerModel.findTrainer("Z1 Smart", TrainerModel.TYPE_SMART));
        assertNull(TrainerModel.findTrainer("Rollers", TrainerModel.TYPE_MAGNETIC));
        assertEquals(7, TestSupport.db().getTrainerDao().countOf());
        // Sessions from the list are stored under the Road type. The total stays at 5.
        assertEquals("00:50:00", SessionModel.findSessionFromTitleAndType("Hill Climb", road()).getLength());
        assertNotNull(SessionModel.findSessionFromTitleAndType("Sprint Pyramid", road()));
        assertEquals(5, TestSupport.db().getSessionDao().countOf());

        // An S3 list older than the local copy is not fetched; a newer one is.
        byte[] fewer = plist(trainer("S1 Sport", "magnetic", 0, null), trainer("Z1 Smart", "smart", 7, null));
        server.put(AWSS3Config.FILE_PRELOAD_TRAINER, fewer, now - 2 * HOUR);
        assertEquals(Collections.singletonList(Key.ACTION_PRELOAD_COMPLETED), downloadLists());
        // The older list is not fetched, so the seven trainers stay.
        assertEquals(7, TestSupport.db().getTrainerDao().countOf());
        server.put(AWSS3Config.FILE_PRELOAD_TRAINER, fewer, now + HOUR);
        assertEquals(Collections.singletonList(Key.ACTION_PRELOAD_COMPLETED), downloadLists());
        // The newer two-entry list is fetched and replaces the trainers, leaving 2.
        assertEquals(2, TestSupport.db().getTrainerDao().countOf());
    }

    /**
     * The first start fetches the lists once the bundled data is in; a later start fetches a newer
     * session list again.
     */
    @Test
    public void launcherDownloadsTheListsAfterThePreloadAndAtEachStart() throws Exception {
        new File(String.format(Key.FILE_PRELOADED_SESSIONS_PATH, AWSS3Config.FILE_PRELOAD_TRAINER)).delete();
        new File(String.format(Key.FILE_PRELOADED_SESSIONS_PATH, AWSS3Config.FILE_PRELOAD_SESSION)).delete();
        long now = System.currentTimeMillis();
        server.put(AWSS3Config.FILE_PRELOAD_TRAINER, plist(trainer("Z1 Smart", "smart", 7, null)), now - HOUR);
        server.put(AWSS3Config.FILE_PRELOAD_SESSION, plist(SPRINT_PYRAMID), now - HOUR);
        // The first start runs the preload and then the list downloads. runStartedServices also
        // drains services queued by earlier ones, so both finish here.
        TourActivity activity = Robolectric.buildActivity(TourActivity.class).setup().get();
        runStartedServices();
        assertNotNull(activity.findViewById(R.id.facebook_login_btn));
        // Only what the S3 lists hold remains: one trainer and Sprint Pyramid, while the preloaded
        // Hill Climb is gone.
        assertEquals(1, TestSupport.db().getTrainerDao().countOf());
        assertNotNull(SessionModel.findSessionFromTitleAndType("Sprint Pyramid", road()));
        assertNull(SessionModel.findSessionFromTitleAndType("Hill Climb", road()));

        // A session list dated after the local copy makes the next start fetch it. The single Hill
        // Climb entry then replaces Sprint Pyramid, leaving one session.
        server.put(AWSS3Config.FILE_PRELOAD_SESSION, plist(HILL_CLIMB), now + HOUR);
        Robolectric.buildActivity(TourActivity.class).setup();
        runStartedServices();
        assertNotNull(SessionModel.findSessionFromTitleAndType("Hill Climb", road()));
        assertEquals(1, TestSupport.db().getSessionDao().countOf());
    }

    @Test
    public void sessionListDownloadKeepsTheRidersOwnSessions() throws Exception {
        new File(String.format(Key.FILE_PRELOADED_SESSIONS_PATH, AWSS3Config.FILE_PRELOAD_SESSION)).delete();
        TestSupport.preload();
        // A session saved locally with type 10, outside the downloaded list.
        SessionModel custom = session("my_climb.csv");
        custom.setSessionType(TypeModel.findTypeForSessionType(10));
        assertTrue(custom.save());
        server.put(AWSS3Config.FILE_PRELOAD_SESSION, plist(HILL_CLIMB), System.currentTimeMillis() - HOUR);
        downloadLists();
        // The list holds one session, so a count of 2 means the download replaced the list
        // sessions but kept the locally saved one.
        assertEquals(2, TestSupport.db().getSessionDao().countOf());
        assertNotNull(SessionModel.findSessionById(custom.getId()));
    }

    private static int road() {
        // findSessionFromTitleAndType takes the numeric type, so Road's number is looked up by its
        // title.
        return TypeModel.findTypeForTitle("Road").getType();
    }

    private static SessionModel session(String fileName) {
        // Title and local file name are both the file name, and the length is fixed at ten
        // minutes; pathName and the CSV lookups use this name.
        SessionModel session = new SessionModel();
        session.setTitle(fileName);
        session.setLength("00:10:00");
        session.setLocalFileName(fileName);
        return session;
    }

    /**
     * Loads a session's progress rows as the running screen does; true when rows were parsed.
     */
    private static boolean progressData(SessionModel session) throws InterruptedException {
        Boolean[] parsed = new Boolean[1];
        // The callback may arrive later, so its Boolean is left null until then and polled.
        SessionProgressDataModel.progressDataFromSession(session, result -> parsed[0] = result);
        await(() -> parsed[0] != null);
        return parsed[0];
    }

    private static byte[] csv(String first, String second) {
        // A header with nine columns, then two rows at 0:00 and 5:00 whose Text and PRE values the
        // tests check.
        return ("Time,Text,RPM,Intensity,PRE,Gearing,Action,Power,Resistance\n"
                + "00:00:00," + first + ",90,Easy,3,39x17,none,150,2\n"
                + "00:05:00," + second + ",70,Hard,8,39x21,stand,280,6\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String[] trainer(String name, String type, int order, String infoUrl) {
        // When no info-url is given, one is built from the order, so every dict carries all four
        // keys.
        return new String[]{"name", name, "type", type, "order", String.valueOf(order),
                "info-url", infoUrl != null ? infoUrl : "https://trainerapp.example/trainers/" + order};
    }

    private static byte[] plist(String[]... dicts) {
        // Builds an XML plist whose root array holds one dict per argument. Each dict array must
        // have an even length, and values are not escaped, so they must not contain XML markup
        // characters.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><array>");
        for (String[] dict : dicts) {
            xml.append("<dict>");
            for (int i = 0; i < dict.length; i += 2) {
                xml.append("<key>").append(dict[i]).append("</key><string>").append(dict[i + 1]).append("</string>");
            }
            xml.append("</dict>");
        }
        return xml.append("</array></plist>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Starts the trainer and session list downloads and returns the preload broadcasts they send.
     */
    private static List<String> downloadLists() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = receive(Key.ACTION_PRELOAD_COMPLETED, Key.ACTION_PRELOAD_FAILURE);
        // The trainer list is started before the session list, and runStartedServices runs them in
        // that order.
        AppIntentService.startActionDownloadTrainerData(app, AWSS3Config.FILE_PRELOAD_TRAINER, false);
        AppIntentService.startActionDownloadSessionData(app, AWSS3Config.FILE_PRELOAD_SESSION, true);
        runStartedServices();
        return actions;
    }

    /**
     * Runs the started service intents in order, each followed by what it posted to the main thread.
     */
    private static void runStartedServices() {
        Intent intent;
        // Every service queued here is an AppIntentService, so the class is fixed instead of being
        // resolved from the intent.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(AppIntentService.class, intent).create().handleIntent().destroy();
            TestSupport.idle();
        }
    }

    private static List<String> receive(String... actions) {
        // Records the actions in arrival order; the caller clears or reads the list between steps.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is registered on the application's LocalBroadcastManager and is not
        // unregistered in this class.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    /**
     * Runs the main looper until the background work has reported back.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 20-second limit, idling the main looper and sleeping 10 ms between checks so the
        // download threads can report back.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TestSupport.idle();
            Thread.sleep(10);
        }
    }
}
