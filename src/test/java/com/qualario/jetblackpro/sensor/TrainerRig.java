/*
 * Binds the real HardwareConnectorService through HardwareConnectorServiceConnection as a screen
 * would, and turns on Robolectric's real service binding for as long as the rig lives. It also
 * listens on the Otto bus and keeps the type of each notification event. The constructor resets
 * test state, enables Bluetooth, creates the BLE trainer and binds. discover, connect, pass and
 * settle then move a test along by running queued work on the main looper and on every other live
 * looper. close unregisters, unbinds if still bound, and clears the binding property only if it
 * had no value before.
 */
package com.qualario.jetblackpro.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.stubs.FakeFtmsTrainer;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorServiceConnection;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.squareup.otto.Subscribe;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A screen's view of the sensor service: it binds HardwareConnectorService as the sensor screens
 * do, with Bluetooth on, the BLE trainer stand-in and the ANT trainer in range, and keeps the bus
 * events it hears.
 */
class TrainerRig {

    /**
     * The address given to the trainer as its hosted heart-rate monitor; TrainerControlTest
     * compares the monitor replies against it.
     */
    static final byte[] HRM_ADDRESS = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    final Application app = RuntimeEnvironment.getApplication();
    final FakeFtmsTrainer trainer;
    final List<String> events = new ArrayList<>();
    /**
     * Set by the connection callback once binding settles, and set back to null by unbind.
     */
    HardwareConnectorService service;
    private final HardwareConnectorServiceConnection connection = new HardwareConnectorServiceConnection() {
        @Override
        protected void onHardwareConnectorServiceConnected(HardwareConnectorService hardwareConnectorService) {
            service = hardwareConnectorService;
        }
    };

    /**
     * setProperty returns the previous value, kept so that close clears the property only when it
     * was unset before. As a field initialiser it runs before the constructor body, so the
     * property is already set when bind runs.
     */
    private final String bindRealServices = System.setProperty("robolectric.bindRealServices", "true");

    TrainerRig() throws Exception {
        ReflectionHelpers.callStaticMethod(Class.forName("com.qualario.jetblackpro.TestSupport"), "reset");
        FakeFtmsTrainer.enableBluetooth();
        trainer = new FakeFtmsTrainer("C0:11:22:33:44:55", "Trainer", "T1", "1.0", HRM_ADDRESS, "HRM");
        // Registration is what lets the subscriber method below receive NotificationEvents; close
        // unregisters it.
        BusProvider.getInstance().register(this);
        bind();
    }

    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {
        events.add(event.getType());
    }

    void bind() {
        connection.bind(app);
        // Settling runs the bind so that the connection callback has set service before the
        // constructor returns.
        settle();
    }

    /**
     * The last screen leaving unbinds; Robolectric then destroys the service, started or not.
     */
    void unbind() {
        connection.unbind();
        // Cleared at once so that close does not unbind twice.
        service = null;
        settle();
    }

    void close() {
        BusProvider.getInstance().unregister(this);
        if (service != null) unbind();
        // Only clears a property the rig set itself; a value that was there before the rig stays
        // in place.
        if (bindRealServices == null) System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Discovery as the sensor screen starts it; returns the model of the sensor of the given class.
     */
    <T extends SensorModel> T discover(Class<T> type) {
        service.enableDiscovery();
        settle();
        trainer.advertise();
        settle();
        // Returns the first discovered sensor of the requested class; if there is none, the
        // AssertionError lists everything that was found.
        for (SensorModel sensor : service.getDiscoveredSensors()) {
            if (type.isInstance(sensor)) return type.cast(sensor);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + service.getDiscoveredSensors());
    }

    /**
     * Saves and connects as SensorTypeConnectionFragment.connectSensor does, and returns the saved
     * clone. The BLE link opens once the trainer is seen again, on the connector's next poll.
     */
    SensorModel connect(SensorModel discovered) {
        // The service connects the saved model, not the one from discovery, so the saved one is
        // what gets returned.
        SensorModel saved = service.saveSensor(discovered);
        service.connectSensor(saved);
        settle();
        // Advertising again and passing a full second let the connector's next poll see the
        // trainer and open the link.
        trainer.advertise();
        pass(Duration.ofSeconds(1));
        return saved;
    }

    /**
     * The trainer's control point writes so far, as text.
     */
    List<String> sent() {
        // Each write is turned into text in the order it arrived, which lets tests compare byte
        // lists as strings.
        return trainer.writes.stream().map(Arrays::toString).collect(Collectors.toList());
    }

    void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // After the main looper's clock moves, the settle runs whatever the other loopers queued
        // during that time.
        settle();
    }

    /**
     * Runs what the main looper and the connector's handler threads have queued, skipping the
     * threads already stopped (quitting, or left by an earlier test).
     */
    static void settle() {
        // Three rounds, because work run on one looper can post to a looper already idled in the
        // same round; a fixed count also keeps work that keeps reposting from looping forever.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Reads the state of the looper's control service by reflection, so loopers
                // already shut down are skipped instead of idled.
                Object control = ReflectionHelpers.getField(shadowOf(looper), "looperControlService");
                if (!"SHUTDOWN".equals(String.valueOf(ReflectionHelpers.<Object>getField(control, "state")))) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // The thread stopped between the check and the idle.
                    }
                }
            }
        }
    }
}
