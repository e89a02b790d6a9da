/*
 * Drives HardwareConnectorService through a TrainerRig whose app, service, trainer and events
 * fields the tests read and act on. Tests discover the BLE trainer and connect it, which also
 * saves a copy. They then feed it data, forget it, or unbind and bind again to check what the
 * service keeps across runs. Posted Bluetooth and service work is run with TrainerRig.settle or
 * rig.pass before each check. Each test gets a fresh rig in setUp, and tearDown closes it even
 * when the test fails.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.stubs.FakeFtmsTrainer;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorServiceConnection;
import com.qualario.jetblackpro.utils.sensor.model.AntFitnessSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.HardwareState;
import com.qualario.jetblackpro.utils.sensor.model.ProtocolType;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The sensor service as the sensor screens drive it: discovering, saving, connecting and
 * forgetting the BLE trainer, its live data, and the Bluetooth state.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    private TrainerRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new TrainerRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void discoveredTrainerIsSavedAndItsSavedCloneConnects() {
        WahooSensorModel discovered = rig.discover(WahooSensorModel.class);
        // Seen again, it is listed once, beside the ANT trainer.
        rig.trainer.advertise();
        TrainerRig.settle();
        assertEquals(Arrays.asList(WahooSensorModel.class, AntFitnessSensorModel.class),
                rig.service.getDiscoveredSensors().stream().map(Object::getClass).collect(Collectors.toList()));
        assertEquals("Trainer", discovered.getName());
        assertEquals(SensorType.BIKE_POWER, discovered.getSensorType());
        assertFalse(discovered.isSaved());
        assertTrue(rig.events.contains(HardwareConnectorService.ON_DEVICE_DISCOVERED));

        // connect saves the discovered sensor, which yields a new object, and connects that copy.
        SensorModel saved = rig.connect(discovered);
        assertNotSame(discovered, saved);
        assertTrue(saved.isSaved() && saved.isConnected());
        // The connection lives on the saved clone, which the service counts as connected.
        assertFalse(discovered.isConnected());
        assertEquals(Collections.singletonList(saved), rig.service.getConnectedSensors());
        assertSame(saved, rig.service.getConnectedBleFitnessSensor());
        // The second GATT link found the fitness machine and read its resistance range.
        assertEquals(SensorType.FITNESS_EQUIP, saved.getSensorType());
        assertEquals(10, ((WahooSensorModel) saved).getMaxResistance());
        assertTrue(rig.events.containsAll(Arrays.asList(HardwareConnectorService.ON_SAVED_SENSORS_CHANGED,
                HardwareConnectorService.ON_SENSOR_CONNECTION_STATE_CHANGED, HardwareConnectorService.ON_NEW_CAPABILITY_DETECTED)));
        assertNull("a saved sensor is not saved twice", rig.service.saveSensor(discovered));

        // The saved trainer outlives the service.
        rig.unbind();
        rig.bind();
        // The newly bound service loads saved sensors as new objects, so they are matched with
        // sameSensor, and none of them is connected yet.
        List<SensorModel> savedSensors = rig.service.getSavedSensors();
        assertEquals(1, savedSensors.size());
        assertTrue(savedSensors.get(0).sameSensor(discovered) && savedSensors.get(0).isSaved());
        assertTrue(rig.service.getConnectedSensors().isEmpty());
    }

    /**
     * Robolectric destroys a service at its last unbind even when it was started, so the screen
     * binds through a context whose start holds a binding, as the system keeps a started service.
     */
    @Test
    public void connectedTrainerOutlivesTheScreensThatBoundTheService() {
        // Does nothing on its own; it only holds a binding while the service counts as started.
        ServiceConnection started = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        HardwareConnectorServiceConnection screen = new HardwareConnectorServiceConnection() {
            @Override
            protected void onHardwareConnectorServiceConnected(HardwareConnectorService service) {
            }
        };
        // Every startService made while the screen binds also binds with started, so the service
        // lives on after both the screen and the rig unbind.
        screen.bind(new ContextWrapper(rig.app) {
            @Override
            public ComponentName startService(Intent service) {
                bindService(service, started, BIND_AUTO_CREATE);
                return super.startService(service);
            }
        });
        SensorModel saved = rig.connect(rig.discover(WahooSensorModel.class));
        HardwareConnectorService service = rig.service;
        screen.unbind();
        rig.unbind();
        // With the screen and rig bindings gone, the trainer still sends data, and the same
        // service instance must receive it.
        rig.trainer.ride(30, 90, 250, 120);
        rig.bind();
        assertSame(service, rig.service);
        assertTrue(saved.isConnected());
        assertEquals(250, service.getPower());
        // Releases the last binding so the service can be destroyed before the next test.
        rig.app.unbindService(started);
    }

    @Test
    public void savedTrainerConnectsAgainByItsAddressInTheNextRun() {
        rig.connect(rig.discover(WahooSensorModel.class));
        rig.unbind();
        rig.bind();
        // The next run's service loads the trainer by its address (BluetoothAdapter.getRemoteDevice).
        SensorModel saved = rig.service.getSavedSensors().get(0);
        // Connects the loaded object, not a new discovery; the trainer must advertise again and a
        // second must pass before the link is up.
        rig.service.connectSensor(saved);
        TrainerRig.settle();
        rig.trainer.advertise();
        rig.pass(Duration.ofSeconds(1));
        // The connected BLE fitness sensor must be the very object loaded from storage.
        assertSame(saved, rig.service.getConnectedBleFitnessSensor());
    }

    @Test
    public void trainerDataReachesTheService() {
        rig.connect(rig.discover(WahooSensorModel.class));
        HardwareConnectorService service = rig.service;
        // Cleared so only events caused by the data below count.
        rig.events.clear();
        // The ride arguments match the readings asserted below: speed in km/h, cadence, power and
        // heart rate.
        rig.trainer.ride(30, 90, 250, 120);
        TrainerRig.settle();
        assertTrue(rig.events.contains(HardwareConnectorService.ON_SENSOR_CONNECTION_DATA_CHANGED));
        assertTrue(service.hasPower() && service.hasCadence() && service.hasSpeed() && service.hasHeartRate());
        assertEquals(250, service.getPower());
        assertEquals(90, service.getCadence());
        assertEquals(120, service.getHeartRate());
        assertEquals(30, service.getSpeed(Units.IRCUnitMetric), 0.01);
        assertFalse(service.hasDistance());
        rig.trainer.ride(30, 90, 260, 120);
        TrainerRig.settle();
        assertEquals(260, service.getPower());
        // The first data asks the trainer once for its distance (opcode 7, after request control).
        assertEquals(Arrays.asList("[0]", "[7]"), rig.sent());

        // The flags of the last packet decide the readings; the distance counter goes on past its
        // 24-bit wrap.
        rig.trainer.notify(FakeFtmsTrainer.INDOOR_BIKE_DATA, 0x10, 0x00, 0xB8, 0x0B, 0x28, 0xFF, 0xFF);
        rig.trainer.notify(FakeFtmsTrainer.INDOOR_BIKE_DATA, 0x10, 0x00, 0xB8, 0x0B, 0x64, 0x00, 0x00);
        TrainerRig.settle();
        // Power, cadence and heart rate are missing from the last packet, so they report no value,
        // and power reads 0 even though earlier packets had 260.
        assertFalse(service.hasPower() || service.hasCadence() || service.hasHeartRate());
        assertEquals(0, service.getPower());
        assertTrue(service.hasDistance());
        assertEquals(16777.1f, service.getDistance(Units.IRCUnitMetric), 0.001);
    }

    @Test
    public void forgottenTrainerIsDisconnectedAndStaysForgotten() {
        WahooSensorModel discovered = rig.discover(WahooSensorModel.class);
        SensorModel saved = rig.connect(discovered);
        rig.trainer.ride(30, 90, 250, 120);
        TrainerRig.settle();
        rig.events.clear();

        // Forgetting a connected trainer must also disconnect it and clear its readings.
        rig.service.forgetSensor(saved);
        TrainerRig.settle();
        assertTrue(rig.service.getSavedSensors().isEmpty());
        assertEquals(rig.app.getString(R.string.disconnected), saved.getConnectStateString(rig.app));
        assertFalse(rig.service.hasPower());
        assertTrue(rig.events.contains(HardwareConnectorService.ON_SAVED_SENSORS_CHANGED));
        // The discovered entry shows as not saved again.
        assertFalse(rig.service.getDiscoveredSensors().get(0).isSaved());

        // Forgetting again changes nothing and tells nobody.
        rig.events.clear();
        // The discovered object is the same sensor as the one already forgotten.
        rig.service.forgetSensor(discovered);
        TrainerRig.settle();
        assertFalse(rig.events.contains(HardwareConnectorService.ON_SAVED_SENSORS_CHANGED));
        rig.unbind();
        // Binding again checks that the forgetting was stored, not only held in memory.
        rig.bind();
        assertTrue(rig.service.getSavedSensors().isEmpty());
    }

    @Test
    public void bluetoothStateFollowsTheAdapterTheScanPermissionAndTheFeature() {
        HardwareConnectorService service = rig.service;
        assertEquals(HardwareState.ENABLE, service.getHardwareConnectorState(ProtocolType.BLE));
        // Without background location permission BLE reports DISABLE; the permission is granted
        // again so the next step tests the adapter alone.
        shadowOf(rig.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(HardwareState.DISABLE, service.getHardwareConnectorState(ProtocolType.BLE));
        shadowOf(rig.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The change is also announced by broadcast, as the system does, and the service must
        // answer with ON_CONNECTOR_STATE_CHANGED.
        rig.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TrainerRig.settle();
        assertTrue(rig.events.contains(HardwareConnectorService.ON_CONNECTOR_STATE_CHANGED));
        assertEquals(HardwareState.DISABLE, service.getHardwareConnectorState(ProtocolType.BLE));

        // Without the BLE feature the answer is NOT_SUPPORTED, even though the adapter is also
        // off.
        shadowOf(rig.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(HardwareState.NOT_SUPPORTED, service.getHardwareConnectorState(ProtocolType.BLE));
    }

    @Test
    public void gpsThatFailedToStartOnAThreadWithoutALooperStartsOnTheNextTry() throws Exception {
        GpsConnector gps = new GpsConnector();
        // A plain thread has no Looper, so the first start fails there.
        Thread withoutLooper = new Thread(() -> {
            try {
                gps.start(rig.app);
            } catch (RuntimeException noLooper) {
                // The updates request needs a Looper; start fails here.
            }
        });
        withoutLooper.start();
        withoutLooper.join();
        // The second start, on the test thread, must succeed even though the first one failed.
        gps.start(rig.app);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(5f);
        // The simulated fix must reach the listener registered by the second start and produce GPS
        // data.
        shadowOf(rig.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        TrainerRig.settle();
        assertNotNull(gps.getGpsData());
        // Stopped at the end so nothing stays registered with the LocationManager.
        gps.stop();
    }
}
