/*
 * Builds a scripted trainer on Robolectric's Bluetooth shadows. The constructor hooks every GATT
 * opened to the device into attach, which loads the services and wraps the app's callback in
 * Relay. Relay turns each control-point write into a posted answer, while advertise, ride and
 * notify push data straight to the app's callbacks. The JBCS commands share selectedHrm and
 * hrmConnected from one call to the next.
 */
package com.qualario.jetblackpro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE smart trainer (tests only), on Robolectric's Bluetooth shadows. It advertises
 * the cycling power and fitness machine services with its name; every GATT the app opens to it
 * connects on the next loop and finds cycling power, FTMS (resistance 0 to 10.0 in steps of 1.0,
 * which the app's one-byte level of 0.1 steps can hold), device information, battery and the
 * trainer's vendor configuration service (JBCS) that hosts a heart-rate monitor. Control-point
 * writes of either service are answered with the success indication {0x80, opcode, 0x01}; JBCS
 * scan and connect commands also report the monitor's status.
 */
public class FakeFtmsTrainer {

    public static final UUID INDOOR_BIKE_DATA = uuid16(0x2AD2);
    public static final UUID CONTROL_POINT = uuid16(0x2AD9);
    public static final UUID MACHINE_STATUS = uuid16(0x2ADA);
    public static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    public static final UUID JBCS_CONTROL_POINT = jbcs(0x2B04);
    public static final UUID JBCS_STATUS = jbcs(0x2B05);

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int CONTROL = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE;

    public final BluetoothDevice device;
    /**
     * Every control-point write of the app, FTMS and JBCS alike, in order.
     */
    public final List<byte[]> writes = new ArrayList<>();
    private final String name;
    private final String modelNumber;
    private final String firmwareRevision;
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The monitor in range, its address and name as the JBCS status sends them (address reversed).
     */
    private final byte[] hrmWire = new byte[6];
    private final String hrmName;
    private byte[] selectedHrm = new byte[6];
    private boolean hrmConnected;

    public FakeFtmsTrainer(String address, String name, String modelNumber, String firmwareRevision, byte[] hrmAddress, String hrmName) {
        this.name = name;
        this.modelNumber = modelNumber;
        this.firmwareRevision = firmwareRevision;
        for (int i = 0; i < 6; i++) hrmWire[i] = hrmAddress[5 - i];
        this.hrmName = hrmName;
        // Robolectric's adapter gives one device object per address, so a GATT opened on any
        // getRemoteDevice(address), as a saved trainer's reconnect and DFU do, reaches this trainer.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /**
     * Bluetooth LE on and enabled, location on, and the Bluetooth and location permissions granted.
     * Robolectric binds any intent, but no other app is installed here, so the discovery's bind to
     * a watch app's BLE service fails as it does on a phone without that app.
     */
    public static void enableBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.timex.TimexConnected",
                "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Delivers one advertisement of the trainer to every scan the app is running.
     */
    public void advertise() {
        advertise(device, name, 0x1818, 0x1826);
    }

    /**
     * Delivers one advertisement of a device with its name and 16-bit service UUIDs to every scan
     * the app is running.
     */
    public static void advertise(BluetoothDevice device, String name, int... services) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06, (byte) (services.length * 2 + 1), 0x03}, 0, 5);
        for (int service : services) {
            adv.write(service);
            adv.write(service >> 8);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        // Every advertisement has a fixed RSSI of -50 and carries only flags, the 16-bit service
        // list and the complete name, while a real trainer's signal strength varies from one
        // advertisement to the next.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Notifies indoor-bike data with speed (km/h), cadence, power and heart rate.
     */
    public void ride(float speedKmh, int cadence, int power, int heartRate) {
        int speed = Math.round(speedKmh * 100);
        notify(INDOOR_BIKE_DATA, 0x44, 0x02, speed, speed >> 8, cadence * 2, cadence * 2 >> 8, power, power >> 8, heartRate);
    }

    /**
     * Notifies a characteristic on every open GATT that has it.
     */
    public void notify(UUID characteristic, int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) bytes[i] = (byte) value[i];
        // Every open GATT gets the value whether or not the app has written the characteristic's
        // CCC descriptor, unlike a real trainer, which notifies only once notifications are
        // enabled.
        for (BluetoothGatt gatt : new ArrayList<>(gatts)) {
            if (shadowOf(gatt).isClosed()) continue;
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic ch = service.getCharacteristic(characteristic);
                if (ch != null) {
                    ch.setValue(bytes);
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, bytes);
                }
            }
        }
    }

    public boolean isHrmConnected() {
        return hrmConnected;
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service(shadow, uuid16(0x1818), uuid16(0x2A63), NOTIFY, null, uuid16(0x2A65), READ, new byte[4]));
        shadow.addDiscoverableService(service(shadow, uuid16(0x1826), uuid16(0x2ACC), READ, new byte[8], INDOOR_BIKE_DATA, NOTIFY, null,
                uuid16(0x2AD6), READ, new byte[]{0, 0, 100, 0, 10, 0}, CONTROL_POINT, CONTROL, null, MACHINE_STATUS, NOTIFY, null));
        shadow.addDiscoverableService(service(shadow, uuid16(0x180A), uuid16(0x2A24), READ, modelNumber.getBytes(StandardCharsets.US_ASCII),
                uuid16(0x2A26), READ, firmwareRevision.getBytes(StandardCharsets.US_ASCII)));
        shadow.addDiscoverableService(service(shadow, uuid16(0x180F), BATTERY_LEVEL, READ | NOTIFY, new byte[]{80}));
        shadow.addDiscoverableService(service(shadow, jbcs(0x0001), jbcs(0x2B03), READ, new byte[4], JBCS_CONTROL_POINT, CONTROL, null,
                JBCS_STATUS, NOTIFY, null));
        shadow.setGattCallback(new Relay(shadow.getGattCallback()));
        gatts.add(gatt);
        // Every connection attempt succeeds on the next main-loop turn, while a real trainer can
        // be out of range, time out or refuse the link.
        main.post(gatt::connect);
    }

    /**
     * Builds a service from (uuid, properties, value) triples; notifying characteristics get a CCC.
     */
    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 3) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic((UUID) characteristics[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.setValue((byte[]) characteristics[i + 2]);
            if ((properties & (NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                ch.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(ch);
            }
            service.addCharacteristic(ch);
        }
        return service;
    }

    /**
     * Answers a control-point write once the app has queued it, as a trainer's indication would.
     */
    private void answer(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] command) {
        writes.add(command);
        // Every command gets result 0x01 whatever its opcode and whether or not indications were
        // enabled, unlike an FTMS trainer, which answers an unsupported opcode, or a command sent
        // before control was granted, with an error result.
        byte[] reply = {(byte) 0x80, command[0], 1};
        boolean jbcs = ch.getUuid().equals(JBCS_CONTROL_POINT);
        if (jbcs && command[0] == 7) {
            selectedHrm = Arrays.copyOfRange(command, 1, 7);
        } else if (jbcs && command[0] == 8) {
            hrmConnected = command[1] == 1 && Arrays.equals(selectedHrm, hrmWire);
        } else if (jbcs && command[0] == 10) {
            reply = Arrays.copyOf(reply, 9);
            System.arraycopy(selectedHrm, 0, reply, 3, 6);
        } else if (jbcs && command[0] == 11) {
            reply = new byte[]{(byte) 0x80, 11, 1, (byte) (hrmConnected ? 1 : 0)};
        }
        ch.setValue(reply);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, reply);
        if (jbcs && (command[0] == 6 && command[1] == 1 || command[0] == 8)) {
            byte[] nameBytes = Arrays.copyOf(hrmName.getBytes(StandardCharsets.US_ASCII), 12);
            int[] status = new int[19];
            status[0] = hrmConnected ? 2 : 0;
            for (int i = 0; i < 18; i++) status[i + 1] = i < 6 ? hrmWire[i] : nameBytes[i - 6];
            notify(JBCS_STATUS, status);
        }
    }

    private static UUID uuid16(int code) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
    }

    private static UUID jbcs(int code) {
        return UUID.fromString(String.format("C463%04X-003F-4CEC-8994-E489B04D857F", code));
    }

    /**
     * Runs an app callback as BluetoothGatt does: an exception it throws is logged, not passed on.
     */
    private static void deliver(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            Log.w("BluetoothGatt", "Unhandled exception in callback", e);
        }
    }

    /**
     * Passes every GATT event on to the app's callback and schedules the answer to control-point
     * writes.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            deliver(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            deliver(() -> app.onCharacteristicRead(gatt, ch, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            deliver(() -> app.onCharacteristicWrite(gatt, ch, status));
            if (ch.getUuid().equals(CONTROL_POINT) || ch.getUuid().equals(JBCS_CONTROL_POINT)) {
                byte[] command = ch.getValue().clone();
                main.post(() -> answer(gatt, ch, command));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            deliver(() -> app.onCharacteristicChanged(gatt, ch, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            deliver(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            deliver(() -> app.onReadRemoteRssi(gatt, rssi, status));
        }
    }
}
