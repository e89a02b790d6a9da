/*
 * Sets up and tears down the ride screen for the ride tests, and gives them dashboard read-outs
 * and waits. setUpRide turns on real service binding, rebuilds the preloaded data and clears two
 * singletons. A test then calls ride(), which selects a session and drives SessionRunningActivity
 * to resumed. waitFor pumps the main looper while real time passes. tearDownRide winds the
 * activity down from whatever state it reached and stops the shared collector, so one test's
 * timers don't run into the next.
 */
package com.qualario.jetblackpro.ride;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.TestSupport;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.customviews.IRCMeasurementView;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.utils.DashboardLayoutViewHandler;
import com.qualario.jetblackpro.utils.sensor.SessionDataCollector;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the ride tests: a preloaded database, the ride screen with its real bound
 * services, and the waits for the ride's timers.
 */
abstract class RideTestBase {

    /**
     * Set by ride() or by a test that builds the activity itself; tearDownRide only winds it down
     * when it is non-null.
     */
    protected ActivityController<SessionRunningActivity> ride;
    /**
     * How far waitFor moves the main looper's clock each turn; the ride's own timers run in real
     * time either way.
     */
    protected Duration clockStep = Duration.ZERO;

    @Before
    public void setUpRide() throws Exception {
        // Set before any activity is built, so the ride screen's service binds reach real service
        // instances.
        System.setProperty("robolectric.bindRealServices", "true");
        TestSupport.reset();
        TestSupport.preload();
        // Nulling the static instance fields makes the next access build fresh objects instead of
        // reusing ones left by the previous test.
        ReflectionHelpers.setStaticField(SessionDataCollector.class, "instance", null);
        ReflectionHelpers.setStaticField(DashboardLayoutViewHandler.class, "instance", null);
    }

    @After
    public void tearDownRide() {
        if (ride != null) {
            // The state is read once: a resumed activity is paused, then stopped, then destroyed,
            // while one that only reached created goes straight to destroy.
            Lifecycle.State state = ride.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) ride.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) ride.stop();
            ride.destroy();
        }
        // The collector is a singleton with its own timer: it is stopped for the next test.
        SessionDataCollector collector = SessionDataCollector.shareInstance();
        // A collector with data is discarded and one without is only unprepared; when it is null,
        // there is nothing to stop.
        if (collector != null && collector.hasData()) {
            collector.discardSession();
        } else if (collector != null) {
            collector.unPrepareCollecting();
        }
    }

    protected SessionRunningActivity ride(SessionModel session) {
        // The session is selected before the activity is built so the ride screen finds it on
        // creation; setup() drives it to resumed and idle() runs what it posted.
        AppApplication.get().setSessionSelected(session);
        ride = Robolectric.buildActivity(SessionRunningActivity.class).setup();
        idle();
        return ride.get();
    }

    protected static Fragment shown(SessionRunningActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static SessionDataCollector collector() {
        return SessionDataCollector.shareInstance();
    }

    /**
     * Measurement types laid out on the dashboard.
     */
    protected static List<Integer> types(SessionRunningActivity activity) {
        List<Integer> types = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.view_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            types.add(((IRCMeasurementView) container.getChildAt(i)).getType());
        }
        return types;
    }

    /**
     * The value shown by the dashboard's tile or dial of the given measurement type.
     */
    protected static String value(SessionRunningActivity activity, int type) {
        ViewGroup container = activity.findViewById(R.id.view_container);
        // indexOf gives -1 for a type not on the dashboard, so callers must ask only for laid-out
        // types.
        View view = container.getChildAt(types(activity).indexOf(type));
        TextView value = view.findViewById(R.id.graph_value_text);
        // Views that have a graph_value_text are read from it; the rest are read from R.id.value.
        return (value != null ? value : (TextView) view.findViewById(R.id.value)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds.
     */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The budget is 20 s of real time. Each turn advances the looper by clockStep and sleeps
        // 20 ms, so that background timers progress. With clockStep at 100 ms, about 1000 turns
        // fit, moving the looper clock by up to about 100 s.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            Thread.sleep(20);
        }
    }
}
