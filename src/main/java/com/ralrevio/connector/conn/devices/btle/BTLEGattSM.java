/*
 * Runs one Bluetooth LE GATT connection to a single device as a state machine: GATT callbacks, a
 * poller and the public methods raise Events, and handleEvent passes each one to the current State
 * while holding mustLock. gotoState swaps in a new State, restarts the poller, drops this device's
 * queued commands when not connected, starts scanning only in connecting states, runs the new
 * state's STATE_ENTRY code and reports the new connection state to the Observer. The normal path
 * is NULL, WAIT_CONNECT, CONNECTING, an optional REQUEST_MTU, DISCOVERING, then CONNECTED.
 * Failures pass through RECOVERING back to WAIT_CONNECT, and disconnect() ends in DISCONNECTED
 * through DISCONNECTING. Reads, writes, notification changes and RSSI reads are queued as Cmd
 * objects on BTLECmdQueue, keyed by UUID-based strings so that callbacks can match each response.
 * The static CONNECT_QUEUE, shared by every instance, makes devices take turns when starting a
 * connection.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;
import com.ralrevio.connector.conn.stacks.btle.BTLEStackScanner;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.CmdQueue.Cmd;
import com.ralrevio.connector.util.CmdQueue.CmdSendResult;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Internal class managing a BTLE sensor connection as a state machine.
 */
public class BTLEGattSM {

    /**
     * Receives every result of this state machine; it is called from whichever thread raised the
     * event, often while mustLock is held.
     */
    public static interface Observer {

        /**
         * Called as the last step of every gotoState with the new state's connection state.
         */
        public void onDeviceConnectionStateChanged(SensorConnectionState connectionState);

        /**
         * Called from the State_RECOVERING constructor, before that state becomes current, with
         * the error that caused recovery.
         */
        public void onDeviceError(SensorConnectionError connectionError);

        /**
         * Called on each POLL handled in CONNECTED with that state's running poll count (1, 2, 3,
         * ...).
         */
        public void onConnectedPoll(long connectedPollSeconds);

        /**
         * Called only when at least one supported characteristic was found, either on DISCOVERING
         * entry from the cached services or after the SERVICES event.
         */
        public void onCharacteristicsDiscovered(Set<BTLECharacteristic.Type> types);

        /**
         * On failure status is false and data is null; on success data is the byte array from the
         * read callback.
         */
        public void onCharacteristicRead(BTLECharacteristic.Type charType, boolean status, byte[] data);

        /**
         * Reports the outcome of a command queued by queueWrite once the queue has matched a
         * response or given up.
         */
        public void onCharacteristicWrite(BTLECharacteristic.Type charType, boolean status);

        /**
         * Only types that BTLECharacteristic.Type.fromUuid recognizes reach this; unknown UUIDs
         * are logged and dropped.
         */
        public void onCharacteristicChanged(BTLECharacteristic.Type charType, byte[] data);

        /**
         * Called only after a successful RSSI read; a failed read is just logged.
         */
        public void onReadRemoteRssi(int rssi);

        /**
         * Reports whether the CCCD write queued by queueSetNotif succeeded.
         */
        public void onSetNotifResult(BTLECharacteristic.Type charType, boolean success);

    }

    /**
     * If service discovery does not complete within this period, we recover and try again.
     */
    private final static long DISCOVERY_TIMEOUT_SEC = 20;

    /**
     * If we don't connect within this period, we give up.
     */
    private final static long CONNECTING_TIMOUT_SEC = 60;

    /**
     * If we don't disconnect within this time, we close the gatt.
     */
    private final static long DISCONNECTING_TIMEOUT_SEC = 10;

    /**
     * Wait 8 seconds before trying to connect again.
     */
    private final static int RECOVERY_TIMEOUT_SEC = 8;

    /**
     * Recovery wait that interupt() sets for the next RECOVERING state in place of the default 8.
     * Like the other timeouts here it is compared with poll counts, and the code treats each poll
     * as one second (gotoState multiplies polls by 1000 to log milliseconds).
     */
    private final static int RECOVERY_TIME_INTERUPT_SEC = 2;

    /**
     * CONNECT_QUEUE.getFirst() contains the next device that may attempt to connect.
     */
    private final static Array<BluetoothDevice> CONNECT_QUEUE = new Array<BluetoothDevice>();

    /**
     * Used to open the GATT connection and to check whether Bluetooth is enabled on each poll.
     */
    private final Context mContext;

    private final BluetoothDevice mDevice;

    /**
     * Every result goes to this observer.
     */
    private final Observer mObserver;

    /**
     * Its prefix is changed to the current state name on every transition.
     */
    private final Logger logger;

    /**
     * Receives all GATT callbacks for this device and turns them into Events or command responses;
     * stopped on DISCONNECTED entry, and it also supplies getMaxPacketSize.
     */
    private final BTLEGattCallback mBTLEGattCallback;

    /**
     * Scanning is started on entry to any connecting state and stopped on every other transition;
     * its results are only logged when they match this device.
     */
    private final BTLEStackScanner mBTLEStackScanner;

    /**
     * Raises one POLL per tick; restarted on every transition, so each state counts its own polls,
     * and stopped when DISCONNECTED is entered.
     */
    private final RunPoller mPoller;

    /**
     * Read at GATT_CONN in CONNECTING to choose between REQUEST_MTU and going straight to
     * DISCOVERING.
     */
    private final AtomicBoolean mRequestMtu = new AtomicBoolean(false);

    /**
     * Must be accessed inside mustLock
     */
    private class MustLock {
        /**
         * Starts as State_NULL and is replaced only in gotoState.
         */
        State state = new State_NULL();

        /**
         * Set by interupt(true) and read at DISCOVERING entry, which refreshes the GATT cache once
         * and clears it.
         */
        boolean cleanDiscovery = false;

        /**
         * Number of polls the next RECOVERING state will wait: 8 normally, 2 after interupt().
         * Each State_RECOVERING constructor reads it and resets it to 8, so a short wait applies
         * to one recovery only.
         */
        int recoveryTimeMs = RECOVERY_TIMEOUT_SEC;

        /**
         * Total polls spent in each state, keyed by the state's toString, accumulated in gotoState
         * and only used for logging.
         */
        final Map<String, Long> statePolls = new HashMap<String, Long>();
    }

    /**
     * Guards the MustLock fields and serializes event handling; Java monitors are reentrant, so a
     * state may raise events or call gotoState while holding it.
     */
    private final MustLock mustLock = new MustLock();

    /**
     * GATT_CONN, GATT_DISCONN, SERVICES and MTU_RSP come from GATT callbacks, POLL from the
     * poller, CONNECT, DISCONNECT and INTERRUPT from the public methods, READ_RSSI from
     * queueReadRssi, and STATE_ENTRY from gotoState. SERVICES carries a Boolean success flag as
     * its single argument.
     */
    private enum Event {
        GATT_CONN, GATT_DISCONN, POLL, CONNECT, DISCONNECT, INTERRUPT, READ_RSSI, STATE_ENTRY, SERVICES, MTU_RSP;
    }

