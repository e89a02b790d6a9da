/*
 * Picks one of three BLE scanning implementations by the running SDK level and turns each scan hit
 * into a sensor discovery reported to the Parent. create() chooses the subclass, and the caller
 * then pairs startDiscovery() with stopDiscovery() on that same instance, because each subclass
 * stops the scan with the very callback object it started it with. Each hit is first classified
 * into a SensorType through BTLEScanRecord. Hits without a recognised type are dropped, and the
 * rest go to Parent.onDiscoveryResult together with any parsed advertising data. The adapter and
 * context are looked up through the Parent on every call rather than kept in fields.
 */
package com.ralrevio.connector.conn.stacks.btle;

import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.ParcelUuid;

import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.devices.btle.BTLEStrings;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.ArrayList;
import java.util.List;

public abstract class BTLEStackScanner {

    /**
     * Receives scan results and supplies the Context that every system-service lookup in this
     * class goes through, so it must be able to return a usable Context whenever a scan is started
     * or stopped.
     */
    public static interface Parent {
        public void onDiscoveryResult(String advertisedName, BluetoothDevice device, int rssi,
                SensorType sensorType, BTLEAdvData btLeAdvData);
        
        public Context getContext();
    }
    
    /**
     * Looks up the adapter through the Parent's context on each call instead of caching it, so the
     * scanner itself holds no adapter reference.
     */
    protected BluetoothAdapter getBtAdapter() {
        return ((BluetoothManager) getParent().getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
    
    private final Parent parent;
    
    protected Parent getParent() {
        return parent;
    }
    
    /**
     * Private so that only the nested subclasses below, chosen by create(), can be built.
     */
    private BTLEStackScanner(Parent parent) {
        this.parent = parent;
    }
    
    /**
     * Tests the newest level first, so SDK 23 and above get Sdk23 with its permission and location
     * checks, 21 and 22 get Sdk21, and anything lower falls back to Sdk18. For example, SDK_INT 22
     * fails the M test (23), passes the LOLLIPOP test (21) and returns Sdk21.
     */
    public static BTLEStackScanner create(Parent parent) {
        if (VERSION.SDK_INT >= VERSION_CODES.M)
            return new Sdk23(parent);
        
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP)
            return new Sdk21(parent);
        
        return new Sdk18(parent);
    }
    
    /**
     * Only reports whether scanning could begin; the actual results arrive later through
     * Parent.onDiscoveryResult, not through this return value.
     */
    public abstract DiscoveryResultCode startDiscovery();
    
    public abstract void stopDiscovery();
    
    // ////////////////////////////////////////////////////////////////////////
    // SDK >=18 && <=20 - HAS LeScanCallback
    // ////////////////////////////////////////////////////////////////////////
    
    /**
     * BTLE scanning for SDK >= 18 && < 21 (uses LeScanCallback)
     */
    private static class Sdk18 extends BTLEStackScanner {

        private final static Logger L = new Logger("BTLEStackScanner.Sdk18");

        /**
         * One callback instance serves both startLeScan and stopLeScan, since the adapter stops
         * only the scan that was registered with this exact object.
         */
        private final LeScanCallback mLeScanCallback = new LeScanCallback() {
              @Override
              public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                  // Classification uses the raw advertising bytes, and it happens before any name
                  // lookup; a null type means the hit is not a supported sensor and is skipped
                  // without logging.
                  SensorType sensorType = BTLEScanRecord.getSensorTypeFromScanRecord(scanRecord);
                  if (sensorType == null)
                      return;

                  // Parsed only once a type is known, because the parser takes the sensor type as
                  // input.
                  BTLEAdvData btLeAdvData = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, scanRecord);

                  // Unlike the SDK 21+ path, the name comes from the BluetoothDevice rather than
                  // from the scan record; a device with no name is logged and not reported.
                  String advertisedName = device.getName();
                  if (advertisedName != null) {
                      getParent().onDiscoveryResult(advertisedName, device, rssi, sensorType, btLeAdvData);
                  } else {
                      L.e("onLeScan no name");
                  }
              }
        };
        
        private Sdk18(Parent parent) {
            super(parent);
        }

