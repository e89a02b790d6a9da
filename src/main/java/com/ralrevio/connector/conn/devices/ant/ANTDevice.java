/*
 * Runs one ANT+ sensor's connection as a small state machine: Ready, Discovering, Requesting,
 * Connected, Recovering and Disconnected. Input comes from public calls such as init and
 * disconnect, discovery callbacks, PCC access results and device-state changes, a one-second
 * poller, and processed packets. Each of these becomes an Event passed to the current State under
 * the ML lock. A state moves on by calling setState, which sends state_exit to the old state,
 * swaps the state in, starts or stops the poller, and posts a connection-state notification when
 * the reported SensorConnectionState changes. The concrete subclass supplies requestAccess and
 * must report its outcome through onRequestAccessResult.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.AsyncTask;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ANTDevice extends BaseDevice {

    /**
     * Counter that tags each notifySensorConnectionStateChanged post, so its "post" and "run" log
     * lines can be matched even when several are queued.
     */
    private final AtomicInteger mPostLogHelper = new AtomicInteger(0);

    /**
     * One node of the state machine. Each subclass maps every Event to a reaction and declares the
     * SensorConnectionState it reports and whether the poller runs while it is current.
     */
    private abstract class State {

        /**
         * Called only from ANTDevice.handleEvent and setState, with ML held. args carries the PCC
         * for request_result_ok and the poll count for poll.
         */
        abstract boolean handleEvent(Event event, Object... args);

        abstract HardwareConnectorEnums.SensorConnectionState getSensorConnectionState();

        /**
         * setState reads this after each transition and restarts the poller when it is true, or
         * stops it when it is false.
         */
        abstract boolean polls();

        public abstract String toString();

        //
        // Common Event Handlers
        //

        boolean ignore(Event event) {
            // For events that are harmless in this state, such as a PCC closing after its access
            // was released. The event is logged at info level and reported as handled.
            L().i("handleEvent ignore", event);
            return true;
        }

        /**
         * For events that this state should never see. The event is logged as an error and false
         * is returned, with no state change.
         */
        boolean unexpected(Event event) {
            L().e("handleEvent unexpected", event);
            return false;
        }

        /**
         * Starts discovery on the observer for this device's network type, with mDiscoveryListener
         * as the target of results. Success is read from the result entry for that same network
         * type. Callers go to Discovering on true and to Recovering on false.
         */
        boolean startDiscovery() {
            L().i(">> DISCOVERER startDiscovery");
            Observer observer = getObserver();
            HardwareConnectorTypes.NetworkType networkType = getConnectionParams().getNetworkType();
            return observer.startDiscovery(mDiscoveryListener, networkType).getResult(networkType).success();
        }
    }

    /**
     * Every input to the state machine. state_exit is sent only by setState to the state being
     * left. Every switch in the states names each value and throws AssertionError in default, so a
     * new value must be added to all six handlers.
     */
    private enum Event {
        poll,
        request_result_ok, request_result_failed,
        disconnect,
        pcc_closed_dead, pcc_searching_tracking, packet_processed,
        discovered,
        state_exit, connect;
    }

    /**
     * Implemented by the subclass to ask the ANT+ plugin for access to this device. The result
     * must come back through onRequestAccessResult, which turns it into request_result_ok or
     * request_result_failed.
     */
    protected abstract void requestAccess(Context context);

    /**
     * Final state after disconnect. It reports DISCONNECTED and does not poll. It has no outgoing
     * transition, so the only work left is to release PCCs that are granted late.
     */
    private class State_Disconnected extends State {

        @Override
        boolean polls() {
            return false;
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case state_exit:
                    return true;
                case pcc_closed_dead:
                    return ignore(event);
                case disconnect:
                case poll:
                case request_result_failed:
                case discovered:
                case connect:
                case packet_processed:
                case pcc_searching_tracking:
                    return unexpected(event);
                // An access request sent before the disconnect can still succeed. The PCC is
                // released so that it is not kept open.
                case request_result_ok:
                    L().i("handleEvent", event);
                    final AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    releaseAccess(antPluginPcc);
                    return true;
                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "Disconnected";
        }
    }

    /**
     * Initial state, set by the MustLock constructor. It waits for the connect event that init
     * sends. disconnect is treated as unexpected here, so the device stays Ready.
     */
    private class State_Ready extends State {

        @Override
        boolean polls() {
            return false;
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                // If startDiscovery fails, the device goes to Recovering, whose poll retries
                // discovery after RECOVER_AFTER_SEC.
                case connect:
                    L().i("handleEvent", event, "go to discovering");
                    if (startDiscovery()) {
                        return setState(new State_Discovering());
                    } else {
                        L().e("handleEvent", event, "startDiscovery FAILED");
                        return setState(new State_Recovering());
                    }
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case disconnect:
                case poll:
                case request_result_failed:
                case discovered:
                    return unexpected(event);
                // No access was requested from this state, but a granted PCC is still released
                // rather than dropped.
                case request_result_ok:
                    final AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    L().e("handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;
                case state_exit:
                    return true;
                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "Ready";
        }

    }

    /**
     * Waits, with the poller running, for mDiscoveryListener to report this device number. It
     * leaves to Requesting on a match and to Disconnected on disconnect.
     */
    private class State_Discovering extends State {

        @Override
        boolean polls() {
            return true;
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                // Each path that leaves Discovering stops discovery here, because setState always
                // sends state_exit to the old state first.
                case state_exit:
                    L().i("handleEvent", event, "stop discovery");
                    getObserver().stopDiscovery(mDiscoveryListener);
                    return true;
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case packet_processed:
                case connect:
                case request_result_failed:
                    return unexpected(event);
                // A late grant that arrives after the device has gone back to Discovering is
                // released, so the PCC is not leaked.
                case request_result_ok:
                    final AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    L().e("handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;
                case disconnect:
                    L().i("handleEvent", event);
                    return setState(new State_Disconnected());
                // Discovery itself has no timeout. The poll only logs a progress line every fifth
                // count, for example at 5, 10 and 15.
                case poll:
                    long pollCountSec = (long) args[0];
                    if ((pollCountSec % 5) == 0) {
                        L().v("handleEvent still", this);
                    }
                    return true;
                // requestAccess runs before the switch to Requesting, but the result is posted
                // through mHandler and handled by handleEvent, which needs the ML lock held here.
                // The result is therefore always seen by Requesting or a later state. The same
                // device may be reported again, through an RSSI change, once the state is
                // Requesting, and that case is logged as unexpected.
                case discovered:
                    L().i("handleEvent", event);
                    L().i(">> PCC requestAccess");
                    requestAccess(getContext());
                    setState(new State_Requesting());
                    return true;
                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "Discovering";
        }

    }

    /**
     * Waits for the result of requestAccess. A PCC moves the device to Connected. A failure, or a
     * poll count above 60, moves it to Recovering.
     */
    private class State_Requesting extends State {

        @Override
        boolean polls() {
            return true;
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case connect:
                case discovered:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case packet_processed:
                    return unexpected(event);
                // A null PCC from onRequestAccessResult arrives here. Recovering waits
                // RECOVER_AFTER_SEC polls and then starts discovery again.
                case request_result_failed:
                    L().e("handleEvent", event);
                    setState(new State_Recovering());
                    return true;
                case disconnect:
                    L().i("handleEvent", event);
                    setState(new State_Disconnected());
                    return true;
                // The PCC is handed to State_Connected, which now owns it and releases it on
                // disconnect, loss or packet timeout.
                case request_result_ok:
                    final AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    L().i("handleEvent", event, className(antPluginPcc));
                    return setState(new State_Connected(antPluginPcc));
                case poll:
                    long pollCountSec = (long) args[0];
                    // The limit is on the poll count passed by the poller. A count of 60 still
                    // waits, and 61 times out. Below that, progress is logged on multiples of 5.
                    if (pollCountSec > 60) {
                        L().e("handleEvent", event, "timeout");
                        setState(new State_Recovering());
                    } else if ((pollCountSec % 5) == 0) {
                        L().i("handleEvent", event, "still", toString());
                    }
                    return true;
                case state_exit:
                    return true;
                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "Requesting";
        }

    }

    /**
     * Holds one or more granted PCCs, keyed by their class. It reports CONNECTED only while every
     * one of them is tracking. It leaves the state, after releasing every PCC, on disconnect, on a
     * DEAD or CLOSED device state, or when no packet has been processed within
     * ANT_PACKET_TIMEOUT_MS.
     */
    private class State_Connected extends State {

        /**
         * Packet silence allowed before a poll gives up the PCCs and goes to Recovering. The value
         * is 60000 ms, which is one minute of uptime.
         */
        private static final long ANT_PACKET_TIMEOUT_MS = 60000;

        /**
         * Pairs a PCC with the last tracking flag that refreshTrackingStates read from it. The
         * flag starts false, so a new item reports CONNECTING until it is checked.
         */
        private class AntPluginItem {
            final AntPluginPcc antPluginPcc;

            boolean tracking = false;

            AntPluginItem(AntPluginPcc antPluginPcc) {
                this.antPluginPcc = antPluginPcc;
            }
        }

        /**
         * Keyed by PCC class, so a second grant of the same class replaces the first. It is
         * guarded by its own monitor, and the state code also runs under ML.
         */
        final Map<Class<? extends AntPluginPcc>, AntPluginItem> antPluginPccItems = new HashMap<>();

        /**
         * Set when the state object is created, so the 60 s packet timeout also covers the time
         * before the first packet arrives.
         */
        long lastPacketTimeMs = TimePeriod.upTimeMs();

        /**
         * Registers the first PCC with the RSSI, device-info and battery receivers, which feed
         * onRssi and processPacket. Because its item starts not tracking, the switch from
         * Requesting reports CONNECTING on both sides, so setState sends no notification.
         */
        public State_Connected(AntPluginPcc antPluginPcc) {
            antPluginPccItems.put(antPluginPcc.getClass(), new AntPluginItem(antPluginPcc));
            mANTReceiverRssi.registerForRssiUpdates(antPluginPcc);
            mANTReceiverDeviceInfo.registerForDeviceInfoUpdates(antPluginPcc);
            mANTReceiverBatteryStatus.registerForBatteryUpdates(antPluginPcc);
        }

        /**
         * Queues releaseAccess for every PCC held. The map itself is not cleared, because the
         * caller always replaces this state right after.
         */
        void releaseAccessAllPccs() {
            L().i("releaseAccessAllPccs");
            synchronized (antPluginPccItems) {
                for (AntPluginItem item : antPluginPccItems.values()) {
                    releaseAccess(item.antPluginPcc);
                }
            }
        }

        /**
         * Reads the current DeviceState of each PCC and updates its tracking flag. It compares the
         * overall state before and after and posts a notification only on a change. For example,
         * one PCC that turns from SEARCHING to TRACKING makes the state go from CONNECTING to
         * CONNECTED. A null device state leaves that item's flag as it was.
         */
        void refreshTrackingStates() {
            synchronized (antPluginPccItems) {
                final HardwareConnectorEnums.SensorConnectionState previousSensorConnectionState =
                        getSensorConnectionState();

                for (AntPluginItem antPluginItem : antPluginPccItems.values()) {
                    final DeviceState deviceState = antPluginItem.antPluginPcc.getCurrentDeviceState();
                    if (deviceState == null) {
                        L().e("refreshTrackingStates getCurrentDeviceState returned null",
                                className(antPluginItem.antPluginPcc));
                        continue;
                    }
                    switch (deviceState) {
                        case SEARCHING:
                            antPluginItem.tracking = false;
                            break;
                        case TRACKING:
                            antPluginItem.tracking = true;
                            break;
                        case DEAD:
                        case CLOSED:
                        case UNRECOGNIZED:
                            L().e("refreshTrackingStates", className(antPluginItem.antPluginPcc), deviceState);
                            antPluginItem.tracking = false;
                            break;
                        default:
                            break;

                    }
                }
                final HardwareConnectorEnums.SensorConnectionState nextSensorConnectionState =
                        getSensorConnectionState();
                if (previousSensorConnectionState != nextSensorConnectionState) {
                    L().i("refreshTrackingStates", previousSensorConnectionState, "to", nextSensorConnectionState);
                    notifySensorConnectionStateChanged(nextSensorConnectionState);
                }
            }
        }

        @Override
        boolean polls() {
            return true;
        }

        /**
         * CONNECTING when any PCC is not tracking, and CONNECTED otherwise. The map always holds
         * at least the PCC passed to the constructor.
         */
        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            synchronized (antPluginPccItems) {
                for (AntPluginItem antPluginItem : antPluginPccItems.values()) {
                    if (!antPluginItem.tracking) {
                        return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
                    }
                }
            }
            return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case state_exit:
                    return true;
                // A DEAD or CLOSED PCC is treated as losing the whole connection. Every PCC is
                // released and the device starts over through Recovering.
                case pcc_closed_dead: {
                    L().e("handleEvent", event);
                    releaseAccessAllPccs();
                    setState(new State_Recovering());
                    return true;
                }
                // This event comes from onDeviceStateChange. The flags are re-read from the PCCs
                // rather than taken from the event, which carries no argument.
                case pcc_searching_tracking:
                    L().i("handleEvent", event);
                    refreshTrackingStates();
                    return true;
                // Only here does a processed packet matter. It pushes back the packet timeout that
                // the poll checks.
                case packet_processed:
                    lastPacketTimeMs = TimePeriod.upTimeMs();
                    return true;
                case disconnect: {
                    L().i("handleEvent", event);
                    releaseAccessAllPccs();
                    setState(new State_Disconnected());
                    return true;
                }
                // Each poll either ends the connection after 60 s of packet silence or re-reads
                // tracking states. A missed device-state callback is therefore noticed within one
                // poll.
                case poll: {
                    if (TimePeriod.upTimeHasElapsed(lastPacketTimeMs, ANT_PACKET_TIMEOUT_MS)) {
                        L().i("handleEvent packet timeout");
                        releaseAccessAllPccs();
                        setState(new State_Recovering());
                    } else {
                        refreshTrackingStates();
                    }
                    return true;
                }

                // A failed extra access request is ignored here, because the PCCs already held
                // keep the connection up.
                case request_result_failed:
                    return ignore(event);
                case connect:
                case discovered:
                    return unexpected(event);
                case request_result_ok: {
                    synchronized (antPluginPccItems) {
                        final AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];

                        // A PCC of a new class adds an item that starts not tracking. The
                        // following refreshTrackingStates settles whether the overall state is
                        // still CONNECTED.
                        AntPluginItem previous = antPluginPccItems.put(antPluginPcc.getClass(),
                                new AntPluginItem(antPluginPcc));

                        if (previous == null) {
                            // AntPluginPcc added - just refresh tracking states
                            L().i("handleEvent", event, "adding", className(antPluginPcc));
                        } else {
                            // Replacing existing AntPluginPcc with the same type (shouldn't happen)
                            L().w("handleEvent", event, "replacing existing", className(antPluginPcc));
                            releaseAccess(previous.antPluginPcc);
                        }
                        refreshTrackingStates();
                        return true;
                    }
                }
                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "Connected";
        }

    }

    /**
     * Poll count that Recovering waits for before it tries discovery again.
     */
    private static final long RECOVER_AFTER_SEC = 5;

    /**
     * Back-off state that is entered after a failure or a lost connection. It never holds a PCC,
     * so any grant that arrives here is released.
     */
    private class State_Recovering extends State {

        @Override
        boolean polls() {
            return true;
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case state_exit:
                    return true;
                case pcc_closed_dead:
                    return ignore(event);
                case pcc_searching_tracking:
                case packet_processed:
                case connect:
                case request_result_failed:
                case discovered:
                    return unexpected(event);
                case disconnect:
                    L().i("handleEvent", event);
                    return setState(new State_Disconnected());
                case poll:
                    long pollCountSec = (long) args[0];
                    // Below the threshold the poll does nothing. When startDiscovery fails, the
                    // device enters a new Recovering state, and setState restarts the poller so
                    // the wait begins again.
                    if (pollCountSec >= RECOVER_AFTER_SEC) {
                        L().i("handleEvent", event, "timeout, go to discovering");
                        if (startDiscovery()) {
                            return setState(new State_Discovering());
                        } else {
                            L().e("handleEvent", event, "startDiscovery FAILED");
                            return setState(new State_Recovering());
                        }
                    }
                    return true;
                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    L().e("handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;
                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override
        public String toString() {
            return "Recovering";
        }

    }

    /**
     * Holds the current state. All reads and writes of state happen inside synchronized (ML),
     * which is also the lock that serializes every event.
     */
    private class MustLock {
        State state;

        public MustLock() {
            state = new State_Ready();
        }
    }

    private final MustLock ML = new MustLock();

    /**
     * Callbacks for PCC state changes, access results and connection-state notifications are
     * posted here, so they run outside the caller's thread and in the order they were posted.
     */
    private final Handler mHandler = Handler.main("ANTDevice");

    /**
     * The battery and device-info receivers are built here, because they need the sensor type from
     * the parameters. Both send their packets into processPacket, so battery and device-info
     * packets also reset the Connected packet timeout.
     */
    protected ANTDevice(Context context,
                        ANTSensorConnectionParams connectionParams,
                        Observer observer) {
        super(context, connectionParams, observer);

        final ANTSensorType antSensorType = connectionParams.getAntSensorType();

        mANTReceiverBatteryStatus = new ANTReceiverBatteryStatus(antSensorType) {
            @Override
            protected Logger L() {
                return ANTDevice.this.L();
            }

            @Override
            protected void processPacket(BatteryStatePacket batteryStatePacket) {
                ANTDevice.this.processPacket(batteryStatePacket);
            }
        };

        mANTReceiverDeviceInfo = new ANTReceiverDeviceInfo(antSensorType) {
            @Override
            protected Logger L() {
                return ANTDevice.this.L();
            }

            @Override
            protected void processPacket(Packet packet) {
                ANTDevice.this.processPacket(packet);
            }
        };

    }

    /**
     * The effect depends on the state. Discovering, Requesting, Recovering and Connected go to
     * Disconnected, and Connected releases its PCCs first. Ready and Disconnected only log the
     * event.
     */
    @Override
    public void disconnect() {
        L().i("disconnect");
        handleEvent(Event.disconnect);
    }

    public ANTSensorConnectionParams getANTSensorConnectionParams() {
        return (ANTSensorConnectionParams) getConnectionParams();
    }

    /**
     * Takes ML, so the value matches the state at the moment of the call. In Connected it also
     * reflects the tracking flags.
     */
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        synchronized (ML) {
            return ML.state.getSensorConnectionState();
        }
    }

    public final int getDeviceNumber() {
        return getANTSensorConnectionParams().getDeviceNumber();
    }

    /**
     * Must be called once to start the device. The helpers are registered before connect, so that
     * they exist for the first connection-state notification.
     */
    @Override
    public void init() {
        L().i("init");
        final ANTSensorConnectionParams antSensorConnectionParams = getANTSensorConnectionParams();
        registerHelper(new DeviceInfo_Helper(getContext(), antSensorConnectionParams.getId(), mHelperObserver));
        registerHelper(new Batt_Helper(mHelperObserver));

        handleEvent(Event.connect);
    }

    //
    // ANT Listener
    //

    protected final AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {

        // Runs on the plugin's thread. A null state is dropped before anything is posted.
        @Override
        public void onDeviceStateChange(final DeviceState deviceState) {
            if (deviceState == null) {
                L().e("<< PCC onDeviceStateChange deviceState null");
                return;
            }

            L().i("<< PCC onDeviceStateChange", deviceState);
            L().i(">> HANDLER onDeviceStateChange", deviceState);

            // Only SEARCHING, TRACKING, DEAD and CLOSED become events. Other states are logged on
            // arrival and then ignored.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    L().i("<< HANDLER onDeviceStateChange", deviceState);
                    switch (deviceState) {
                        case SEARCHING:
                        case TRACKING:
                            handleEvent(Event.pcc_searching_tracking);
                            break;
                        case DEAD:
                        case CLOSED:
                            handleEvent(Event.pcc_closed_dead);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

    };

    /**
     * Copies each RSSI reading into the connection parameters. The receiver is registered for a
     * PCC only by the State_Connected constructor.
     */
    private final ANTReceiverRssi mANTReceiverRssi = new ANTReceiverRssi() {

        @Override
        protected Logger L() {
            return ANTDevice.this.L();
        }

        @Override
        protected void onRssi(final int rssi) {
            getConnectionParams().setRssi(rssi);
        }

    };

    private final ANTReceiverDeviceInfo mANTReceiverDeviceInfo;

    private final ANTReceiverBatteryStatus mANTReceiverBatteryStatus;

    /**
     * Called by the subclass when requestAccess completes. Only whether antPluginPcc is null
     * decides between request_result_ok and request_result_failed.
     */
    protected final void onRequestAccessResult(final AntPluginPcc antPluginPcc,
                                               final RequestAccessResult requestAccessResult,
                                               final DeviceState initialDeviceState) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (antPluginPcc != null) {
                    handleEvent(Event.request_result_ok, antPluginPcc);
                } else {
                    handleEvent(Event.request_result_failed);
                }
            }
        });
    }

    //
    // Poll
    //

    private final Poller mPoller = new Poller(1000, "ANTDevice") {
        @Override
        protected void onPoll() {
            // Runs every 1000 ms while the current state polls. The poll count from the poller is
            // passed on as args[0], which the states cast to long.
            handleEvent(Event.poll, mPoller.getPollCountSec());
        }
    };

    //
    // Discovery
    //

    private final DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onDeviceDiscovered(ConnectionParams connectionParams) {
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {
            handleDiscoveryResult(connectionParams);
        }

        // Both discovery and RSSI-change callbacks come here. A match is made on device number
        // alone, so repeated RSSI updates can send discovered more than once.
        private void handleDiscoveryResult(ConnectionParams connectionParams) {
            if (connectionParams instanceof ANTSensorConnectionParams) {
                ANTSensorConnectionParams antSensorConnectionParams = (ANTSensorConnectionParams) connectionParams;
                ANTSensorConnectionParams wantToConnectConnectionParams =
                        (ANTSensorConnectionParams) getConnectionParams();
                if (antSensorConnectionParams.getDeviceNumber() == wantToConnectConnectionParams.getDeviceNumber()) {
                    L().i("<< DISCOVERER onDeviceDiscovered", connectionParams);
                    handleEvent(Event.discovered);
                }
            } else {
                L().e("handleDiscoveryResult unexpected class", connectionParams.getClass().getSimpleName());
            }
        }

        @Override
        public String toString() {
            return getConnectionParams().toString();
        }

    };

    /**
     * The base class handles the packet first. The event that follows matters only in Connected
     * and is logged as unexpected in other states.
     */
    @Override
    protected void processPacket(Packet packet) {
        super.processPacket(packet);
        handleEvent(Event.packet_processed);
    }

    /**
     * Entry point for every event. Holding ML across the whole dispatch means each event,
     * including any setState it triggers, runs to the end before the next one starts.
     */
    private void handleEvent(Event event, Object... args) {
        synchronized (ML) {
            ML.state.handleEvent(event, args);
        }
    }

    /**
     * Posts the change to mHandler. There the CharacteristicHelpers are told first, and the
     * observer is told after them.
     */
    private void notifySensorConnectionStateChanged(final HardwareConnectorEnums.SensorConnectionState state) {
        final int postId = mPostLogHelper.getAndIncrement();
        L().d(">> HANDLER notifySensorConnectionStateChanged", state, "#" + postId);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                L().d("<< HANDLER notifySensorConnectionStateChanged", state, "#" + postId);

                for (CharacteristicHelper helper : mHelpers.values()) {
                    helper.onDeviceConnectionStateChanged(state);
                }

                getObserver().onDeviceConnectionStateChanged(ANTDevice.this, state);
            }
        });
    }

    /**
     * Calls releaseAccess on the PCC in a pool thread and logs how long it took. This keeps the
     * call outside the ML lock held by the caller.
     */
    private void releaseAccess(final AntPluginPcc antPluginPcc) {
        L().i(">> AsyncTask executeOnExecutor in releaseAccess", className(antPluginPcc));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                L().i("<< AsyncTask doInBackground in releaseAccess");
                long timeStart = TimePeriod.upTimeMs();
                L().i(">> PCC releaseAccess", className(antPluginPcc));
                antPluginPcc.releaseAccess();
                L().v("releaseAccess took", TimePeriod.upTimeMs() - timeStart, "ms");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Always returns true, and callers return that value from their handlers. ML is taken again
     * here, which is allowed because Java monitors are re-entrant for the thread that already
     * holds them from handleEvent.
     */
    private boolean setState(State state) {
        synchronized (ML) {
            // The old state runs its exit step first. For example, Discovering stops discovery
            // before its replacement becomes current.
            handleEvent(Event.state_exit);

            // Both values are read before the swap. Going from Requesting (CONNECTING) to
            // Recovering (CONNECTING) posts nothing, while going to Disconnected posts
            // DISCONNECTED.
            final HardwareConnectorEnums.SensorConnectionState prev = ML.state.getSensorConnectionState();
            final HardwareConnectorEnums.SensorConnectionState next = state.getSensorConnectionState();

            L().i("setState", ML.state, "to", state);
            ML.state = state;

            L().setPrefix(state.toString());

            // The poller is also restarted when the new state replaces one of the same kind, as
            // when Recovering moves to a new Recovering.
            if (state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }

            if (prev != next) {
                notifySensorConnectionStateChanged(next);
            }
            return true;
        }
    }

    /**
     * Null-safe short class name that is used only in log lines.
     */
    private static String className(AntPluginPcc antPluginPcc) {
        if (antPluginPcc != null) {
            return antPluginPcc.getClass().getSimpleName();
        } else {
            return "null";
        }

    }

    //
    // Characteristics
    //

    private final CharacteristicHelper.Observer mHelperObserver = new CharacteristicHelper.Observer() {

        @Override
        public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
            return ANTDevice.this.getCurrentCapability(capabilityType);
        }

        @Override
        public ProductType getProductType() {
            return ANTDevice.this.getProductType();
        }

        // True only in Connected while every PCC is tracking. Every other state reports something
        // other than CONNECTED.
        @Override
        public boolean isConnected() {
            return ANTDevice.this.getConnectionState() == HardwareConnectorEnums.SensorConnectionState.CONNECTED;
        }

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
            ANTDevice.this.getObserver().onNewCapabilityDetected(ANTDevice.this, capabilityType);
        }

    };

    /**
     * Lets subclasses create their own CharacteristicHelpers with the same observer that init
     * uses.
     */
    protected CharacteristicHelper.Observer getHelperObserver() {
        return mHelperObserver;
    }

}