    /**
     * Represents the current state of the BTLE connection. Subclasses of this class are used to implement the state
     * machine.
     */
    private abstract class State {
        /**
         * POLL events handled by this instance; since every transition creates a new State object,
         * each timeout starts again from zero.
         */
        int polls = 0;

        abstract SensorConnectionState getSensorConnectionState();

        /**
         * Each subclass switches over all events: the ones it does not expect are logged (NULL
         * throws instead), and anything outside its cases reaches an AssertionError default.
         */
        abstract void handleEvent(Event event, Object... args);

        final boolean isConnected() {
            return getSensorConnectionState().isConnected();
        }

        final boolean isDisconnected() {
            return getSensorConnectionState().isDisconnected();
        }

        /**
         * Used by gotoState to decide whether scanning should run.
         */
        public boolean isConnecting() {
            return getSensorConnectionState().isConnecting();
        }

        /**
         * Pre-increment, so the first poll in a state returns 1 and a timeout of N fires on the
         * Nth poll.
         */
        long iterateStateTime() {
            return ++polls;
        }

        @Override
        public abstract String toString();

        // State specific data access

        /**
         * By default, no characteristics are known.
         */
        public BTLECharacteristic getChar(Type charType) {
            // Only states with discovered characteristics override this.
            return null;
        }

        /**
         * By default, no characteristics are known.
         */
        public Map<Type, BTLECharacteristic> copyChars() {
            // Returns a fresh map each time, so callers can change the copy freely.
            return new HashMap<BTLECharacteristic.Type, BTLECharacteristic>();
        }

        /**
         * By default, there is no connected gatt.
         */
        BluetoothGatt getConnectedGatt() {
            // A null result makes the queue methods return QUEUE_DISABLED and makes queued
            // commands return SEND_FAIL_DONE when their turn comes.
            return null;
        }

    }

    /**
     * Only builds the callback, scanner and poller; no connection starts until connect() is
     * called.
     */
    public BTLEGattSM(Context context, BluetoothDevice device, String sensorName, Observer observer) {
        mContext = context;
        mDevice = device;
        mObserver = observer;

        // The sensor name separates log output from several instances.
        logger = new Logger("BTLEGattSM-" + sensorName);
        logger.i("alloc-construct");

        // Connection changes, service results and MTU responses become Events, while read, write,
        // descriptor and RSSI results go to BTLECmdQueue under the same keys the queue methods
        // used when adding the commands.
        mBTLEGattCallback = new BTLEGattCallback() {

            @Override
            protected void onMaxPacketSizeChanged(BluetoothGatt gatt, int maxPacketSize, int gattStatus) {
                final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
                logger.ie(ok, "<< GATT onMaxPacketSizeChanged", BTLEStrings.gattStatus(gattStatus), maxPacketSize);
                // MTU_RSP is raised whatever the status, because REQUEST_MTU moves on to discovery
                // either way; the status is only logged.
                handleEvent(Event.MTU_RSP);
            }

            @Override
            public void onConnectionStateChanged(BluetoothGatt gatt, int gattStatus, int newState) {
                final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
                logger.ie(ok, "<< GATT onConnectionStateChanged", BTLEStrings.gattStatus(gattStatus),
                        BTLEStrings.gattConnectionState(newState));

                // Intermediate states such as connecting or disconnecting raise no event.
                if (newState == BluetoothProfile.STATE_CONNECTED) { // 2 == Connected GATT Server
                    handleEvent(Event.GATT_CONN);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 0 == Disconnected
                    handleEvent(Event.GATT_DISCONN);
                }
            }

            @Override
            public void onServDiscovered(BluetoothGatt gatt, int gattStatus) {
                final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
                // A null service list is treated as empty for logging only.
                final List<BluetoothGattService> gattServices = gatt.getServices();
                final List<BluetoothGattService> services = gattServices == null
                        ? new ArrayList<BluetoothGattService>() : gattServices;
                logger.de(ok, "<< GATT onServDiscovered", BTLEStrings.gattStatus(gattStatus), services.size(),
                        "services");
                // The success flag becomes args[0], which DISCOVERING casts to Boolean.
                handleEvent(Event.SERVICES, ok);
            }

            @Override
            public void onCharRead(BluetoothGatt gatt, UUID uuid, int gattStatus, byte[] charValue) {
                final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
                logger.v("<< GATT onCharRead", BTLEStrings.gattStatus(gattStatus), uuid);
                // Same key as createReadId in queueRead, so the queue can match this value to the
                // pending read.
                final String key0 = createReadId(uuid);
                BTLECmdQueue.onCmdRsp(mDevice, key0, ok, charValue);
            }

            @Override
            public void onCharWrite(BluetoothGatt gatt, UUID uuid, int gattStatus) {
                final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
                logger.v("<< GATT onCharWrite", BTLEStrings.gattStatus(gattStatus), uuid);
                // Must equal the key queueWrite used; otherwise the write command would time out
                // instead of completing.
                final String key0 = createWriteId(uuid);
                BTLECmdQueue.onCmdRsp(mDevice, key0, ok);
            }

            @Override
            public void onDescripWrite(BluetoothGatt gatt, UUID charUuid, UUID descriptorUuid, int gattStatus) {
                final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
                logger.v("<< GATT onDescripWrite", BTLEStrings.gattStatus(gattStatus), charUuid, descriptorUuid);
                // Uses both UUIDs, matching the key that queueSetNotif built for the CCCD write.
                final String key0 = createWriteId(charUuid, descriptorUuid);
                BTLECmdQueue.onCmdRsp(mDevice, key0, ok);
            }

            @Override
            public void onCharChanged(BluetoothGatt gatt, UUID uuid, byte[] charValue) {
                // Notifications do not go through the command queue; they go straight to the
                // observer.
                final BTLECharacteristic.Type charType = BTLECharacteristic.Type.fromUuid(uuid);
                if (charType == null) {
                    logger.e("onCharChanged unrecognized characteristic", uuid);
                } else {
                    mObserver.onCharacteristicChanged(charType, charValue);
                }
            }

            @Override
            public void onRssiRead(BluetoothGatt gatt, int rssi, int gattStatus) {
                final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
                logger.v("<< GATT onRssiRead", BTLEStrings.gattStatus(gattStatus), rssi);
                // Matches the literal key of the RSSI command queued in CONNECTED.
                final String key0 = "RSSI";
                BTLECmdQueue.onCmdRsp(mDevice, key0, ok, rssi);
            }

        };

        // The scanner is started and stopped by gotoState; this parent only logs results for this
        // device.
        mBTLEStackScanner = BTLEStackScanner.create(new BTLEStackScanner.Parent() {

            @Override
            public Context getContext() {
                return mContext;
            }

            @Override
            public void onDiscoveryResult(String sensorName, BluetoothDevice device, int rssi,
                    HardwareConnectorTypes.SensorType sensorType, BTLEAdvData advData) {
                // Results for other devices are ignored.
                if (device.equals(mDevice)) {
                    logger.v("<< BTLEStackScanner onDiscoveryResult", BTLEStrings.device(device));
                }
            }

        });

        // Ticks every 1000 ms. After raising POLL, the poller stops itself if the state is
        // disconnected, which covers a tick that arrives after DISCONNECTED has already been
        // entered.
        mPoller = RunPoller.main(1000, "BTLEGattSM-poll", new Runnable() {

            @Override
            public void run() {
                handleEvent(Event.POLL);

                synchronized (mustLock) {
                    if (mustLock.state.isDisconnected()) {
                        logger.e("run unexpected poll");
                        mPoller.stop();
                    }
                }
            }

        });
    }

