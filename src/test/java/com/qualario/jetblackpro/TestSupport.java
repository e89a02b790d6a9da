/*
 * Puts Robolectric into a known state for each test and drives the app's asynchronous work.
 * reset() clears the static singletons by reflection, closes the old database connection, makes
 * AsyncTasks run inline and re-registers the FileProvider root. The other helpers are meant to run
 * after it. idle() and waitFor() pump the main looper, where results and broadcasts arrive.
 * preload() runs the preload service intents by hand and collects the broadcasts they send.
 * recordRide() writes a synthetic workout CSV through WorkoutFileHandler with a fixed, known power
 * and speed profile.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.services.AppIntentService;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;
import com.qualario.jetblackpro.utils.AGStoreHandler;
import com.qualario.jetblackpro.utils.preference.PreferenceHelper;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the data tests. Static singletons outlive a test under Robolectric, so every
 * test starts with reset().
 */
public final class TestSupport {

    /**
     * The class is never instantiated; it only holds static helpers.
     */
    private TestSupport() {
    }

    /**
     * Drops the singletons that keep the Context of an earlier test and runs AsyncTasks in place.
     */
    public static void reset() throws Exception {
        // The old connection is closed only after its field has been nulled, so its handle is not
        // left open, and the next db() call goes back through Connection.getInstance with this
        // test's Application.
        Connection connection = (Connection) clear(Connection.class, "instance");
        if (connection != null) {
            connection.close();
        }
        clear(PreferenceHelper.class, "instance");
        clear(PreferenceUtil.class, "instance");
        clear(UserDefaults.class, "instance");
        clear(AGStoreHandler.class, "instance");
        // LocalBroadcastManager keeps its singleton in mInstance rather than instance; clearing it
        // stops receivers registered in an earlier test from being reached.
        clear(LocalBroadcastManager.class, "mInstance");
        // With an executor that runs each Runnable in place, AsyncTask background work finishes
        // inside the calling thread, and only its delivery to the main thread is left for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The returned folder is not needed here; the call only refreshes the FileProvider cache
        // entry.
        providerFilesRoot();
    }

    /**
     * Key's folders were fixed by the first test of the run; the FileProvider's "files" root is
     * pointed at the folder they stand in, which is returned.
     */
    public static File providerFilesRoot() throws Exception {
        // The authority comes from the same string resource the tests compare shared URIs against,
        // so the cached strategy is the one used for those URIs.
        String authority = RuntimeEnvironment.getApplication().getString(R.string.provider_authorities);
        // The "files" root is the parent of Key.FOLDER_ROOT_PATH, so every file under the app's
        // root folder can be shared.
        File files = new File(Key.FOLDER_ROOT_PATH).getParentFile();
        // SimplePathStrategy is a nested class that is not public, so it is loaded by name and
        // built reflectively with the authority as its only argument.
        Object strategy = ReflectionHelpers.callConstructor(Class.forName("androidx.core.content.FileProvider$SimplePathStrategy"),
                ClassParameter.from(String.class, authority));
        // The root name "files" becomes the first path segment of each content URI, so a shared
        // file's URI path reads /files/<path relative to this folder>.
        ReflectionHelpers.callInstanceMethod(strategy, "addRoot", ClassParameter.from(String.class, "files"), ClassParameter.from(File.class, files));
        // Putting the strategy into FileProvider's static cache under the authority makes URI
        // building use it, and it replaces any entry left by an earlier test.
        ReflectionHelpers.<Map<String, Object>>getStaticField(FileProvider.class, "sCache").put(authority, strategy);
        return files;
    }

    /**
     * Reads a static field, sets it to null and returns the old value; a wrong field name throws
     * NoSuchFieldException and fails reset().
     */
    private static Object clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    /**
     * Every call goes through Connection.getInstance with the current Application, so after
     * reset() it does not return the connection cleared there.
     */
    public static Connection db() {
        return Connection.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Delivers what the AsyncTasks and broadcasts posted to the main thread.
     */
    public static void idle() {
        // Runs the tasks queued on the paused main looper, which is where callbacks and local
        // broadcasts are delivered under Robolectric.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, where HTTP answers and download reports arrive, until the condition
     * holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time of 10 s, because HTTP work on other threads advances in
        // real time, not in looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                // A short sleep between passes lets those background threads reach the point where
                // they post to the main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out",
        // while a condition that became true on the last pass still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Starts the preload as the launcher does, runs every started service intent in order and
     * returns the preload broadcasts received.
     */
    public static List<String> preload() {
        Application app = RuntimeEnvironment.getApplication();
        // Actions are kept in the order they were received, so a caller can check both which
        // outcome was broadcast and the order.
        final List<String> actions = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        // Only the completed and failure actions are registered, so other local broadcasts do not
        // end up in the list.
        IntentFilter filter = new IntentFilter(Key.ACTION_PRELOAD_COMPLETED);
        filter.addAction(Key.ACTION_PRELOAD_FAILURE);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AppIntentService.startActionPreLoadTypeData(app, false);
        AppIntentService.startActionPreLoadFitnessTypeData(app, false);
        AppIntentService.startActionPreLoadTrainerData(app, false);
        // Of the four starts, only the session preload is given true.
        AppIntentService.startActionPreLoadSessionData(app, true);
        Intent intent;
        // Under Robolectric, starting a service only records the intent; this loop takes each one
        // in order and runs it through a full IntentService lifecycle, and it keeps polling so
        // that any intents those services start are run too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(AppIntentService.class, intent).create().handleIntent().destroy();
        }
        // Local broadcasts are posted to the main looper, so they reach the receiver only when it
        // is drained here, before unregistering.
        idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return actions;
    }

    /**
     * Records a ride of the given seconds, one sample a second, through the workout recorder and
     * returns its CSV path. Power is 200 W with 300 W from 100 s to 160 s and 400 W from 120 s to
     * 130 s; speed is 30 with 40 from 200 s to 260 s and 50 from 210 s to 220 s.
     */
    public static String recordRide(int seconds) {
        WorkoutFileHandler handler = WorkoutFileHandler.init();
        // The loop includes both ends, so seconds + 1 samples are written: 301 for a 300-second
        // ride.
        for (int t = 0; t <= seconds; t++) {
            // The narrower range is tested first so it takes priority: t = 125 gives 400 W, t =
            // 140 gives 300 W and t = 170 gives 200 W.
            float power = t >= 120 && t <= 130 ? 400 : t >= 100 && t <= 160 ? 300 : 200;
            float speed = t >= 210 && t <= 220 ? 50 : t >= 200 && t <= 260 ? 40 : 30;
            // Distance is taken from the current speed rather than accumulated: at t = 100 and
            // speed 30 it is 100 × 30 / 3600 ≈ 0.833.
            handler.addRecord(new WorkoutRecorder.WorkoutRecorderBuilder().timeStamp(t).speed(speed)
                    .cadence(90).power(power).distance(t * speed / 3600f).heartRate(140).build());
        }
        // finish() comes before the path is returned, so callers only read a completed file.
        handler.finish();
        return handler.getFilePath();
    }
}
