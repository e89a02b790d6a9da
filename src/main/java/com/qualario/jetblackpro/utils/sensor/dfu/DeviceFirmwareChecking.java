/*
 * Checks one BLE sensor for a firmware revision and fitness-equipment flag by connecting it
 * through a private WahooConnector and acting as that connector's listener.
 * checkFirmwareRevision() begins the check: it opens a GATT link, starts the connector, connects
 * the sensor and arms a 30-second timeout. Each capability or data callback re-tests the
 * WahooSensorModel; once it shows fitness equipment with a non-empty revision, the values are
 * copied into the BleSensorModel, onFound fires and destroy() releases everything. On timeout the
 * values gathered so far are copied and onTimeout fires instead.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorListener;
import com.qualario.jetblackpro.utils.sensor.connector.SensorConnector;
import com.qualario.jetblackpro.utils.sensor.connector.WahooConnector;
import com.qualario.jetblackpro.utils.sensor.model.BleSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;

public class DeviceFirmwareChecking implements HardwareConnectorListener {

    private WahooConnector connector;
    private BleSensorModel sensorChecking;
    private WahooSensorModel wahooSensorChecking;
    private BluetoothGatt gatt;
    private FirmwareCheckingListener firmwareCheckingListener;

    /**
     * Milliseconds: 30000 ms is 30 seconds.
     */
    private final int timeOutInterval = 30000;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so this object must be built
     * on such a thread, and the timeout runs there.
     */
    private Handler handler = new Handler();
    private Runnable timeout;

    public interface FirmwareCheckingListener {
        void onFound(BleSensorModel bleSensorModel);

        void onTimeout(BleSensorModel bleSensorModel);

        void onGenericError(BleSensorModel bleSensorModel);
    }

    public DeviceFirmwareChecking(Context context, BleSensorModel sensor, FirmwareCheckingListener listener) {
        // Passes itself as the listener, so the connector's callbacks land in the methods below.
        this.connector = new WahooConnector(context, this);
        this.sensorChecking = sensor;
        this.firmwareCheckingListener = listener;
    }

    @Override
    public void onSensorConnectionNewCapabilityDetected(SensorModel sensorModel) {
        // Capability and data callbacks run the same test, since the revision and the
        // fitness-equipment flag can arrive through either.
        verifyWahooSensor();
    }

    @Override
    public void onSensorConnectionDataChanged(SensorModel sensorModel) {
        verifyWahooSensor();
    }

    public void checkFirmwareRevision() {
        // Both the device and its sensor type are needed to build the connection params; without
        // them onGenericError is reported at once and cleanup runs.
        if (sensorChecking.getBluetoothDevice() != null && sensorChecking.getSensorType() != null) {

            BTLEConnectionParams connectionParams = new BTLEConnectionParams(sensorChecking.getBluetoothDevice(), sensorChecking.getSensorType());
            // The GATT link uses an empty callback; it is kept only so destroy() can disconnect
            // and close it.
            gatt = connectionParams.getBluetoothDevice().connectGatt(AppApplication.get(), false, new BluetoothGattCallback() {
            });
            wahooSensorChecking = new WahooSensorModel(connectionParams);
            // start() must precede connectSensor, which returns null while the HardwareConnector
            // does not yet exist.
            connector.start();
            connector.connectSensor(wahooSensorChecking);

            timeout = new Runnable() {
                @Override
                public void run() {
                    // On timeout the listener still gets whatever revision and flag were gathered,
                    // possibly null or false.
                    updateBleSensorInfo();
                    firmwareCheckingListener.onTimeout(sensorChecking);
                    destroy();
                }
            };
            handler.postDelayed(timeout, timeOutInterval);
        } else {
            firmwareCheckingListener.onGenericError(sensorChecking);
            destroy();
        }
    }

    public void destroy() {
        // The sensor is disconnected before connector.destroy(), while the connector can still
        // look up its connection; the pending timeout is then removed so it cannot fire after
        // cleanup.
        if (wahooSensorChecking != null)
            connector.disconnectSensor(wahooSensorChecking);
        connector.destroy();
        if (timeout != null)
            handler.removeCallbacks(timeout);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void verifyWahooSensor() {
        if (checkSmartTrainerRevision(wahooSensorChecking)) {
            updateBleSensorInfo();
            firmwareCheckingListener.onFound(sensorChecking);
            destroy();
        }
    }

    private void updateBleSensorInfo() {
        sensorChecking.setFirmwareRevision(wahooSensorChecking.getFirmwareRevision());
        sensorChecking.setFitnessEquipment(wahooSensorChecking.isFitnessEquipment());
    }

    private boolean checkSmartTrainerRevision(WahooSensorModel sensor) {
        String ver = sensor.getFirmwareRevision();
        // True only when the model is flagged as fitness equipment and the revision is neither
        // null nor empty, since TextUtils.isEmpty treats null as empty.
        return sensor.isFitnessEquipment() && !TextUtils.isEmpty(ver);
    }

    //region Fake empty method
    @Override
    public void onConnectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState) {

    }

    @Override
    public void onSensorConnectionStateChanged(SensorModel sensorModel) {

    }

    @Override
    public void onDeviceDiscovered(SensorModel sensorModel) {

    }

    @Override
    public void onDiscoveredDeviceRssiChanged(SensorModel sensorModel) {

    }

    @Override
    public void onDiscoveredDeviceLost(SensorModel sensorModel) {

    }

    @Override
    public void onDiscoveredError(SensorConnector sensorConnector, DiscoverError discoverError) {

    }
    //endregion

    //region Getters
    public BleSensorModel getSensorChecking() {
        return sensorChecking;
    }

    public WahooConnector getWahooConnector() {
        return connector;
    }

    public WahooSensorModel getWahooSensor() {
        return wahooSensorChecking;
    }
    //endregion
}
