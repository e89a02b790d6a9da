/*
 * Prepares every sensor screen test with Bluetooth on, the two ANT service packages installed, a
 * simulated FTMS trainer, and one HardwareConnectorService created up front. That service is
 * registered so that any bindService for it returns this same instance. Tests open screens through
 * start, which records each controller so teardown can close them before the service is destroyed.
 * Time moves only through the helpers: idle advances the main looper by 40 ms, and await repeats
 * idle with short real sleeps because the BLE connector works on its own thread. tap and
 * trainerSetup build on these to walk the wizard's sensor list as a user would.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.TestSupport;
import com.qualario.jetblackpro.activities.fragments.sensor.SensorSetupActivity;
import com.qualario.jetblackpro.stubs.FakeFtmsTrainer;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.ralrevio.connector.util.ant.ANTChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Shared setup of the sensor tests: Bluetooth on with the simulated FTMS trainer in range, the ANT
 * radio service apps installed (the ANT stand-in adds its FE-C trainer), and the hardware connector
 * service bound by every screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SensorTestBase {

    /**
     * Matches the name given to the FakeFtmsTrainer in startService, so tests can pick the trainer
     * out of the list by name alone.
     */
    static final String TRAINER = "JB Trainer";
    static final byte[] HRM_ADDRESS = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    final Application app = RuntimeEnvironment.getApplication();
    FakeFtmsTrainer trainer;
    HardwareConnectorService service;
    private ServiceController<HardwareConnectorService> serviceController;
    /**
     * Every activity built by start, kept so stopService can close each one.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        // Runs first, so all the setup below starts from TestSupport's reset state.
        TestSupport.reset();
        // The wizard's loading animation never ends; with the frames paused, idling returns.
        ShadowChoreographer.setPaused(true);
        FakeFtmsTrainer.enableBluetooth();
        // Each ANT service is installed as a bare PackageInfo that carries only its package name.
        for (String antService : new String[]{ANTChecker.PKG_ANT_SERVICE, ANTChecker.PKG_ANTPLUS_SERVICE}) {
            PackageInfo antServiceInfo = new PackageInfo();
            antServiceInfo.packageName = antService;
            shadowOf(app.getPackageManager()).installPackage(antServiceInfo);
        }
        trainer = new FakeFtmsTrainer("C4:00:00:00:00:01", TRAINER, "WHISPER", "1.0.0", HRM_ADDRESS, "HRM-Strap");
        serviceController = Robolectric.buildService(HardwareConnectorService.class).create();
        service = serviceController.get();
        // The binder of the already created service is returned for this intent, so every screen
        // that binds HardwareConnectorService gets this instance and not a new one; the service
        // therefore has to be created first, as on the lines above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, HardwareConnectorService.class),
                new ComponentName(app, HardwareConnectorService.class), service.onBind(null));
    }

    @After
    public void stopService() {
        // Activities are closed before the service is destroyed, so their unbinding reaches a
        // service that still exists.
        for (ActivityController<?> activity : activities) {
            activity.close();
        }
        serviceController.destroy();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; the idle afterwards runs what
        // those callbacks posted before the test looks at the screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /**
     * The sensor wizard with the BLE trainer found, saved and connected, showing the trainer setup.
     */
    SensorSetupActivity trainerSetup() throws InterruptedException {
        SensorSetupActivity wizard = start(SensorSetupActivity.class, null);
        // The trainer advertises only after the wizard is up, so the discovery the wizard began
        // can list it.
        trainer.advertise();
        idle();
        tap(wizard, sensor -> TRAINER.equals(sensor.getName()));
        // The connection completes on the connector's own thread, so a single idle is not enough
        // and await polls instead.
        await(() -> service.getConnectedBleFitnessSensor() != null);
        wizard.findViewById(R.id.next_btn).performClick();
        idle();
        return wizard;
    }

    /**
     * Taps the first sensor of the wizard's list that matches, once it is listed.
     */
    static void tap(Activity wizard, Predicate<SensorModel> which) throws InterruptedException {
        ExpandableListView list = wizard.findViewById(R.id.list_sensor_type_connection);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A one-element array, because the lambda can only write through an effectively final
        // holder; it carries the packed position out of await.
        long[] found = new long[1];
        await(() -> {
            for (int group = 0; group < adapter.getGroupCount(); group++) {
                for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                    if (which.test((SensorModel) adapter.getChild(group, child))) {
                        // The group is expanded first because getFlatListPosition only maps a
                        // child to a flat position while its group is open.
                        list.expandGroup(group);
                        found[0] = ExpandableListView.getPackedPositionForChild(group, child);
                        return true;
                    }
                }
            }
            return false;
        });
        // Clicks with a null view and an id of 0, at the flat position worked out after the
        // expand.
        list.performItemClick(null, list.getFlatListPosition(found[0]), 0);
        idle();
    }

    static Button button(FragmentActivity activity, String dialogTag, int which) throws InterruptedException {
        // The dialog fragment is added asynchronously, so this waits for the tag before looking
        // the fragment up and casting its dialog to AlertDialog.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(dialogTag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        return ((AlertDialog) dialog.getDialog()).getButton(which);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper with the clock moving in frame-sized steps, so the connector's polls and
     * timers run too.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    /**
     * Waits up to 20 s of the looper's clock; the BLE connector's command queue runs on its own
     * thread.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 40 ms of looper time make the 20 s limit; the 5 ms real sleep gives the
        // connector's thread time to run between rounds. The final check asserts, so a condition
        // that never holds fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