        @SuppressWarnings("deprecation")
        @Override
        public DiscoveryResultCode startDiscovery() {
            // The boolean from startLeScan maps directly to the result: true gives SUCCESS and
            // false gives FAILED. This path makes no permission or location check.
            boolean startLeScan = getBtAdapter().startLeScan(mLeScanCallback);
            if (startLeScan) {
                L.i("startDiscovery startLeScan OK");
                return DiscoveryResultCode.SUCCESS;
            } else {
                L.e("startDiscovery startLeScan FAILED");
                return DiscoveryResultCode.FAILED;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void stopDiscovery() {
            L.i("stopDiscovery");
            // The adapter lookup and stopLeScan are both inside the try, so any Exception from
            // either is logged and never reaches the caller.
            try {
                getBtAdapter().stopLeScan(mLeScanCallback);
            } catch (Exception e) {
                L.e("stopDiscovery", e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // SDK >= 21 && <= 22
    // ////////////////////////////////////////////////////////////////////////
    
    /**
     * BTLE scanning for SDK >= 21 && < 23 (uses ScanCallback)
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("unused")
    private static class Sdk21 extends BTLEStackScanner {
        
        private final static Logger L = new Logger("BTLEStackScanner.Sdk21");

        /**
         * Built once in the constructor and reused by startScan and stopScan, because the scanner
         * matches a stop request to the callback that was passed at start.
         */
        private final ScanCallback mScanCallback;

        private Sdk21(Parent parent) {
            super(parent);
            
            // Guards against direct construction on a lower SDK. create() builds this class only
            // at LOLLIPOP or above, so the check does not fire on that path.
            if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) throw new AssertionError("SDK=" + VERSION.SDK_INT);
            
            this.mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) throw new AssertionError("SDK=" + VERSION.SDK_INT);
                    
                    // Each of the checks below rejects the hit with an early return: a missing
                    // result, a missing scan record, no advertised service UUIDs, no name in the
                    // record, or no device. The missing-UUID case is logged only at verbose level,
                    // while the others are logged as errors.
                    if (result == null) {
                        L.e("onScanResult result null");
                        return;
                    }
                    
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null) {
                        L.e("onScanResult scanRecord null", result);
                        return;
                    }
                    
                    List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                    if (serviceUuids == null) {
                        L.v("onScanResult ServiceUuids null", result);
                        return;
                    }

                    String advertisedName = scanRecord.getDeviceName();
                    if (advertisedName == null) {
                        L.e("onScanResult Name null", result);
                        return;
                    }
                    
                    BluetoothDevice device = result.getDevice();
                    if (device == null) {
                        L.e("onScanResult Device null", result);
                        return;
                    }

                    // Unlike Sdk18, the sensor type comes from the parsed service UUID list and
                    // not from the raw bytes. An unrecognised list gives null, and the hit is
                    // dropped without logging.
                    SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(serviceUuids);
                    if (sensorType == null)
                        return;
                    
                    int rssi = result.getRssi();
                    
                    // Advertising data stays null when the record has no raw bytes, and the hit is
                    // still reported with a null BTLEAdvData.
                    BTLEAdvData btLeAdvData = null;
                    byte[] bytes = scanRecord.getBytes();
                    if (bytes != null) {
                        btLeAdvData = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, bytes);
                    }
                    
                    // startDiscovery leaves the callback type at the builder default, which is
                    // ALL_MATCHES; any other type is logged and not reported.
                    switch (callbackType) {
                    case CALLBACK_TYPE_ALL_MATCHES:
                        L.i("onScanResult ALL_MATCHES", advertisedName, rssi);
                        getParent().onDiscoveryResult(advertisedName, device, rssi, sensorType, btLeAdvData);
                        break;
                    default:
                        L.e("onScanResult unexpected callbackType", callbackType);
                        break;
                    }

                }
                
                @Override
                public void onScanFailed(int errorCode) {
                    // A scan failure is only logged, as text from BTLEStrings. The Parent is not
                    // told, and the SUCCESS that startDiscovery returned is not revised.
                    L.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
                }
            };
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public DiscoveryResultCode startDiscovery() {
            L.i("startDiscovery");
            if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) throw new AssertionError("SDK=" + VERSION.SDK_INT);

            ScanSettings.Builder builder = new ScanSettings.Builder();
            // Balanced mode is the only setting changed, so report delay and callback type keep
            // their builder defaults.
            builder.setScanMode(SCAN_MODE_BALANCED);
            ScanSettings scanSettings = builder.build();

            // No filters, every advertising device is reported
            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