    /**
     * Rebuilds the map from the services the gatt currently knows. Unsupported characteristics
     * (BTLECharacteristic.create returned null) are logged and skipped, a null service or
     * characteristic list adds nothing, and when two characteristics share a Type the later one
     * replaces the earlier.
     */
    private static void populateChars(BluetoothGatt gatt, Map<BTLECharacteristic.Type, BTLECharacteristic> chars,
            Logger logger) {
        // Clearing first matters because DISCOVERING fills the same map twice: once on entry from
        // the cache and again after SERVICES.
        chars.clear();
        final List<BluetoothGattService> services = gatt.getServices();
        if (services == null) {
            return;
        }
        for (BluetoothGattService service : services) {
            final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (characteristics == null) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);
                if (btleCharacteristic == null) {
                    final UUID uuid = characteristic.getUuid();
                    logger.d("CHAR unsupported characteristic", uuid);
                } else {
                    final BluetoothGattCharacteristic rawCharacteristic = btleCharacteristic.getRawCharacteristic();
                    final int rawCharacteristicsProperties = rawCharacteristic.getProperties();
                    logger.d("CHAR", btleCharacteristic, BTLEStrings.gattCharacteristicProperties(rawCharacteristicsProperties));
                    chars.put(btleCharacteristic.getType(), btleCharacteristic);
                }
            }
        }
    }

    /**
     * Only the NULL state acts on CONNECT; any later state logs it as unexpected, so a machine
     * that reached DISCONNECTED cannot be restarted.
     */
    public void connect() {
        logger.i("connect");
        handleEvent(Event.CONNECT);
    }

    /**
     * Most states move to DISCONNECTING or straight to DISCONNECTED; DISCONNECTING and
     * DISCONNECTED only log it, and NULL throws AssertionError.
     */
    public void disconnect() {
        logger.i("disconnect");
        handleEvent(Event.DISCONNECT);
    }

    public Set<Type> getAll() {
        synchronized (mustLock) {
            // A key set over a fresh copy, so it does not follow later discovery.
            return mustLock.state.copyChars().keySet();
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Filters a private copy in place, leaving only characteristics whose supportsRead() is true.
     */
    public Set<Type> getReadable() {
        synchronized (mustLock) {
            Map<Type, BTLECharacteristic> copy = mustLock.state.copyChars();
            final Iterator<Entry<Type, BTLECharacteristic>> iter = copy.entrySet().iterator();
            while (iter.hasNext()) {
                if (!iter.next().getValue().supportsRead()) {
                    iter.remove();
                }
            }
            return copy.keySet();
        }
    }

    /**
     * The 2-poll wait and the refresh request are stored before INTERRUPT is raised, because
     * RECOVERING reads recoveryTimeMs in its constructor and DISCOVERING reads cleanDiscovery on
     * entry. A false cleanDiscovery never clears an earlier true. In RECOVERING or WAIT_CONNECT
     * the interrupt changes no state, and the short wait stays pending for the next recovery.
     */
    public void interupt(boolean cleanDiscovery, String reason) {
        logger.i("interupt cleanDiscovery=" + cleanDiscovery, reason);
        synchronized (mustLock) {
            if (cleanDiscovery) {
                mustLock.cleanDiscovery = true;
            }
            mustLock.recoveryTimeMs = RECOVERY_TIME_INTERUPT_SEC;
            handleEvent(Event.INTERRUPT);
        }
    }

    public int getMaxPacketSize() {
        // Comes from the callback, which tracks the size reported with MTU responses.
        return mBTLEGattCallback.getMaxPacketSize();
    }

    public SensorConnectionState getSensorConnectionState() {
        synchronized (mustLock) {
            return mustLock.state.getSensorConnectionState();
        }
    }

    public boolean isConnected() {
        return getSensorConnectionState().isConnected();
    }

    /**
     * The gatt and characteristic are checked under the lock, and the command is built outside it.
     * The Cmd gets a 5 s timeout and 2 retries, and its instance value is the key itself, read
     * back in sendReq.
     */
    public BTLEQueueResult queueRead(final BTLECharacteristic.Type charType) {
        final String ns = charType.name();

        final BTLECharacteristic btleCharacteristic;

        synchronized (mustLock) {
            // Non-null only in CONNECTED, or in DISCOVERING once characteristics are filled.
            final BluetoothGatt gatt = mustLock.state.getConnectedGatt();
            if (gatt == null) {
                logger.i("queueRead no gatt", mustLock.state, ns);
                return BTLEQueueResult.QUEUE_DISABLED;
            }

            btleCharacteristic = mustLock.state.getChar(charType);
            if (btleCharacteristic == null) {
                logger.e("queueRead no char", ns);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }
        }

        // Built from the actual characteristic UUID, so onCharRead produces the same string.
        final String key0 = createReadId(btleCharacteristic.getUuid());

        BTLECmdQueue.addP1(new Cmd(mDevice, key0, key0, 5 * 1000, 2) {

            @Override
            public String toString() {
                return ns;
            }

            // Runs when the queue reaches this command, possibly after a state change, so the gatt
            // is looked up again. SEND_FAIL_DONE means not connected, while SEND_FAIL means the
            // platform rejected the request.
            @Override
            public CmdSendResult sendReq() {
                final BluetoothGatt gatt;
                synchronized (mustLock) {
                    gatt = mustLock.state.getConnectedGatt();
                }

                if (gatt == null) {
                    return CmdSendResult.SEND_FAIL_DONE; // Not connected
                }

                BluetoothGattCharacteristic rawCharacteristic = btleCharacteristic.getRawCharacteristic();

                boolean sendOk = gatt.readCharacteristic(rawCharacteristic);

                if (!sendOk) {
                    logger.e(">> GATT readCharacteristic FAILED", ns);
                    return CmdSendResult.SEND_FAIL;
                }
                logger.d(">> GATT readCharacteristic OK", ns);
                return CmdSendResult.SENT_OK;
            }

            @Override
            protected void onCmdRspOk(Object data) {
                final byte[] charValue = (byte[]) data;
                logger.d("<< GATT readCharacteristic OK", ns);
                mObserver.onCharacteristicRead(charType, true, charValue);
            }

            @Override
            protected void onCmdFail() {
                logger.e("<< GATT readCharacteristic FAILED", ns);
                mObserver.onCharacteristicRead(charType, false, null);
            }

        });

        return BTLEQueueResult.QUEUE_COMMAND_OK;
    }

    public BTLEQueueResult queueSetNotif(BTLECharacteristic.Type charType,
            BTLECommandSetNotifType notificationType) {
        // Defaults to a 5 s timeout and 3 retries.
        return queueSetNotif(charType, notificationType, 5 * 1000, 3);
    }

    public BTLEQueueResult queueSetNotif(final BTLECharacteristic.Type charType,
            final BTLECommandSetNotifType notifType, final int timeoutMS, final int retries) {
        // Label used in log lines, for example "NOTIF-<type>".
        final String ns = notifType + "-" + charType;

        final BTLECharacteristic characteristic;
        final BTLEDescriptor desc;

        synchronized (mustLock) {
            final BluetoothGatt gatt = mustLock.state.getConnectedGatt();
            if (gatt == null) {
                logger.e("queueSetNotif no gatt", mustLock.state, ns);
                return BTLEQueueResult.QUEUE_DISABLED;
            }

            characteristic = mustLock.state.getChar(charType);
            if (characteristic == null) {
                logger.e("queueSetNotif no char", ns);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }

            // Notification settings need the Client Characteristic Configuration descriptor. When
            // it is missing the same CHAR_NOT_FOUND is returned as for a missing characteristic.
            desc = characteristic.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
            if (desc == null) {
                logger.w("queueSetNotif CCCD not found", ns);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }
        }

        // Characteristic plus descriptor UUID, matching createWriteId in onDescripWrite.
        final String cmdKey = createWriteId(characteristic.getUuid(), desc.getUuid());

        // Unlike reads and writes, no instance value is given here.
        BTLECmdQueue.addP1(new Cmd(mDevice, cmdKey, null, timeoutMS, retries) {

            @Override
            public String toString() {
                return ns;
            }

            @Override
            public CmdSendResult sendReq() {
                final BluetoothGatt gatt;
                synchronized (mustLock) {
                    gatt = mustLock.state.getConnectedGatt();
                }

                if (gatt == null) {
                    // Not connected
                    return CmdSendResult.SEND_FAIL_DONE;
                }

                final BluetoothGattDescriptor rawDescriptor = desc.getRawDescriptor();

                byte[] value = null;

                // NOTIF, INDIC and DISABLE map to the standard CCCD byte values.
                switch (notifType) {
                case NOTIF:
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    break;
                case INDIC:
                    value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    break;
                case DISABLE:
                    value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    break;
                }

                // Local notification routing is switched first, then the descriptor value is set,
                // then it is written to the device. The first step that fails returns SEND_FAIL,
                // leaving the later steps undone.
                if (!gatt.setCharacteristicNotification(characteristic.getRawCharacteristic(),
                        notifType.isEnabled())) {
                    logger.e(">> GATT setCharacteristicNotification FAILED", ns);
                    return CmdSendResult.SEND_FAIL;
                }

                if (!rawDescriptor.setValue(value)) {
                    logger.e(">> GATT descriptor.setValue() FAILED");
                    return CmdSendResult.SEND_FAIL;
                }

                if (!gatt.writeDescriptor(rawDescriptor)) {
                    logger.e(">> GATT writeDescriptor FAILED", ns);
                    return CmdSendResult.SEND_FAIL;
                }

                logger.d(">> GATT writeDescriptor OK", ns);
                return CmdSendResult.SENT_OK;
            }

            // Success means the descriptor write callback reported GATT_SUCCESS.
            @Override
            protected void onCmdRspOk(Object data) {
                logger.d("<< GATT writeDescriptor OK");
                mObserver.onSetNotifResult(charType, true);
            }

            @Override
            protected void onCmdFail() {
                logger.e("<< GATT writeDescriptor FAILED");
                mObserver.onSetNotifResult(charType, false);
            }

        });

        return BTLEQueueResult.QUEUE_COMMAND_OK;
    }

    public BTLEQueueResult queueWrite(final BTLECharacteristic.Type charType, final byte[] data,
            final Packet.Type packetType, final int sequenceNo) {
        // Label combining type, packet type and sequence, used only in logs.
        final String ns = charType + "-" + packetType + "-" + sequenceNo;

        final BTLECharacteristic btleCharacteristic;

        synchronized (mustLock) {
            final BluetoothGatt gatt = mustLock.state.getConnectedGatt();
            if (gatt == null) {
                logger.e("queueWrite no gatt", mustLock.state, ns);
                return BTLEQueueResult.QUEUE_DISABLED;
            }
            btleCharacteristic = mustLock.state.getChar(charType);
            if (btleCharacteristic == null) {
                logger.e("queueWrite no char", ns);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }
        }

        // The same key for every write to this characteristic; cmdInstance tells the writes apart.
        final String cmdKey = createWriteId(btleCharacteristic.getUuid());
        // Packs packet type and sequence into one int: ordinal 2 with sequence 37 gives 20000 + 37
        // = 20037. Values stay distinct per type only for sequence numbers 0 to 9999.
        final int cmdInstance = (10 * 1000 * packetType.ordinal()) + sequenceNo;

        BTLECmdQueue.addP1(new Cmd(mDevice, cmdKey, cmdInstance, 5 * 1000, 3) {

            @Override
            public String toString() {
                return ns;
            }

            @Override
            public CmdSendResult sendReq() {
                final BluetoothGatt gatt;
                synchronized (mustLock) {
                    gatt = mustLock.state.getConnectedGatt();
                }

                if (gatt == null) {
                    // Not connected
                    return CmdSendResult.SEND_FAIL_DONE;
                }

                final BluetoothGattCharacteristic rawCharacteristic = btleCharacteristic.getRawCharacteristic();

                final int charProp = rawCharacteristic.getProperties();

                final String ws;

                // PROPERTY_WRITE wins when both flags are set, giving an acknowledged write. When
                // neither is set the error is logged and the write goes ahead with whatever write
                // type the characteristic already has.
                if ((charProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    ws = "ack";
                    rawCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else if ((charProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    ws = "noack";
                    rawCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                } else {
                    ws = "err";
                    logger.e("sendWrite unknown write type", charProp,
                            BTLEStrings.gattCharacteristicProperties(charProp), ns);
                }

                if (!rawCharacteristic.setValue(data)) {
                    logger.e("sendWrite characteristic.setValue() FAILED", ws, ns);
                    return CmdSendResult.SEND_FAIL;
                }

                if (!gatt.writeCharacteristic(rawCharacteristic)) {
                    logger.e(">> GATT writeCharacteristic FAILED", ws, ns);
                    return CmdSendResult.SEND_FAIL;
                }

                // The payload is logged only after the platform accepted it.
                logger.d(">> GATT writeCharacteristic OK", ws, ns, Arrays.toString(data));
                return CmdSendResult.SENT_OK;
            }

            @Override
            protected void onCmdRspOk(Object data) {
                logger.d("<< GATT writeCharacteristic OK");
                mObserver.onCharacteristicWrite(charType, true);
            }

            @Override
            protected void onCmdFail() {
                logger.e("<< GATT writeCharacteristic FAIL");
                mObserver.onCharacteristicWrite(charType, false);
            }

        });

        return BTLEQueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Takes effect the next time CONNECTING receives GATT_CONN; a connection already past that
     * point is unaffected.
     */
    public void setRequestMtu(boolean requestMtu) {
        logger.i("setRequestMtu", requestMtu);
        mRequestMtu.set(requestMtu);
    }

    @Override
    protected void finalize() throws Throwable {
        logger.i("alloc-finalize");
        super.finalize();
    }

    /**
     * @return true if connected and the RSSI read was requested
     */
    boolean queueReadRssi() {
        if (isConnected()) {
            handleEvent(Event.READ_RSSI);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls a no-argument "refresh" method on the runtime BluetoothGatt class through reflection.
     * Any exception during lookup or invocation is printed and the result stays false.
     */
    private boolean bluetoothGattRefresh(final BluetoothGatt gatt) {
        boolean refreshed = false;
        try {
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                refreshed = (Boolean) refresh.invoke(gatt);
                logger.i(refreshed, ">> GATT refresh", refreshed ? "OK" : "FAILED");
            }
        } catch (Exception ignoreXXX) {
            ignoreXXX.printStackTrace();
        }
        return refreshed;
    }

    /**
     * Calls connectGatt with autoConnect false. Both a null gatt and a thrown exception return
     * null, which CONNECTING turns into a RECOVERING state with BTLE_CONNECT_GATT_FAILURE.
     */
    private BluetoothGatt connectGatt(Context context, BluetoothDevice device, BluetoothGattCallback callback) {
        try {
            final BluetoothGatt gatt = device.connectGatt(context, false, callback);
            if (gatt == null) {
                logger.e("connectGatt device.connectGatt() FAILED");
                return null;
            } else {
                logger.i("connectGatt device.connectGatt() OK");
                return gatt;
            }
        } catch (Exception e) {
            logger.e("connectGatt device.connectGatt() THREW", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The state is swapped and poll totals updated under the lock. After that the poller is
     * restarted, this device's queued commands are dropped unless the new state is connected,
     * scanning follows isConnecting, entry code runs, and the observer is told.
     */
    private void gotoState(State newState) {
        synchronized (mustLock) {
            final State prevState = mustLock.state;
            mustLock.state = newState;

            String prevStateStr = prevState.toString();

            // Poll totals are keyed by state name, so all instances of, say, RECOVERING add into
            // one entry.
            Long statePolls = mustLock.statePolls.get(prevStateStr);
            if (statePolls == null) {
                statePolls = 0L;
            }
            statePolls += prevState.polls;
            mustLock.statePolls.put(prevStateStr, statePolls);

            logger.i("gotoState", prevState, ">>", newState);
            // For example, 75 polls in CONNECTING are logged as 75000 ms.
            for (Entry<String, Long> x : mustLock.statePolls.entrySet()) {
                statePolls = x.getValue();
                logger.d("gotoState time in state", x.getKey(),
                        TimePeriod.formatMilliseconds((long) statePolls * 1000, "[M]:[SS]"));
            }
        }

        // Restarted after the lock is released, so the new state counts its polls from zero.
        mPoller.restart(false);

        logger.setPrefix("" + newState.toString());

        // Commands still queued when leaving CONNECTED are removed here, and their callbacks
        // cannot be relied on to report failure.
        if (!newState.isConnected()) {
            int removed = BTLECmdQueue.clearClient(mDevice);
            logger.i("gotoState", newState, removed, "cmds removed from queue");
        }

        // A disconnected state gets no more polls; the poller's own check backs this up.
        if (newState.isDisconnected()) {
            mPoller.stop();
        }

        // Scanning runs in every state reporting CONNECTING, including RECOVERING, WAIT_CONNECT,
        // REQUEST_MTU and DISCOVERING.
        if (newState.isConnecting()) {
            final DiscoveryResultCode code = mBTLEStackScanner.startDiscovery();
            logger.ie(code.success(), "gotoState startDiscovery", code);
        } else {
            logger.i("gotoState stopDiscovery");
            mBTLEStackScanner.stopDiscovery();
        }

        // State specific entry code
        newState.handleEvent(Event.STATE_ENTRY);

        // Entry code may call gotoState itself, as DISCOVERING does when cached characteristics
        // exist. The nested transition, including its observer call, then finishes before this
        // call runs.
        mObserver.onDeviceConnectionStateChanged(newState.getSensorConnectionState());
    }

    /**
     * Every event path funnels here; the current state is read and used under the same lock.
     */
    private void handleEvent(Event event, Object... args) {
        synchronized (mustLock) {
            mustLock.state.handleEvent(event, args);
        }
    }

    /**
     * Opens the GATT connection on entry and waits for the connection callback, at most 60 polls.
     */
    private class State_CONNECTING extends State {
        /**
         * Holds the gatt opened on entry so later events can pass it on to the next state, which
         * disconnects or closes it.
         */
        final AtomicReference<BluetoothGatt> gattRef = new AtomicReference<BluetoothGatt>();

        @Override
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        void handleEvent(Event event, Object... args) {
            switch (event) {
            case CONNECT:
            case READ_RSSI:
            case SERVICES:
            case MTU_RSP:
                logger.e("Unexpected event", event, "in", this);
                break;

            case INTERRUPT:
                // The open gatt is handed to RECOVERING, which disconnects and closes it on entry.
                gotoState(new State_RECOVERING(gattRef.get(), SensorConnectionError.BTLE_INTERUPTED));
                break;

            case STATE_ENTRY:
            synchronized (gattRef) {
                // Runs while the entry event holds mustLock.
                final BluetoothGatt gatt = connectGatt(mContext, mDevice, mBTLEGattCallback);
                gattRef.set(gatt);
            }
                if (gattRef.get() == null) {
                    // With no gatt there is nothing to close, so RECOVERING gets null.
                    gotoState(new State_RECOVERING(null, SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
                }
                break;

            case DISCONNECT:
                gotoState(new State_DISCONNECTING(gattRef.get()));
                break;

            case GATT_CONN:
                BluetoothGatt gatt = gattRef.get();
                if (gatt == null) {
                    logger.e("handleEvent", event, "unexpected gatt null");
                    // A connection callback with no stored gatt is treated as a service discovery
                    // failure.
                    gotoState(new State_RECOVERING(null, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
                } else {
                    // The MTU flag is read only at this moment.
                    if (mRequestMtu.get()) {
                        logger.i("handleEvent", event, "requesting mtu");
                        gotoState(new State_REQUEST_MTU(gatt));
                    } else {
                        gotoState(new State_DISCOVERING_SERVICES(gatt));
                    }
                }
                break;

            case GATT_DISCONN:
                gotoState(new State_RECOVERING(gattRef.get(), SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
                break;

            case POLL:
                // Bluetooth can be disabled in any state
                if (!BTLEChecker.isEnabled(getContext())) {
                    logger.e("Bluetooth is off");
                    gotoState(new State_RECOVERING(null, SensorConnectionError.BTLE_DISABLED));
                    break;
                }

                final long stateTime = iterateStateTime();

                // On the 10th poll this device gives up its place at the head of CONNECT_QUEUE,
                // letting a waiting device start connecting while this attempt continues.
                if (stateTime == 10) {
                    // In case connecting fails, wait 10s then release token
                    synchronized (CONNECT_QUEUE) {
                        logger.w("Releasing connect lock");
                        CONNECT_QUEUE.removeAll(mDevice);
                    }
                } else if (stateTime >= CONNECTING_TIMOUT_SEC) {
                    logger.e(this, "TIMEOUT");
                    gotoState(new State_RECOVERING(gattRef.get(), SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT));
                } else if (stateTime % 5 == 0) {
                    logger.d("Still connecting...");
                }
                break;

            default:
                throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "CONNECTING";
        }
    }

    /**
     * The only state that reports CONNECTED; it owns the gatt and the final characteristic map.
     */
    private class State_CONNECTED extends State {
        final BluetoothGatt gatt;

        /**
         * An unmodifiable view over DISCOVERING's map, which that state no longer changes once it
         * has handed the map over.
         */
        private final Map<Type, BTLECharacteristic> chars;

        private State_CONNECTED(BluetoothGatt gatt, Map<Type, BTLECharacteristic> chars) {
            this.gatt = gatt;
            this.chars = Collections.unmodifiableMap(chars);
        }

        @Override
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTED;
        }

        @Override
        public BTLECharacteristic getChar(Type charType) {
            return chars.get(charType);
        }

        @Override
        public Map<Type, BTLECharacteristic> copyChars() {
            // The EnumMap copy constructor needs a non-empty map when the source is not an
            // EnumMap, and this view is not one, so the empty case uses Type.class instead.
            if (chars.isEmpty()) {
                return new EnumMap<Type, BTLECharacteristic>(Type.class);
            } else {
                return new EnumMap<Type, BTLECharacteristic>(chars);
            }
        }

        @Override
        BluetoothGatt getConnectedGatt() {
            return gatt;
        }

        @Override
        void handleEvent(Event event, Object... args) {
            switch (event) {
            case CONNECT:
            case GATT_CONN:
            case SERVICES:
            case MTU_RSP:
                logger.e("Unexpected event", event, "in", this);
                break;

            case INTERRUPT:
                gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_INTERUPTED));
                break;

            // Releases this device's turn in CONNECT_QUEUE if it still holds one.
            case STATE_ENTRY:
            synchronized (CONNECT_QUEUE) {
                CONNECT_QUEUE.removeAll(mDevice); // release any token held
            }
                break;

            case DISCONNECT:
                gotoState(new State_DISCONNECTING(gatt));
                break;

            case GATT_DISCONN:
                gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
                break;

            case POLL:
            final long stateTime = iterateStateTime();
            // Reports polls since entering CONNECTED: 1 on the first tick, 2 on the second, and so
            // on.
            mObserver.onConnectedPoll(stateTime);
                break;

            case READ_RSSI :
                // Key "RSSI" with no instance, a 2 s timeout and 1 retry. The command uses this
                // state's gatt even if the state has changed by the time it is sent.
                BTLECmdQueue.addP1(new Cmd(mDevice, "RSSI", null, 2 * 1000, 1) {
                    @Override
                    public CmdSendResult sendReq() {
                        final boolean readRemoteRssi = State_CONNECTED.this.gatt.readRemoteRssi();
                        logger.de(readRemoteRssi, ">> GATT readRemoteRssi", ToString.ok(readRemoteRssi));
                        return readRemoteRssi ? CmdSendResult.SENT_OK : CmdSendResult.SEND_FAIL;
                    }

                    @Override
                    protected void onCmdRspOk(Object data) {
                        // data is the Integer passed by onRssiRead.
                        final Integer rssi = (Integer) data;
                        logger.d("<< GATT readRemoteRssi OK", rssi);
                        mObserver.onReadRemoteRssi(rssi);
                    }

                    @Override
                    protected void onCmdFail() {
                        logger.e("<< GATT readRemoteRssi FAILED");
                    }
                });
                break;

            default:
                throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "CONNECTED";
        }
    }

    /**
     * Asks for a larger MTU before service discovery. Every outcome, including failure and
     * timeout, continues to DISCOVERING.
     */
    private class State_REQUEST_MTU extends State {

        final BluetoothGatt gatt;

        protected State_REQUEST_MTU(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        void handleEvent(Event event, Object... args) {
            switch (event) {
            case CONNECT:
            case GATT_CONN:
            case SERVICES:
            case READ_RSSI:
                logger.e("Unexpected event", event, "in", this);
                break;

            case INTERRUPT:
                gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_INTERUPTED));
                break;

            case STATE_ENTRY:
                // requestMtu needs API level 21, so earlier versions skip straight to discovery.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (gatt.requestMtu(512)) {
                        logger.i(">> GATT requestMtu(512) OK");
                    } else {
                        logger.e(">> GATT requestMtu(512) FAIL");
                        // A refused request changes state at once, because no MTU_RSP will arrive.
                        gotoState(new State_DISCOVERING_SERVICES(gatt));
                    }
                } else {
                    gotoState(new State_DISCOVERING_SERVICES(gatt));
                }
            break;

            case DISCONNECT:
                gotoState(new State_DISCONNECTING(gatt));
                break;

            case GATT_DISCONN:
                gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
                break;

            case MTU_RSP:
                gotoState(new State_DISCOVERING_SERVICES(gatt));
                break;

            case POLL:
                final long stateTime = iterateStateTime();

                // Waits DISCONNECTING_TIMEOUT_SEC polls (10) for the MTU response, then continues
                // without it.
                if (stateTime >= DISCONNECTING_TIMEOUT_SEC) {
                    logger.e(this, "TIMEOUT");
                    gotoState(new State_DISCOVERING_SERVICES(gatt));
                } else if (stateTime % 5 == 0) {
                    logger.d("Still requesting mtu...");
                }
                break;

            default:
                throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "REQUEST_MTU";
        }
    }

    /**
     * Fills the characteristic map from the gatt and moves to CONNECTED, starting service
     * discovery only when the cache holds no supported characteristics.
     */
    private class State_DISCOVERING_SERVICES extends State {

        /**
         * Guarded by its own monitor, and passed by reference into CONNECTED.
         */
        final Map<BTLECharacteristic.Type, BTLECharacteristic> chars = new EnumMap<Type, BTLECharacteristic>(
                Type.class);

        final BluetoothGatt gatt;

        public State_DISCOVERING_SERVICES(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public Map<Type, BTLECharacteristic> copyChars() {
            synchronized (chars) {
                if (chars.isEmpty()) {
                    return new EnumMap<Type, BTLECharacteristic>(Type.class);
                } else {
                    return new EnumMap<Type, BTLECharacteristic>(chars);
                }
            }
        }

        @Override
        public BTLECharacteristic getChar(Type charType) {
            synchronized (chars) {
                return chars.get(charType);
            }
        }

        /**
         * Returns the gatt only once at least one characteristic has been filled in, so commands
         * cannot be queued against an empty map.
         */
        @Override
        BluetoothGatt getConnectedGatt() {
            synchronized (chars) {
                if (chars.isEmpty()) {
                    return null;
                } else {
                    return gatt;
                }
            }
        }

        @Override
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        void handleEvent(Event event, Object... args) {
            switch (event) {
            case CONNECT:
            case GATT_CONN:
            case READ_RSSI:
            case MTU_RSP:
                logger.e("Unexpected event", event, "in", this);
                break;

            case INTERRUPT:
                gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_INTERUPTED));
                break;

            // Even with zero supported characteristics the machine still moves to CONNECTED.
            case SERVICES:
                // Callback from discoverServices
                final boolean discoveryOk = (Boolean) args[0];

                if (discoveryOk) {
                    synchronized (chars) {
                        populateChars(gatt, chars, logger);
                    }

                    if (chars.size() > 0) {
                        final Set<Type> types = EnumSet.copyOf(chars.keySet());
                        mObserver.onCharacteristicsDiscovered(types);
                    }

                    gotoState(new State_CONNECTED(gatt, chars));
                } else {
                    gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
                }

                break;

            // A refresh asked for by interupt(true) runs before the cache is read, so
            // populateChars sees services refreshed by the stack.
            case STATE_ENTRY:
            synchronized (mustLock) {
                    if (mustLock.cleanDiscovery) {
                    final boolean refreshed = bluetoothGattRefresh(gatt);
                    logger.ie(refreshed, ">> GATT bluetoothGattRefresh()", refreshed);
                    mustLock.cleanDiscovery = false;
                }
            }

            // If the stack already holds services for this device, the characteristics come from
            // that cache and no discovery round trip happens.
            synchronized (chars) {
                populateChars(gatt, chars, logger);
            }

                if (chars.size() > 0) {

                    logger.i("Pre discovery characteristics found");
                    final Set<Type> types = EnumSet.copyOf(chars.keySet());
                    mObserver.onCharacteristicsDiscovered(types);
                    gotoState(new State_CONNECTED(gatt, chars));

                } else if (gatt.discoverServices()) {
                    logger.i(">> GATT discoverServices() OK");

                } else {
                        logger.e(">> GATT discoverServices() FAIL");
                    gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
                }

                break;

            case DISCONNECT:
                gotoState(new State_DISCONNECTING(gatt));
                break;

            case GATT_DISCONN:
                gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
                break;

            case POLL:
                final long stateTime = iterateStateTime();

                // 20 polls without a SERVICES result leads to recovery.
                if (stateTime >= DISCOVERY_TIMEOUT_SEC) {
                    logger.e(this, "TIMEOUT");
                    gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT));
                } else if (stateTime % 5 == 0) {
                    logger.d("Still discovering...");
                }
                break;

            default:
                throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "DISCOVERING";
        }
    }

    /**
     * Asks the gatt to disconnect and waits for the callback, at most 10 polls; the gatt is closed
     * later in DISCONNECTED.
     */
    private class State_DISCONNECTING extends State {
        private final BluetoothGatt gatt;

        State_DISCONNECTING(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTING;
        }

        @Override
        void handleEvent(Event event, Object... args) {
            switch (event) {
            case CONNECT:
            case GATT_CONN:
            case SERVICES:
            case MTU_RSP:
            case DISCONNECT:
            case INTERRUPT:
            case READ_RSSI:
                logger.e("Unexpected event", event, "in", this);
                break;

            case STATE_ENTRY:
            // Releases any turn this device holds, so waiting devices are not blocked by a device
            // that is shutting down.
            synchronized (CONNECT_QUEUE) {
                CONNECT_QUEUE.removeAll(mDevice); // release any token held
            }

                // The gatt can be null when disconnect() arrives in CONNECTING before connectGatt
                // produced one.
                if (gatt != null) {
                    try {
                        logger.i(">> GATT disconnect");
                        gatt.disconnect();
                    } catch (SecurityException e) {
                        logger.e("handleEvent SecurityException calling disconnect", e);
                    }
                }
                break;

            case POLL:
                final long stateTime = iterateStateTime();

                // After 10 polls the machine finishes the shutdown even without a disconnect
                // callback.
                if (stateTime >= DISCONNECTING_TIMEOUT_SEC) {
                    logger.e(this, "TIMEOUT");
                    gotoState(new State_DISCONNECTED(gatt));
                } else if (stateTime % 5 == 0) {
                        logger.d("Still disconnecting...");
                }
                break;

            case GATT_DISCONN:
                gotoState(new State_DISCONNECTED(gatt));
                break;

            default:
                throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "DISCONNECTING";
        }
    }

    /**
     * End state: its entry closes the gatt and stops the callback, and every later event is only
     * logged.
     */
    private class State_DISCONNECTED extends State {
        final BluetoothGatt deadGatt;

        State_DISCONNECTED(BluetoothGatt deadGatt) {
            this.deadGatt = deadGatt;
        }

        @Override
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTED;
        }

        @Override
        void handleEvent(Event event, Object... args) {
            switch (event) {
            case CONNECT:
            case GATT_CONN:
            case SERVICES:
            case MTU_RSP:
            case GATT_DISCONN:
            case POLL:
            case DISCONNECT:
            case INTERRUPT:
            case READ_RSSI:
                logger.e("Unexpected event", event, "in", this);
                break;

            case STATE_ENTRY:
            synchronized (CONNECT_QUEUE) {
                CONNECT_QUEUE.removeAll(mDevice); // release any token held
            }

                if (deadGatt != null) {
                    logger.i(">> GATT close");
                    // close releases the platform's GATT client for this connection.
                    deadGatt.close();
                }

                System.gc();

                // Stops the callback object, which is not restarted by any state.
                mBTLEGattCallback.stop();
                break;

            default:
                throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "DISCONNECTED";
        }
    }

    /**
     * Tears down a failed gatt, waits a number of polls, then goes back to WAIT_CONNECT to try
     * again.
     */
    private class State_RECOVERING extends State {

        final BluetoothGatt deadGatt;

        final int recoveryTimeSec;

        /**
         * Constructing it already reports the error to the observer and uses up the pending
         * recovery time, before gotoState runs.
         */
        public State_RECOVERING(BluetoothGatt deadGatt, SensorConnectionError error) {
            this.deadGatt = deadGatt;

            synchronized (mustLock) {
                this.recoveryTimeSec = mustLock.recoveryTimeMs;

                /**
                 * Always reset recoveryTimeMs - if someone wants a shorter recovery time they must request it each
                 * time.
                 */
                mustLock.recoveryTimeMs = RECOVERY_TIMEOUT_SEC; // back to standard recovery time
            }

            mObserver.onDeviceError(error);
        }

        @Override
        SensorConnectionState getSensorConnectionState() {
            // Reports CONNECTING, so the observer sees retrying rather than disconnected.
            return SensorConnectionState.CONNECTING;
        }

        @Override
        void handleEvent(Event event, Object... args) {
            switch (event) {
            case CONNECT:
            case GATT_CONN:
            case SERVICES:
            case MTU_RSP:
            case READ_RSSI:
                logger.e("Unexpected event", event, "in", this);
                break;

            // A new interrupt during recovery changes nothing.
            case INTERRUPT:
                // NOP
                break;

            case STATE_ENTRY:
            synchronized (CONNECT_QUEUE) {
                CONNECT_QUEUE.removeAll(mDevice); // release any token held
            }

                // Null when no gatt was opened or it was not passed on, as on BTLE_DISABLED.
                if (deadGatt == null) {
                    break;
                }

                logger.i(">> GATT disconnect");
                deadGatt.disconnect();
                logger.i(">> GATT close");
                deadGatt.close();
            break;

            // The gatt was closed on entry, so DISCONNECTED gets null to avoid closing it twice.
            case DISCONNECT:
                gotoState(new State_DISCONNECTED(null));
                break;

            case POLL:
                final long stateTime = iterateStateTime();
                // Ends after recoveryTimeSec polls: the 8th poll normally, or the 2nd after
                // interupt().
                if (stateTime >= recoveryTimeSec) {
                    logger.i("RECOVERY COMPLETE");
                    gotoState(new State_WAIT_CONNECT());
                }
                break;

            // The gatt is already being torn down, so a late disconnect callback is ignored.
            case GATT_DISCONN:
                // NOP
                break;

            default:
                throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "RECOVERING";
        }
    }

    /**
     * Waits until this device is first in CONNECT_QUEUE and Bluetooth is enabled, then starts
     * CONNECTING.
     */
    private class State_WAIT_CONNECT extends State {
        @Override
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        void handleEvent(Event event, Object... args) {
            switch (event) {
            case CONNECT:
            case GATT_CONN:
            case SERVICES:
            case MTU_RSP:
            case GATT_DISCONN:
            case INTERRUPT:
            case READ_RSSI:
                logger.e("Unexpected event", event, "in", this);
                break;

            case STATE_ENTRY:
            // Removing before adding puts this device at the tail exactly once, so a retrying
            // device waits behind devices already queued.
            synchronized (CONNECT_QUEUE) {
                CONNECT_QUEUE.removeAll(mDevice);
                CONNECT_QUEUE.add(mDevice);
            }
                break;

            case POLL:
                // Counted only so gotoState can log time spent waiting.
                iterateStateTime();

                // Bluetooth can be disabled in any state
                if (!BTLEChecker.isEnabled(getContext())) {
                    // The queue position is kept while Bluetooth is off.
                    logger.e("handleEvent POLL Bluetooth not enabled");
                    break;
                }

                synchronized (CONNECT_QUEUE) {
                    final BluetoothDevice waitConn = CONNECT_QUEUE.getFirst();

                    // An empty queue is logged but still allows connecting, since the code falls
                    // through to gotoState.
                    if (waitConn == null) {
                        logger.e("handleEvent POLL unexpected empty connect queue");
                    } else if (!waitConn.equals(mDevice)) {
                        // Someone else needs to connect - leave them alone!
                        logger.w("handleEvent POLL waiting for", waitConn.getName());
                        break;
                    }
                }

                // Reached when this device is first or the queue is empty; its place in the queue
                // is kept until CONNECTING's 10th poll or a later state's entry.
                gotoState(new State_CONNECTING());
                break;

            case DISCONNECT:
                gotoState(new State_DISCONNECTED(null));
                break;

            default:
                throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "WAIT_CONNECT";
        }
    }

    /**
     * Initial state before connect(): it reports CONNECTING and moves on only on CONNECT.
     */
    private class State_NULL extends State {
        @Override
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        void handleEvent(Event event, Object... args) {
            switch (event) {
            case CONNECT:
                gotoState(new State_WAIT_CONNECT());
                break;

            case GATT_CONN:
            case SERVICES:
            case MTU_RSP:
            case GATT_DISCONN:
            case DISCONNECT:
            case INTERRUPT:
            case READ_RSSI:
                // These events require a gatt or a started connection, which cannot exist before
                // connect().
                throw new AssertionError("Unexpected event " + event + " in " + this);

            case STATE_ENTRY:
                break;

            case POLL:
                iterateStateTime();
                break;

            default:
                throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "NULL";
        }
    }

    // //////////////////////////////////////////////////////////////////
    // Key helpers
    // //////////////////////////////////////////////////////////////////

    private static String createReadId(UUID charUuid) {
        // Paired with onCharRead, which builds the same key from the callback's UUID.
        return "READ-" + charUuid.toString();
    }

    private static String createWriteId(UUID charUuid) {
        // Paired with onCharWrite; all writes to one characteristic share this key.
        return "WRITE-" + charUuid.toString();
    }

    private static String createWriteId(UUID charUuid, UUID descUuid) {
        // Paired with onDescripWrite, for CCCD writes from queueSetNotif.
        return "WRITE-" + charUuid.toString() + "-" + descUuid.toString();
    }

}
