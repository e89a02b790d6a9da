/*
 * Runs Bluetooth LE discovery for the connector and reports found, updated and lost devices to the
 * stack's observer. A scanner and a second checker feed results into onDiscoveryResult, which
 * tracks devices per session in lock-guarded sets and posts listener callbacks through a
 * per-session DiscoveryHelper. A one-second poller cycles the scanner between scanning and
 * sleeping and drops devices whose last RSSI is too old. Discovery is started or stopped through
 * refreshDiscoveryState, and a Bluetooth state listener stops discovery and interrupts connections
 * when the adapter begins disabling. Shared discovery state is only touched while holding the ML
 * lock.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.BluetoothIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.btle.BTLEChecker.BTLEStatus;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of {@link Stack} which encapsulates some BTLE specifics.
 */
public class BTLEStack extends Stack {

    private static final Logger logger = new Logger("BTLEStack");

    /**
     * Counted in poller ticks, each about one second given the 1000 ms poller below, so these give
     * 18 ticks of scanning and 2 of sleep per cycle.
     */
    private static final long DISCOVERY_CYCLE_ACTIVE_POLLS = 18; // 18s
    private static final long DISCOVERY_CYCLE_SLEEP_POLLS = 2; // 20s total
    /**
     * Sums the two tick counts (18 + 2 = 20) but is compared against an age in seconds; with
     * one-second ticks a device is dropped once it has gone unheard for a whole cycle of about 20
     * seconds.
     */
    private static final long MAX_DISCOVERED_DEVICE_RSSI_AGE_SEC = DISCOVERY_CYCLE_SLEEP_POLLS + DISCOVERY_CYCLE_ACTIVE_POLLS;

    private final BTLEStackScanner mBTLEStackScanner;

    /**
     * Adapter handed to the scanner so it can reach the stack's context and route each scan result
     * into onDiscoveryResult, where session bookkeeping happens.
     */
    private final BTLEStackScanner.Parent mBTLEStackScannerParent = new BTLEStackScanner.Parent() {
        @Override
        public void onDiscoveryResult(String deviceName, BluetoothDevice btleDevice, int rssi, SensorType sensorType, BTLEAdvData advData) {
            BTLEStack.this.onDiscoveryResult(deviceName, btleDevice, rssi, sensorType, advData);
        }

        @Override
        public Context getContext() {
            return BTLEStack.this.mContext;
        }
    };

    private final TimexChecker mTimexChecker;

    /**
     * Runs on the main thread once per second only while discovery is active; it is started in
     * startDiscovery and stopped in stopDiscovery.
     */
    private final RunPoller mDiscoveryPoller = RunPoller.main(1000, "BTLEStack.Discovery", new Runnable() {
        @Override
        public void run() {
            synchronized (ML) {

                // stopDiscovery clears the helper before stopping the poller, so a tick already
                // queued can still arrive here and must be ignored.
                if (ML.discoveryHelper == null) {
                    logger.e("onDiscoveryPoll unexpected poll while NOT discovering");
                    return;
                }

                long pollCount = mDiscoveryPoller.getPollCount();

                // Scan for DISCOVERY_CYCLE_ACTIVE_POLLS polls, then pause the scanner for
                // DISCOVERY_CYCLE_SLEEP_POLLS polls before restarting it and the cycle
                if (pollCount == DISCOVERY_CYCLE_ACTIVE_POLLS) {
                    logger.i("onDiscoveryPoll discovery sleeping");
                    mBTLEStackScanner.stopDiscovery();
                } else if (pollCount == (DISCOVERY_CYCLE_ACTIVE_POLLS + DISCOVERY_CYCLE_SLEEP_POLLS)) {
                    DiscoveryResultCode res = mBTLEStackScanner.startDiscovery();
                    logger.ie(res.success(), "onDiscoveryPoll startDiscovery", res);
                    mDiscoveryPoller.resetPollCount();
                }

                // An explicit iterator is used so stale entries can be removed while walking the
                // HashSet without a ConcurrentModificationException.
                Iterator<BTLEConnectionParams> iter = ML.discoveredParams.iterator();
                while (iter.hasNext()) {
                    final BTLEConnectionParams cp = iter.next();

                    TimeInstant rssiTime = cp.getRssiTime();

                    // Entries without an RSSI timestamp are never expired here and stay until the
                    // next session clears the set.
                    if (rssiTime != null) {
                        if (rssiTime.getAge().asSeconds() >= MAX_DISCOVERED_DEVICE_RSSI_AGE_SEC) {
                            logger.w("onDiscoveryPoll discovered device lost", cp);
                            // RSSI is zeroed before the lost callback is posted, so the listener
                            // sees the lost device with RSSI 0.
                            cp.setRssi(0);
                            iter.remove();

                            ML.discoveryHelper.notifyDiscoveredDeviceLost(cp);
                        }
                    }
                }
            }
        }
    });