            BluetoothAdapter btAdapter = getBtAdapter();
            // getBluetoothLeScanner returns null while Bluetooth is off, so that case gives FAILED
            // instead of a NullPointerException.
            BluetoothLeScanner btLeScanner = btAdapter.getBluetoothLeScanner();
            if (btLeScanner != null) {
                btLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
                // SUCCESS means only that startScan was called; a later failure arrives through
                // onScanFailed.
                return DiscoveryResultCode.SUCCESS;
            } else {
                L.e("startDiscovery getBluetoothLeScanner() returned null");
                return DiscoveryResultCode.FAILED;
            }
        }
        
        @Override
        public void stopDiscovery() {
            L.i("stopDiscovery");
            if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) throw new AssertionError("SDK=" + VERSION.SDK_INT);

            BluetoothAdapter btAdapter = getBtAdapter();
            BluetoothLeScanner btLeScanner = btAdapter.getBluetoothLeScanner();
            // With no scanner available, the stop request is only logged and the method returns
            // normally.
            if (btLeScanner != null) {
                btLeScanner.stopScan(mScanCallback);
            } else {
                L.e("stopDiscovery getBluetoothLeScanner() returned null");
            }
        }
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // SDK >= 23
    // ////////////////////////////////////////////////////////////////////////
    
    /**
     * BTLE scanning for SDK >= 23 (uses ScanCallback)
     */
    @TargetApi(VERSION_CODES.M)
    @SuppressWarnings("unused")
    private static class Sdk23 extends BTLEStackScanner {
        
        private final static Logger L = new Logger("BTLEStackScanner.Sdk23");

        /**
         * Same role as in Sdk21: one callback object shared by startScan and stopScan.
         */
        private final ScanCallback mScanCallback;

        private Sdk23(Parent parent) {
            super(parent);
            
            if (VERSION.SDK_INT < VERSION_CODES.M) throw new AssertionError("SDK=" + VERSION.SDK_INT);
            
            this.mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // The checks and their order match Sdk21.onScanResult step for step, so a
                    // change to which hits are accepted has to be made in both classes.
                    if (VERSION.SDK_INT < VERSION_CODES.M) throw new AssertionError("SDK=" + VERSION.SDK_INT);

                    if (result == null) {
                        L.e("onScanResult result null");
                        return;
                    }
                    
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null) {
                        L.e("onScanResult scanRecord null", result);
                        return;
                    }
                    
                    List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                    if (serviceUuids == null) {
                        L.v("onScanResult ServiceUuids null", result);
                        return;
                    }

                    String advertisedName = scanRecord.getDeviceName();
                    if (advertisedName == null) {
                        L.e("onScanResult Name null", result);
                        return;
                    }
                    
                    BluetoothDevice device = result.getDevice();
                    if (device == null) {
                        L.e("onScanResult Device null", result);
                        return;
                    }

                    // The type comes from the service UUID list, as in Sdk21. A null type drops
                    // the hit silently, after the name and device checks have already passed.
                    SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(serviceUuids);
                    if (sensorType == null)
                        return;
                    
                    int rssi = result.getRssi();
                    
                    // Missing raw bytes leave the advertising data null, and the hit is still
                    // reported.
                    BTLEAdvData btLeAdvData = null;
                    byte[] bytes = scanRecord.getBytes();
                    if (bytes != null) {
                        btLeAdvData = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, bytes);
                    }
                    
                    // With the default callback type only ALL_MATCHES is expected. Other values
                    // are logged and dropped.
                    switch (callbackType) {
                    case CALLBACK_TYPE_ALL_MATCHES:
                        L.i("onScanResult ALL_MATCHES", advertisedName, rssi);
                        getParent().onDiscoveryResult(advertisedName, device, rssi, sensorType, btLeAdvData);
                        break;
                    default:
                        L.e("onScanResult unexpected callbackType", callbackType);
                        break;
                    }

                }
                
                @Override
                public void onScanFailed(int errorCode) {
                	L.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
                }
            };
        }
        
        @Override
        public DiscoveryResultCode startDiscovery() {
            L.i("startDiscovery");
            if (VERSION.SDK_INT < VERSION_CODES.M) throw new AssertionError("SDK=" + VERSION.SDK_INT);

            Context context = getParent().getContext();
            // The permission check runs first, so a missing permission is reported as
            // INSUFFICIENT_PERMISSIONS even when location services are also off, and no scanner is
            // touched in that case.
            if (!PermissionChecker.hasAny(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                L.e("startDiscovery insufficient permissions");
                return DiscoveryResultCode.INSUFFICIENT_PERMISSIONS;
            }
            
            // BLE scanning needs location services to be enabled
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Either provider being on is enough, and only both off returns
            // LOCATION_SERVICES_DISABLED. For example, GPS off with network on passes: !false &&
            // !true is false.
            boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isGpsEnabled && !isNetworkEnabled) {
                L.e("startDiscovery location services disabled");
                return DiscoveryResultCode.LOCATION_SERVICES_DISABLED;
            }
            
            // From this point the flow is the same as Sdk21.startDiscovery: balanced mode, an
            // empty filter list, and FAILED when the scanner is null.
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(SCAN_MODE_BALANCED);
            ScanSettings scanSettings = builder.build();

            // No filters, every advertising device is reported
            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

            BluetoothLeScanner btLeScanner = getBtAdapter().getBluetoothLeScanner();
            if (btLeScanner != null) {
                btLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
                return DiscoveryResultCode.SUCCESS;
            } else {
                L.e("startDiscovery getBluetoothLeScanner() returned null");
                return DiscoveryResultCode.FAILED;
            }
        }
        
        @Override
        public void stopDiscovery() {
            L.i("stopDiscovery");
            if (VERSION.SDK_INT < VERSION_CODES.M) throw new AssertionError("SDK=" + VERSION.SDK_INT);

            BluetoothLeScanner btLeScanner = getBtAdapter().getBluetoothLeScanner();
            if (btLeScanner != null) {
                // Unlike Sdk21, exceptions from stopScan are caught and logged here instead of
                // reaching the caller.
                try {
                    btLeScanner.stopScan(mScanCallback);
                } catch (Exception e) {
                    L.e("stopDiscovery Exception", e);
                }
            } else {
                L.e("stopDiscovery getBluetoothLeScanner() returned null");
            }
        }
    }
}
