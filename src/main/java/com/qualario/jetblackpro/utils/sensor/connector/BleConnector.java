/*
 * Scans for Bluetooth LE devices and reports them to a HardwareConnectorListener. enableDiscovery
 * starts an unfiltered low-latency scan with scanCallback, and its results are turned into
 * BleSensorModel entries. A match adds a sensor that is not yet listed and reports it, while a
 * lost match removes the listed sensor and reports the loss. Scan failures are mapped to
 * DiscoverError values, and disableDiscovery stops the scan by passing the same callback.
 */
package com.qualario.jetblackpro.utils.sensor.connector;

import android.content.Context;

import com.qualario.jetblackpro.utils.sensor.HardwareConnectorListener;
import com.qualario.jetblackpro.utils.sensor.model.BleSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleConnector extends SensorConnector {
    private Context ctx;
    private HardwareConnectorListener serviceListener;

    /**
     * Sensors seen in the current scan, unique by BleSensorModel.sameSensor, and reset by each
     * enableDiscovery.
     */
    private List<BleSensorModel> discoveredSensors = new ArrayList<>();

    public BleConnector(Context ctx, HardwareConnectorListener listener) {
        this.ctx = ctx;
        this.serviceListener = listener;
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            switch (callbackType) {
                // A lost match is reported only if the device was listed, and the stored model is
                // reported rather than the fresh one built from the result.
                case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    BleSensorModel sensor = removeFromDiscoveredSensors(result);
                    if (sensor != null) {
                        serviceListener.onDiscoveredDeviceLost(sensor);
                    }
                    break;

                // The same device can arrive as a match many times, so addToDiscoveredSensors
                // returns null for repeats and the listener hears about each device once. The
                // sensor variable is shared with the case above through switch scope.
                case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                  sensor = addToDiscoveredSensors(result);
                  if (sensor != null) {
                      serviceListener.onDeviceDiscovered(sensor);
                  }
                  break;
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are not added to discoveredSensors.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            switch (errorCode) {
                // out of hardware resources
                case 5:
                    serviceListener.onDiscoveredError(BleConnector.this, DiscoverError.CHANNEL_NOT_AVAILABLE);
                    break;

                // Codes not named in this switch become OTHER_FAILURE.
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    serviceListener.onDiscoveredError(BleConnector.this, DiscoverError.ADAPTER_NOT_DETECTED);
                    break;

                default:
                    serviceListener.onDiscoveredError(BleConnector.this, DiscoverError.OTHER_FAILURE);
                    break;
            }
        }
    };

    @Override
    public void start() {

    }

    @Override
    public void destroy() {
        ctx = null;
        serviceListener = null;
    }

    private BleSensorModel addToDiscoveredSensors(ScanResult result) {
        if (result == null) {
            return null;
        }

        // The model is built first so it can be compared. It becomes the listed entry when it is
        // new and is discarded otherwise.
        BleSensorModel sensorResult = new BleSensorModel(result);
        //ensure no duplicates
        boolean isInList = false;
        for (BleSensorModel s : discoveredSensors) {
            if (s.sameSensor(sensorResult)) {
                isInList = true;
                break;
            }
        }

        if (!isInList) {
            discoveredSensors.add(sensorResult);
        } else {
            sensorResult = null;
        }

        return sensorResult;
    }

    private BleSensorModel removeFromDiscoveredSensors(ScanResult result) {
        if (result == null) {
            return null;
        }

        // Temporary model used only for comparison; the entry removed from the list is the one
        // returned.
        BleSensorModel tmpSensor = new BleSensorModel(result);
        for (Iterator<BleSensorModel> it = discoveredSensors.iterator(); it.hasNext();) {
            BleSensorModel sensor = it.next();
            if (tmpSensor.sameSensor(sensor)) {
                it.remove();
                return sensor;
            }
        }

        return null;
    }

    @Override
    public void enableDiscovery() {
        // Discarding the old list means devices from an earlier scan are reported as new again.
        discoveredSensors = new ArrayList<>();
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // An empty filter list means every advertising device is reported.
        List<ScanFilter> mScanFilters = new ArrayList<>();
        try {
            scanner.startScan(mScanFilters, mScanSettings, scanCallback);

        } catch (Exception e) {
            e.printStackTrace();
            if (serviceListener != null) {
                serviceListener.onDiscoveredError(BleConnector.this, DiscoverError.OTHER_FAILURE);
            }
        }

    }

    @Override
    public void disableDiscovery() {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // The scanner identifies the scan by its callback object, so this must be the same
        // instance that was passed to startScan.
        scanner.stopScan(scanCallback);
    }

    @Override
    public SensorConnection.Listener connectSensor(SensorModel sensor) {
        return null;
    }

    @Override
    public void disconnectSensor(SensorModel sensor) {

    }

    @Override
    public List<SensorModel> getDiscoveredSensors() {
        List<SensorModel> sensors = new ArrayList<>();
        sensors.addAll(discoveredSensors);
        return sensors;
    }

    ScanCallback getDiscoveryListener() {
        return scanCallback;
    }
}