    /**
     * Holds all discovery state shared between the poller, scanner callbacks and start/stop calls;
     * every read or write synchronizes on the ML instance. A non-null discoveryHelper means
     * discovery is running.
     */
    private static class MustLock {

        DiscoveryHelper discoveryHelper;

        /**
         * Devices discovered this discovery session.
         */
        final Set<BTLEConnectionParams> discoveredParams = new HashSet<>();

        /**
         * Devices discovered all discovery sessions.
         */
        final Set<BTLEConnectionParams> discoveredParamsHistory = new HashSet<>();
    }

    private final MustLock ML = new MustLock();

    /**
     * Created fresh for each discovery session; it posts every listener call to a main-thread
     * handler so listeners run outside the ML lock and in posting order.
     */
    private class DiscoveryHelper {

        private final DiscoveryListener mListener;

        private final Handler mCallbackHandler;

        public DiscoveryHelper(DiscoveryListener listener) {
            this.mListener = listener;
            this.mCallbackHandler = Handler.main("DiscoveryHelper");
        }

        /**
         * Rejects null up front with IllegalArgumentException, since the listener would otherwise
         * only see the null later when the posted runnable runs.
         */
        public void notifyDeviceDiscovered(final ConnectionParams connectionParams) {
            if (connectionParams == null) {
                throw new IllegalArgumentException();
            }

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDeviceDiscovered(connectionParams);
                }
            });
        }

        public void notifyDiscoveredDeviceRssiChanged(final BTLEConnectionParams connectionParams) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The RSSI is read when the runnable runs, not when it is posted, so if the
                    // value is updated again in between, the listener receives the newer reading.
                    mListener.onDiscoveredDeviceRssiChanged(connectionParams, connectionParams.getRssi());
                }
            });
        }

        public void notifyDiscoveredDeviceLost(final ConnectionParams connectionParams) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDiscoveredDeviceLost(connectionParams);
                }
            });
        }
    }

    /**
     * The Bluetooth intent listener field is declared below the constructor, but field
     * initializers run before the constructor body, so it is already built when start is called.
     */
    public BTLEStack(Context context, Observer observer) {
        super(context, observer);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothIntentListener.start(context);

        mTimexChecker = new TimexChecker() {
            @Override
            protected void onTimexDiscovered(String nativeAddress, BluetoothDevice btleDevice) {
                // Results from this checker carry a fixed RSSI of -100, the DISPLAY sensor type
                // and no advertising data, and go through the same session bookkeeping as scanner
                // results.
                BTLEStack.this.onDiscoveryResult(nativeAddress, btleDevice, -100, SensorType.DISPLAY, null);
            }
        };

        mBTLEStackScanner = BTLEStackScanner.create(mBTLEStackScannerParent);
    }

    @Override
    public void shutdown() {
        logger.i("shutdown");
        // Discovery is not stopped here; only the Bluetooth state listener is unregistered after
        // the base shutdown.
        super.shutdown();

        mBluetoothIntentListener.stop();
    }

    @Override
    public boolean isEnabled() {
        HardwareConnectorState hardwareState = getHardwareState();
        return hardwareState.ready();
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.BTLE;
    }

    @Override
    public HardwareConnectorState getHardwareState() {
        // Queries the platform on every call rather than caching, so callers such as the Bluetooth
        // state listener always see the current adapter status.
        BTLEStatus btleStatus = BTLEChecker.checkStatus(mContext);
        switch (btleStatus) {
            case BTLE_ENABLED:
                return HardwareConnectorState.HARDWARE_READY;
            case BTLE_NOT_SUPPORTED:
            case BT_NOT_SUPPORTED:
                return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
            case BTLE_NOT_ENABLED:
                return HardwareConnectorState.HARDWARE_NOT_ENABLED;
            // Any status constant not handled above fails fast with an AssertionError instead of
            // being mapped to a guessed state.
            default:
                throw new AssertionError("Unexpected enum constant " + btleStatus);
        }
    }

    @Override
    public boolean isDiscovering() {
        synchronized (ML) {
            return ML.discoveryHelper != null;
        }
    }

    @Override
    public void getDiscoveredConnectionParams(Set<ConnectionParams> discoveredConnectionParams) {
        synchronized (ML) {
            discoveredConnectionParams.addAll(ML.discoveredParams);
        }
    }

    @Override
    protected Logger L() {
        return logger;
    }

    @Override
    public void refreshDiscoveryState(Set<NetworkType> allowable, Map<NetworkType, DiscoveryResultCode> newStatus) {
        if (allowable.contains(NetworkType.BTLE)) {
            // Allowed to Discover BTLE.
            DiscoveryResultCode startDiscoveryCode = startDiscovery();
            newStatus.put(NetworkType.BTLE, startDiscoveryCode);
        } else {
            // Not allowed to Discover BTLE.
            stopDiscovery();
        }
    }

    /**
     * Start Discovering BTLE SensorType.
     */
    private DiscoveryResultCode startDiscovery() {
        // A hardware state other than HARDWARE_READY returns a matching failure code without
        // touching the scanner or the lock.
        HardwareConnectorState hardwareState = getHardwareState();
        logger.ie(hardwareState.ready(), "startDiscovery", hardwareState);

        switch (hardwareState) {
            case HARDWARE_READY:
                synchronized (ML) {
                    // An active session is detected by a non-null helper and reported as
                    // DISCOVERY_ALREADY_IN_PROGRESS rather than restarting the scanner.
                    if (ML.discoveryHelper != null) {
                        logger.w("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
                        return DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
                    }
                }

                // The scanner is started before the helper is installed; until the helper is set,
                // onDiscoveryResult discards any results as not discovering.
                DiscoveryResultCode res = mBTLEStackScanner.startDiscovery();

                if (res.success()) {
                    logger.i("startDiscoveryInternal OK");

                    synchronized (ML) {
                        // Only the per-session set is cleared; the history set keeps devices from
                        // earlier sessions so analytics are not repeated.
                        ML.discoveredParams.clear();
                        ML.discoveryHelper = new DiscoveryHelper(mObserver);

                        // Already connected sensors are reported as discovered and tracked, so
                        // listeners see them even though they may not advertise. The cast requires
                        // every connection on this stack to carry BTLE connection params,
                        // otherwise it throws ClassCastException.
                        for (SensorConnection sensorConnection : getSensorConnections()) {
                            if (sensorConnection.isConnected()) {
                                ConnectionParams cp = sensorConnection.getConnectionParams();
                                ML.discoveryHelper.notifyDeviceDiscovered(cp);
                                ML.discoveredParams.add((BTLEConnectionParams) cp);
                            }
                        }
                    }

                    // With the single-scan feature on, no poller runs, so the scanner is never
                    // cycled and stale devices are never reported lost.
                    if (!Features.isEnabled(Features.Type.BTLE_SINGLE_SCAN)) {
                        mDiscoveryPoller.start();
                    }

                    mTimexChecker.startDiscovery(mContext);
                } else {
                    logger.e("startDiscoveryInternal FAILED");
                }

                return res;

            case HARDWARE_NOT_SUPPORTED:
                return DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;

            case HARDWARE_NOT_ENABLED:
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;

            default:
                throw new AssertionError("startDiscoveryInternal unexpected enum constant " + hardwareState);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Responding to discovery
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Invoked by the scanner or the Timex checker when a BTLE device with a
     * defined SensorType is found.
     */
    protected void onDiscoveryResult(String name, BluetoothDevice btleDevice, int rssi, SensorType sensorType, BTLEAdvData advData) {
        synchronized (ML) {
            if (ML.discoveryHelper == null) {
                logger.e("onDiscoveryResult not discovering");
                return;
            }

            // Check whether we've seen this device already during this discovery session
            BTLEConnectionParams connectionParams = null;
            for (BTLEConnectionParams discoveredParams : ML.discoveredParams) {
                // Devices are matched by Bluetooth address, ignoring case, with a linear search
                // over this session's set.
                if (btleDevice.getAddress().equalsIgnoreCase(discoveredParams.getBluetoothDevice().getAddress())) {
                    connectionParams = discoveredParams;
                    break;
                }
            }

            if (connectionParams != null) {
                // Device already seen during this discovery cycle - potentially update RSSI
                logger.v("onDiscoveryResult device already found", connectionParams);
                connectionParams.setRssi(rssi);
                // A result without advertising data keeps the previously stored advertising data
                // instead of clearing it.
                if (advData != null) {
                    connectionParams.setAdvData(advData);
                }
                ML.discoveryHelper.notifyDiscoveredDeviceRssiChanged(connectionParams);
            } else {
                // New device not seen yet this cycle
                connectionParams = new BTLEConnectionParams(name, btleDevice, sensorType);
                connectionParams.setRssi(rssi);
                logger.i("onDiscoveryResult new device found", connectionParams);

                ML.discoveredParams.add(connectionParams);
                ML.discoveryHelper.notifyDeviceDiscovered(connectionParams);

                // We may have already seen this device during a prior discovery session
                if (!ML.discoveredParamsHistory.contains(connectionParams)) {
                    final ProductType productType = connectionParams.getProductType();
                    GoogleAnalytics.discoveredDevice(mContext, productType);
                    ML.discoveredParamsHistory.add(connectionParams);
                }
            }
        }
    }

    /**
     * Stop discovering BTLE devices.
     */
    private void stopDiscovery() {
        logger.i("stopDiscovery");

        boolean discovering;
        synchronized (ML) {
            // The helper is cleared under the lock first, so any later scan results or poller
            // ticks are ignored even before the scanner stops.
            discovering = ML.discoveryHelper != null;
            ML.discoveryHelper = null;
        }

        if (discovering) {
            // The scanner is only stopped when a session was active, while the poller and checker
            // are stopped in every case, which keeps repeated calls harmless.
            mBTLEStackScanner.stopDiscovery();
        } else {
            logger.w("stopDiscovery already stopped");
        }

        mDiscoveryPoller.stop();

        mTimexChecker.stopDiscovery();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Reacting to Bluetooth state change
    ///////////////////////////////////////////////////////////////////////////

    private final BluetoothIntentListener mBluetoothIntentListener = new BluetoothIntentListener() {

        @Override
        protected void onBtleStateChanged(BtleState newState, BtleState oldState) {
            logger.i("onBtleStateChanged from", oldState, "to", newState);

            // Only DISABLING triggers work here: discovery stops and connections are interrupted
            // before the adapter turns off.
            switch (newState) {
                case DISABLING:
                    BTLEStack.this.stopDiscovery();
                    BTLEStack.this.interuptAll("BTLEStack BluetoothAdapter.DISABLING");
                    break;

                default:
                    break;
            }
            // Sent for every state change, using a fresh platform query rather than the newState
            // value.
            mObserver.onHardwareStateChanged(BTLEStack.this, BTLEStack.this.getHardwareState());
        }
    };

    /**
     * Interrupt all the connections as a result of something - e.g. BTLE state change.
     */
    public void interuptAll(String reason) {
        logger.i("interuptAll", reason);

        // Only devices that are BTLEDevice instances are interrupted; other devices on the
        // connections are left alone.
        for (SensorConnection sensorConnection : getSensorConnections()) {
            BaseDevice device = sensorConnection.getDevice();

            if (device instanceof BTLEDevice) {
                BTLEDevice btleDevice = (BTLEDevice) device;
                btleDevice.interupt(false, reason);
            }
        }
    }

}
