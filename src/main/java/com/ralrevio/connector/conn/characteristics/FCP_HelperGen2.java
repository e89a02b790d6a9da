/*
 * Runs a firmware upgrade over the firmware control point as a state machine. upgradeFirmware
 * either uses a firmware file that is already on disk or downloads it first, then loads the image
 * for the opposite A/B side. Depending on the product type, it sends the init-transfer request at
 * once, or it first waits for the device to reconnect and, if needed, for the connection to be
 * reconfirmed. After the device accepts the init request, each data-packet response triggers the
 * next encoded packet until the end-transfer response, which is followed by a reboot request.
 * Packet, download and confirmation callbacks and a poller all feed handleEvent, which dispatches
 * to the current State while holding the single lock object that owns all shared state.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The Helper abstracts the flash routines and the state machine that runs them.
 */
class FCP_HelperGen2 extends FCP_Helper {

    /**
     * Its prefix is switched to the current state's toString() in setState, so every log line
     * shows the state it came from.
     */
    private final Logger logger = new Logger(EXCLUSIVE_MODE_ID);

    /**
     * This is also the owner name passed to requestExclusiveMode/releaseExclusiveMode and the
     * poller name. It is a compile-time constant, so it already has its value when the logger
     * above is initialized.
     */
    private static final String EXCLUSIVE_MODE_ID = "FCP_HelperGen2";

    /**
     * Capacity of the buffer that sendDataPacket hands to the firmware encoder for each write.
     */
    public static final int WF_WFCP_MAX_PACKET_SIZE = 20;

    /**
     * RESTARTING fails with DEVICE_CONNECTION_ERROR once the poller's second count reaches this
     * value without a device_connected event.
     */
    private static final long RESTARTING_TIMEOUT_SEC = 30;

    private final Context mContext;

    /**
     * Only used after a successful end-transfer response, to toggle the radio off and on before
     * returning to READY.
     */
    private final BTLEToggler mBtleToggler;

    /**
     * Inputs of the state machine. Every State's switch names each constant explicitly, and an
     * unlisted constant would reach the default branch and throw AssertionError.
     */
    private enum Event {
        user_upgrade,

        user_cancel,

        download_complete,

        download_progress,

        download_failed,

        /**
         * Comes from onDeviceConnected. Only RESTARTING acts on it; the other states ignore it or
         * log it as unexpected.
         */
        device_connected,

        device_disconnected,

        /**
         * The three *_req_rsp events come from processPacket and carry the response packet as
         * their first argument.
         */
        init_transfer_req_rsp,

        data_packet_req_rsp,

        end_transfer_req_rsp,

        /**
         * Fired by mPoller, which only runs while the current state reports an upgrade in
         * progress.
         */
        timer_tick,

        /**
         * Delivered by setState to the state it was given. Every state's handler treats it as a
         * no-op.
         */
        entry,

        /**
         * Both confirmation events come from mConfirmConnectionListener, which is registered only
         * when RESTARTING moves to RECONFIRMING_CONNECTION.
         */
        confirmation_accepted,

        confirmation_failed,
    }

    /**
     * A state answers events and progress queries. handleEvent returns a result for user_upgrade,
     * and DOWNLOADING also returns USER_CANCELLED for user_cancel. Every other combination returns
     * null.
     */
    private abstract class State {

        /**
         * Handle the specified event.
         */
        abstract FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args);

        @Override
        public abstract String toString();

        /**
         * READY returns -1. The other states return a percent, either a fixed 0 or 100, or their
         * own last notified value.
         */
        public abstract int getFirmwareDownloadProgress();

        public abstract int getFirmwareFlashProgress();

        /**
         * Only READY overrides this to false. setState uses the value to decide whether the poller
         * runs.
         */
        public boolean isFirmwareUpgradeInProgress() {
            return true;
        }
    }

    /** The what must be locked - all the persistent state. */
    private class MustLock {

        /**
         * Starts as READY, so the constructor's setState(new State_READY()) finds the same class
         * and does not start the poller.
         */
        State state = new State_READY();

        /**
         * Set only by a successful reservation in prepareRestart and cleared only in
         * gotoReadyState. While it is set, another prepareRestart returns
         * UPGRADE_ALREADY_IN_PROGRESS.
         */
        WBFirmware firmware;

        /**
         * Counts failed init-transfer responses for the current upgrade. It is reset to 0 in
         * gotoReadyState.
         */
        int initTransferReqAttempts;

        /**
         * Returned by getLastFirmwareResult. upgradeFirmware clears it on a successful start, and
         * gotoReadyState sets it to the final outcome.
         */
        FirmwareUpgrade.FirmwareUpgradeResult lastResult;

        /**
         * Reserved in startDownload. It is cleared on download_complete before prepareRestart
         * runs, and gotoReadyState clears it and cancels it.
         */
        AsyncFileDownload firmwareDownload; // Non-null while downloading

        /**
         * Passed to FCPR_InitDataTansferPacket.encodeRequest. It is replaced whenever
         * processPacket sees a newer device-info packet.
         */
        FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;

        /**
         * Source of the running firmware side for prepareRestart. While it is null,
         * getCurrentFirmwareLocation reports UNKNOWN.
         */
        FirmwareRevisionPacket firmwareRevisionPacket;
    }

    /**
     * handleEvent holds this monitor for the whole of every state handler. The nested
     * synchronized(lock) blocks inside handlers still proceed because Java monitors are reentrant.
     */
    private final MustLock lock = new MustLock(); /* How it must be locked. */

    /**
     * Drives timer_tick. setState restarts it on each change into an in-progress state and stops
     * it on entering READY, and the states read its poll counts for logging, timeouts and timing.
     */
    private final RunPoller mPoller = RunPoller.main(1000, EXCLUSIVE_MODE_ID, new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    private FCP_Helper.Observer getFcpObserver() {
        return getObserver();
    }

    /**
     * Stores the device-info and revision packets known at construction so that prepareRestart and
     * the init request can use them before processPacket delivers newer ones.
     */
    public FCP_HelperGen2(FCP_Helper.Observer observer, BTLECharacteristic.Type cpType, 
                          Context context, FCPR_ReadDeviceInfoPacket readDeviceInfoPacket,
                          FirmwareRevisionPacket firmwareRevisionPacket) {

        super(observer, cpType);

        mContext = context;
        mBtleToggler = new BTLEToggler(mContext, 1000);

        // The check runs after super() and after the toggler is built, so a wrong characteristic
        // type still throws AssertionError from the constructor.
        if (!cpType.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characteristic type " + cpType);
        }
        
        lock.readDeviceInfoPacket = readDeviceInfoPacket;
        lock.firmwareRevisionPacket = firmwareRevisionPacket;

        // lock.state is already READY, so no transition happens: the poller stays stopped and only
        // the no-op entry event is delivered.
        setState(new State_READY());
    }

    @Override
    protected void onDeviceNotConnected() {
        logger.i("onDeviceNotConnected");
        // Each state decides what a disconnect means. READY and RESTARTING ignore it, and the
        // other states fail the upgrade with DEVICE_CONNECTION_ERROR.
        handleEvent(Event.device_disconnected);
    }

    @Override
    protected void onDeviceConnected() {
        logger.i("onDeviceConnected");
        handleEvent(Event.device_connected);
    }

    @Override
    protected void clearListeners() {

    }

    @Override
    public void processPacket(Packet packet) {

        // Firmware-transfer responses become events that carry the packet. The two info packets
        // are only stored, and any other packet type is ignored.
        switch (packet.getType()) {
            case FCPR_InitDataTansferPacket:
                logger.v("processPacket", packet);
                handleEvent(Event.init_transfer_req_rsp, packet);
                break;
            case FCP_PacketResponsePacket:
                logger.v("processPacket", packet);
                handleEvent(Event.data_packet_req_rsp, packet);
                break;
            case FCPR_EndTransferPacket:
                logger.v("processPacket", packet);
                handleEvent(Event.end_transfer_req_rsp, packet);
                break;
            // Storing these without an event means a later sendInitTransferRequest or
            // prepareRestart sees the most recent values.
            case FCPR_ReadDeviceInfoPacket:
                synchronized (lock) {
                    lock.readDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                }
                break;
            case FirmwareRevisionPacket:
                synchronized (lock) {
                    lock.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion updateTo) {

        // user_upgrade always yields a non-null result: READY computes one, and every other state
        // returns UPGRADE_ALREADY_IN_PROGRESS.
        FirmwareUpgrade.FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, updateTo);
        // On a successful start, lastResult is cleared so that getLastFirmwareResult no longer
        // reports the previous run. A failure such as BUSY is recorded even when no transition
        // happened.
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }

        return result;
    }

    @Override
    public void cancelFirmwareUpgrade() {
        logger.i("cancelFirmwareUpgrade");
        // The value returned by DOWNLOADING for this event is discarded here. Callers learn the
        // outcome through the observer notifications and getLastFirmwareResult.
        handleEvent(Event.user_cancel);
    }

    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (lock) {
            return lock.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (lock) {
            // The three progress queries read the current state under the lock, so they never see
            // a state halfway through a transition.
            return lock.state.isFirmwareUpgradeInProgress();
        }
    }

    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (lock) {
            return lock.state.getFirmwareDownloadProgress();
        }
    }

    @Override
    public int getFirmwareFlashProgess() {
        synchronized (lock) {
            return lock.state.getFirmwareFlashProgress();
        }
    }

    /**
     * Common exit for success and every failure. It switches to READY first, which stops the
     * poller, then clears the upgrade's shared fields, cancels any pending download, records the
     * result and releases exclusive mode.
     */
    private void gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult result) {
        logger.ie(result.success(), "gotoReadyState", result);
        setState(new State_READY());

        AsyncFileDownload firmwareDownload;
        synchronized (lock) {
            lock.firmware = null;
            // The download reference is taken and cleared under the lock, and the download is
            // cancelled afterwards through the local copy.
            firmwareDownload = lock.firmwareDownload;
            lock.firmwareDownload = null;
            lock.lastResult = result;
            lock.initTransferReqAttempts = 0;
        }

        if (firmwareDownload != null) {
            // The resulting CANCELLED callback, if any, is ignored by onDownloadFailed, so it
            // cannot re-enter the state machine with a failure.
            firmwareDownload.cancel();
        }

        GoogleAnalytics.firmwareUpgradeResultCp(mContext, getObserver().getProductType(), result.name());

        // false means a failed release does not throw. Exclusive mode may already have been
        // released, for example by RESTARTING before a reconfirmation, or never acquired.
        releaseExclusiveMode(false); // just incase
    }

    /**
     * Single entry point for all events. It serializes them on the lock and returns whatever the
     * current state's handler returns.
     */
    private FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
        synchronized (lock) {
            // timer_tick is left out of this log because the poller fires it repeatedly.
            if (event != Event.timer_tick) {
                logger.v("handleEvent", event, "in", lock.state);
            }
            return lock.state.handleEvent(event, args);
        }
    }

    /**
     * @param wFirmware wahoo FW file
     */
    private FirmwareUpgrade.FirmwareUpgradeResult prepareRestart(File wFirmware) {
        // Loads the firmware image for the side not currently running and reserves it in
        // lock.firmware. On success the image is ready for sendInitTransferRequest and
        // sendDataPacket. Each failure maps to its own result, and the caller must send the
        // upgrade back to READY.
        logger.i("prepareRestart", wFirmware);

        FirmwareUpgrade.FirmwareUpgradeResult result;

        // A disconnected device fails at once with DEVICE_CONNECTION_ERROR, before the file is
        // parsed.
        if (!getFcpObserver().isConnected()) {
            logger.e("prepareRestart device is not connected");
            result = FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        } else {
            // The target is the opposite of the running side, so a device reporting A_SIDE is
            // flashed on B_SIDE. Only A_SIDE or B_SIDE targets go on; any other value gives
            // INVALID_TARGET_LOCATION_AB.
            FirmwareLocation targetLocation = getCurrentFirmwareLocation().opposite();

            if ((targetLocation == FirmwareLocation.A_SIDE)
                    || (targetLocation == FirmwareLocation.B_SIDE)) {

                // The boolean tells the package whether the A-side image is wanted. A null package
                // means the file could not be parsed.
                WBFirmwarePackage wbFirmwarePackage = WBFirmwarePackage.fromFile(wFirmware,
                        targetLocation == FirmwareLocation.A_SIDE);

                if (wbFirmwarePackage == null) {
                    logger.e("prepareRestart package creation from file FAILED", wFirmware);
                    result = FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
                } else {
                    logger.i("upgradeFirmware package creation from file OK", targetLocation);

                    // The encrypted image is preferred, and the plain image is used only if no
                    // encrypted one exists.
                    WBFirmware firmware = wbFirmwarePackage.getFirmwareEncrypted();
                    if (firmware == null) {
                        logger.e("prepareRestart encrypted not found, using plain");
                        firmware = wbFirmwarePackage.getFirmwarePlain();
                    }

                    if (firmware == null) {
                        logger.e("prepareRestart neither encrypted not plain firmware found");
                        result = FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
                    } else {
                        boolean reserved;
                        // The null check and the store happen under the same lock, so only one
                        // caller can reserve the firmware slot at a time.
                        synchronized (lock) {
                            reserved = (lock.firmware == null);
                            if (reserved) {
                                lock.firmware = firmware;
                            }
                        }

                        if (reserved) {
                            // Rewinds the image so that the first sendDataPacket encodes from its
                            // start.
                            firmware.resetCodePointer();
                            result = FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
                        } else {
                            logger.e("prepareRestart firmware procedure already in progress");
                            result = FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                        }
                    }
                }
            } else {
                logger.e("prepareRestart invalid target firmware location", targetLocation);
                result = FirmwareUpgrade.FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
            }
        }
        return result;
    }

    /**
     * @param url      download URL
     * @param location downloaded destination file
     */
    private FirmwareUpgrade.FirmwareUpgradeResult startDownload(String url, File location) {
        logger.i("startDownload", url, location);

        // Every callback is turned into an event for the current state. A progress value of 42
        // becomes download_progress with 42 as its argument.
        AsyncFileDownload download = new AsyncFileDownload(url, location, mContext, new AsyncFileDownload.Observer() {

            @Override
            public void onDownloadProgressChanged(AsyncFileDownload download, int progressPercent) {
                logger.i("onDownloadProgressChanged", progressPercent);
                handleEvent(Event.download_progress, progressPercent);
            }

            @Override
            public void onDownloadFailed(AsyncFileDownload download, AsyncDownload.AsyncDownloadError error) {
                logger.i("onDownloadFailed", error);

                switch (error) {
                    // Cancellation only happens from user_cancel or gotoReadyState, which have
                    // already left DOWNLOADING, so it is not reported again.
                    case CANCELLED:
                        break;
                    case SERVER_ERROR:
                        // The failure result travels as the event argument, and DOWNLOADING passes
                        // it on to the observer and to gotoReadyState.
                        handleEvent(Event.download_failed,
                                FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(Event.download_failed,
                                FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                        break;
                    default:
                        // Any other error constant is treated as impossible.
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }

            @Override
            public void onDownloadComplete(AsyncFileDownload download, File file) {
                logger.i("onDownloadComplete", file);
                handleEvent(Event.download_complete, file);
            }
        });

        // Only one download may be in flight. A second call while one is stored returns
        // UPGRADE_ALREADY_IN_PROGRESS without starting anything.
        boolean reserved;
        synchronized (lock) {
            reserved = (lock.firmwareDownload == null);
            if (reserved) {
                lock.firmwareDownload = download;
            }
        }

        if (reserved) {
            // If begin() fails, the reservation stays in place until the caller's gotoReadyState
            // clears and cancels it.
            if (download.begin().success()) {
                return FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
            } else {
                logger.e("startDownload the request to start download FAILED");
                return FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            logger.e("startDownload download already in progress");
            return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }

    /** @return the firmware location reported by the FirmwareRevisionPacket, or UNKNOWN if none was received */
    private FirmwareLocation getCurrentFirmwareLocation() {
        // Reads the revision packet under the lock, because processPacket may replace it from
        // another thread.
        synchronized (lock) {
            if (lock.firmwareRevisionPacket != null) {
                return lock.firmwareRevisionPacket.getCurrentFirmwareLocation();
            }

            logger.e("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
            return FirmwareLocation.UNKNOWN;
        }
    }

    /**
     * Encodes and writes the next packet of the firmware.
     *
     * @return the block percent for a data packet, otherwise null
     */
    private Integer sendDataPacket(WBFirmware firmware) {
        Integer percentComplete = null;

        // A new 20-byte buffer is allocated for each packet. encodeDataPacket fills it with the
        // next packet and returns the opcode that selects how the packet is handled below.
        ByteBuffer dataPacketBuffer = ByteBuffer.allocate(WF_WFCP_MAX_PACKET_SIZE);
        byte opcode = firmware.encodeDataPacket(dataPacketBuffer);
        FCP_Packet.FCP_OpCode fcpOpcode = FCP_Packet.FCP_OpCode.fromCode(opcode);

        // Only these four opcodes are written to the device. Any other opcode is logged, nothing
        // is sent, and null is returned.
        switch (fcpOpcode) {
            case DATA_PACKET:
                // Only DATA_PACKET reports progress. Its falling through into the shared send code
                // is intentional.
                percentComplete = firmware.blockPercent();
                // intentional fall thru
            case DATA_BLOCK_START:
            case DATA_BLOCK_END:
            case END_TRANSFER:
                // The encoder leaves the buffer position after its last byte. If it wrote 14
                // bytes, the array has 14 entries, the position is rewound to 0, and bytes 0 to 13
                // are copied.
                byte[] byteArray = new byte[dataPacketBuffer.position()];
                ((Buffer) dataPacketBuffer).position(0);
                for (int i = 0; i < byteArray.length; i++) {
                    byteArray[i] = dataPacketBuffer.get();
                }

                // The response to this write comes back through processPacket and drives the next
                // call from FLASHING.
                executeWriteCommand(byteArray, Packet.Type.FCP_DataPacket);
                break;
            default:
                logger.e("sendDataPacket unexpected opcode", fcpOpcode, opcode);
        }

        return percentComplete;
    }

    private void sendInitTransferRequest() {
        logger.i("sendInitTransferRequest");

        // Both fields are read under the lock. lock.firmware must already be set by
        // prepareRestart, because its base address and encrypted flag go into the request.
        FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;
        WBFirmware firmware;
        synchronized (lock) {
            readDeviceInfoPacket = lock.readDeviceInfoPacket;
            firmware = lock.firmware;
        }

        byte[] packet = FCPR_InitDataTansferPacket.encodeRequest(
                firmware.ulBaseAddress(), firmware.getEncryptedByte(), readDeviceInfoPacket);

        executeWriteCommand(packet, Packet.Type.FCPR_InitDataTansferPacket);
    }

    /**
     * Sent when a user cancels in RECONFIRMING_CONNECTION, INITIALIZING_FLASH or FLASHING, and
     * after every end-transfer response.
     */
    private void sendRebootRequest() {
        logger.i("sendRebootRequest");
        executeWriteCommand(FCP_Packet.FCP_OpCode.REBOOT.getCode(), Packet.Type.FCP_RebootPacket);
    }

    private void setLastResult(FirmwareUpgrade.FirmwareUpgradeResult result) {
        synchronized (lock) {
            lock.lastResult = result;
        }
    }

    /**
     * Changes the state under the lock, updates the log prefix and starts or stops the poller to
     * match the new state, then delivers entry.
     */
    private void setState(State newState) {
        synchronized (lock) {
            State oldState = lock.state;
            boolean stateChanged = false;

            // States are compared by class, not by instance. Asking for the state already in force
            // keeps the old instance and its progressPercent.
            if (!lock.state.getClass().equals(newState.getClass())) {
                lock.state = newState;
                stateChanged = true;
            }

            if (stateChanged) {
                logger.i("setState", oldState, ">>", newState);
                
                logger.setPrefix(newState.toString());

                // Restarting on each transition means the poll counts read by timer_tick, and the
                // flash timing, start from the moment this state was entered.
                if (newState.isFirmwareUpgradeInProgress()) {
                    mPoller.restart();
                } else {
                    mPoller.stop();
                }
            }

            // entry goes to newState even when it was not installed because the class matched.
            // This is harmless only because every state treats entry as a no-op.
            newState.handleEvent(Event.entry);
        }
    }

    //
    // States
    //

    private class State_READY extends State {
        @Override
        public String toString() {
            return "READY";
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... eventArgs) {
            // The idle state. Only user_upgrade does anything here, and it leads to
            // INITIALIZING_FLASH, RESTARTING or DOWNLOADING.
            FirmwareUpgrade.FirmwareUpgradeResult result;

            switch (event) {
                case entry:
                    break;
                case user_upgrade:
                    // Exclusive mode is taken before anything else. If it is refused, BUSY is
                    // returned with no transition and no gotoReadyState, so nothing needs
                    // releasing.
                    if (!requestExclusiveMode(false)) {
                        result = FirmwareUpgrade.FirmwareUpgradeResult.BUSY;
                    } else {
                        // The upgrade request's FirmwareVersion arrives as the first event
                        // argument from upgradeFirmware.
                        FirmwareVersion fwVersion = (FirmwareVersion) eventArgs[0];

                        File location = fwVersion.getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                        // A firmware file already present at the download location skips the
                        // download entirely.
                        if (location.isFile()) {
                            result = prepareRestart(location);
                            if (result.success()) {
                                // The file already exists, so download progress is reported as
                                // complete (100) before flashing starts.
                                notifyFirmwareDownloadProgressChanged(100, true);

                                // An isRflkt product gets the init request right away. Other
                                // products go through postInterupt and RESTARTING, which waits for
                                // a device_connected event before sending the request.
                                if (getObserver().getProductType().isRflkt()) {
                                    sendInitTransferRequest();
                                    setState(new State_INITIALIZING_FLASH());
                                } else {
                                    postInterupt(EXCLUSIVE_MODE_ID + " DOWNLOAD NOT NEEDED");
                                    notifyFirmwareFlashProgressChanged(0, false);
                                    setState(new State_RESTARTING());
                                }
                            } else {
                                logger.e("prepareRestart FAILED", result);
                                // gotoReadyState records the failure and releases the exclusive
                                // mode taken above.
                                gotoReadyState(result);
                            }
                        } else {
                            String url = fwVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE);

                            // The file is downloaded into the same location that the isFile()
                            // check looked at, so a later attempt finds it there.
                            result = startDownload(url, location);
                            if (result.success()) {
                                setState(new State_DOWNLOADING());
                            } else {
                                logger.e("startDownload FAILED", result);
                                gotoReadyState(result);
                            }
                        }
                    }
                    // user_upgrade always returns its result from here. Every other event falls
                    // through to the null at the end.
                    return result;
                // These events are quietly ignored in READY.
                case user_cancel:
                case device_connected:
                case device_disconnected:
                case confirmation_accepted:
                    logger.d("Ignoring event", event, "in state", this);
                    break;
                // These events only make sense during an upgrade, so they are logged as errors and
                // otherwise dropped.
                case download_progress:
                case download_complete:
                case download_failed:
                case timer_tick:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

        @Override
        public int getFirmwareDownloadProgress() {
            // -1 for both progress values marks that no upgrade is running.
            return -1;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return -1;
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }
    }

    private class State_RESTARTING extends State {

        @Override
        public String toString() {
            return "RESTART";
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... eventArgs) {
            // Waits for the device to reconnect after postInterupt. It times out after
            // RESTARTING_TIMEOUT_SEC poller seconds and ignores disconnects in the meantime.
            switch (event) {
                case entry:
                    break;
                case user_upgrade:
                    // Every non-READY state rejects a second upgrade this way.
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    // No reboot request is sent in this state. The upgrade is only reported as
                    // cancelled and reset.
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    break;
                case device_connected:
                    // The presence of the ConfirmConnection capability decides whether the
                    // connection must be confirmed again before flashing.
                    ConfirmConnection confirmConnection = (ConfirmConnection) getObserver().getCurrentCapability(Capability.CapabilityType.ConfirmConnection);
                    if (confirmConnection == null) {
                        // Without that capability, flashing starts straight away with the init
                        // request.
                        sendInitTransferRequest();
                        setState(new State_INITIALIZING_FLASH());
                    } else {
                        // Exclusive mode is released, with an assertion, before reconfirmation.
                        // RECONFIRMING_CONNECTION takes it back, again with an assertion, once the
                        // confirmation is accepted.
                        releaseExclusiveMode(true);

                        confirmConnection.addListener(mConfirmConnectionListener);
                        confirmConnection.requestReconfirmation();
                        setState(new State_RECONFIRMING_CONNECTION());
                    }
                    break;
                case timer_tick:
                    long count = mPoller.getPollCountSec();
                    // Logs progress once every 5 poll seconds, at counts 0, 5, 10 and so on.
                    if (count % 5 == 0) {
                        logger.i("Still RESTARTING...");
                    }
                    // With RESTARTING_TIMEOUT_SEC at 30, the tick whose count reaches 30 fails the
                    // upgrade, since ticks come from the poller restarted when this state was
                    // entered.
                    if (count >= RESTARTING_TIMEOUT_SEC) {
                        logger.e("TIMEOUT");
                        notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    }
                    break;
                // A disconnect while waiting for the reconnect does not fail the upgrade; it is
                // ignored here.
                case device_disconnected:
                    logger.d("Ignoring event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return null;
        }

        @Override
        public int getFirmwareDownloadProgress() {
            // The download is complete in every state after DOWNLOADING, and flash progress stays
            // at 0 until FLASHING.
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }
    }

    private class State_DOWNLOADING extends State {
        @Override
        public String toString() {
            return "DOWNLOAD";
        }

        /**
         * The last download percent sent to the observer. Repeated values are not sent again.
         */
        int progressPercent = 0;

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... eventArgs) {
            switch (event) {
                case entry:
                    break;
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    // The download must be non-null here, because it is cleared only on
                    // download_complete or gotoReadyState, and both of those leave this state.
                    AsyncFileDownload firmwareDownload;
                    synchronized (lock) {
                        firmwareDownload = lock.firmwareDownload;
                    }

                    firmwareDownload.cancel();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    // This is the only case where a state returns a result for user_cancel.
                    // cancelFirmwareUpgrade discards it.
                    return FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED;
                // A disconnect fails the upgrade even while the download is still running.
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    break;
                case download_progress:
                    int download_progress = (int) eventArgs[0];
                    // Only changes are notified. Progress 40, 40, 41 produces two notifications,
                    // for 40 and 41.
                    if (download_progress != progressPercent) {
                        progressPercent = download_progress;
                        notifyFirmwareDownloadProgressChanged(download_progress, false);
                    }
                    break;
                case download_complete:
                    File location = (File) eventArgs[0];

                    // The download slot is cleared before prepareRestart, so a failure's
                    // gotoReadyState does not cancel a download that has already finished.
                    synchronized (lock) {
                        lock.firmwareDownload = null;
                    }

                    FirmwareUpgrade.FirmwareUpgradeResult result = prepareRestart(location);

                    if (result.success()) {
                        progressPercent = 100;
                        notifyFirmwareDownloadProgressChanged(progressPercent, true);

                        // Same branch as READY's existing-file path: isRflkt products go straight
                        // to the init request, others go through RESTARTING.
                        if (getObserver().getProductType().isRflkt()) {
                            sendInitTransferRequest();
                            setState(new State_INITIALIZING_FLASH());
                        } else {
                            postInterupt(EXCLUSIVE_MODE_ID + " DOWNLOAD COMPLETE");
                            notifyFirmwareFlashProgressChanged(0, false);
                            setState(new State_RESTARTING());
                        }
                    } else {
                        logger.e("prepareRestart FAILED", result);
                        notifyFirmwareUpgradeFailed(result);
                        gotoReadyState(result);
                    }
                    break;
                case download_failed:
                    // The argument is the DOWNLOAD_* result chosen in onDownloadFailed.
                    result = (FirmwareUpgrade.FirmwareUpgradeResult) eventArgs[0];

                    notifyFirmwareUpgradeFailed(result);
                    gotoReadyState(result);
                    break;
                case timer_tick:
                    long count = mPoller.getPollCountSec();
                    if (count % 5 == 0) {
                        logger.i("Still DOWNLOADING...");
                    }
                    break;
                case device_connected:
                    logger.d("Ignoring event", event, "in state", this);
                    break;
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);

            }
            return null;
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return progressPercent;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }
    }

    private class State_RECONFIRMING_CONNECTION extends State {

        @Override
        public String toString() {
            return "CONF_CONN";
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... eventArgs) {
            // Waits for the ConfirmConnection procedure started in RESTARTING. Acceptance leads to
            // flashing, and rejection, failure or a disconnect ends the upgrade.
            switch (event) {
                case entry:
                    break;
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    // A reboot request is sent before the upgrade is reported as cancelled.
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    break;
                case confirmation_accepted:
                    // Exclusive mode is taken back with an assertion, so a refusal throws
                    // AssertionError instead of flashing without it.
                    requestExclusiveMode(true);
                    sendInitTransferRequest();
                    setState(new State_INITIALIZING_FLASH());
                    break;
                case confirmation_failed:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    break;
                case timer_tick:
                    long count = mPoller.getPollCountSec();
                    if (count % 5 == 0) {
                        logger.i("Still RECONFIRMING_CONNECTION...");
                    }

                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case device_connected:
                    logger.e("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return null;
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }
    }

    /**
     * Start with sending an FCPR_InitDataTansferPacket packet.
     */
    private class State_INITIALIZING_FLASH extends State {

        @Override
        public String toString() {
            return "INIT_FLASH";
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... eventArgs) {
            // Waits for the response to the init-transfer request. Success starts the data
            // transfer; failure is retried up to a fixed count.
            switch (event) {
                case entry:
                    break;
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    break;
                case init_transfer_req_rsp:
                    // The response packet comes from processPacket. lock.firmware is set, because
                    // prepareRestart reserved it before this state was entered.
                    FCPR_InitDataTansferPacket initDataTansferPacket = (FCPR_InitDataTansferPacket) eventArgs[0];

                    WBFirmware firmware;
                    synchronized (lock) {
                        firmware = lock.firmware;
                    }

                    if (initDataTansferPacket.successfull()) {
                        logger.i("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");

                        // The bootloader command version is applied to the firmware before the
                        // first data packet is encoded.
                        if (initDataTansferPacket.isBootloaderCommandVersionKnown()) {
                            logger.i("setBootloadCommandVersion", initDataTansferPacket.getBootloaderCommandVersion());
                            firmware.setBootloadCommandVersion(initDataTansferPacket.getBootloaderCommandVersion());
                        }

                        // Only an explicit "not supported" answer aborts the upgrade. If support
                        // is unknown, the transfer goes ahead.
                        if (initDataTansferPacket.isSupportsEncryptionKnown()) {
                            if (!initDataTansferPacket.isSupportsEncryption()) {
                                logger.e("device does not support encrypted firmware");

                                postInterupt(EXCLUSIVE_MODE_ID + " ENCRYPTED_NOT_SUPPORTED");
                                notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                                // This break leaves the switch without sending data, after
                                // gotoReadyState has already switched to READY.
                                break;
                            }
                        }

                        // Sends the first packet, then switches to FLASHING, where each
                        // data-packet response triggers the next packet.
                        sendDataPacket(firmware);

                        setState(new State_FLASHING());
                    } else {
                        synchronized (lock) {
                            // The counter goes up on each failed response. Failures 1 and 2 resend
                            // the request, and failure 3 ends the upgrade with DEVICE_ERROR, so
                            // there are at most three init attempts.
                            lock.initTransferReqAttempts++;

                            if (lock.initTransferReqAttempts > 2) {
                                logger.e("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                                notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                            } else {
                                // Retry

                                logger.w("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                                sendInitTransferRequest();
                                // The poller is restarted so that its count starts again for the
                                // retried request.
                                mPoller.restart();
                            }
                        }
                    }
                    break;
                case timer_tick:
                    // This state only logs on timer ticks and applies no timeout.
                    long count = mPoller.getPollCountSec();
                    if (count % 5 == 0) {
                        logger.i("Still INITIALIZING FLASH...");
                    }
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case confirmation_accepted:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    break;
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    logger.e("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return null;
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }
    }

    private class State_FLASHING extends State {

        /**
         * The last flash percent sent to the observer, reported by getFirmwareFlashProgress.
         */
        int progressPercent = 0;

        @Override
        public String toString() {
            return "FLASH";
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... eventArgs) {
            // Each data-packet response sends the next encoded packet. The end-transfer response
            // finishes the run with a reboot request and a success or DEVICE_ERROR result.
            switch (event) {
                case entry:
                    break;
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    break;
                case data_packet_req_rsp:
                    WBFirmware firmware;
                    synchronized (lock) {
                        firmware = lock.firmware;
                    }

                    // When the image is exhausted nothing is sent. sendDataPacket writes the
                    // END_TRANSFER packet itself, so the run ends with end_transfer_req_rsp rather
                    // than here.
                    if (firmware.hasDataToSend()) {
                        Integer pct = sendDataPacket(firmware);
                        if (pct != null) {
                            // pct is unboxed for the comparison, so this compares values. Only
                            // block-percent changes, for example 41 to 42, are notified.
                            if (pct != progressPercent) {
                                progressPercent = pct;
                                notifyFirmwareFlashProgressChanged(progressPercent, false);
                            }
                        }
                    } else {
                        logger.i("firmware has no more data");
                    }
                    break;
                case end_transfer_req_rsp:
                    FCPR_EndTransferPacket endTransfer = (FCPR_EndTransferPacket) eventArgs[0];
                    // The reboot request is sent whether or not the device reports success.
                    sendRebootRequest();

                    if (endTransfer.successfull()) {
                        // The recorded time is the poller count since FLASHING was entered,
                        // because setState restarted the poller on that transition.
                        GoogleAnalytics.firmwareUpgradeTime(mContext, getObserver().getProductType(), mPoller.getPollCountMs());
                        notifyFirmwareFlashProgressChanged(100, true);
                        mBtleToggler.toggleOffOn(1000);
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS);
                    } else {
                        logger.e("FCPR_EndTransferPacket failed");
                        notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    break;
                case timer_tick:
                    long count = mPoller.getPollCountSec();
                    if (count % 5 == 0) {
                        logger.i("Still FLASHING...");
                    }
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case init_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    logger.e("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);

            }
            return null;
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return progressPercent;
        }
    }

    /**
     * Claims exclusive use of the control points for this helper. With asserted set to true, a
     * refusal throws AssertionError instead of returning false.
     */
    private boolean requestExclusiveMode(boolean asserted) {
        BTLEDevice btleDevice = getCpObserver().getBtleDevice();

        boolean ok;
        // For isRflkt products the display control point is reserved together with the firmware
        // control point.
        if (getFcpObserver().getProductType().isRflkt()) {
            ok = btleDevice.requestExclusiveMode(EXCLUSIVE_MODE_ID,
                    BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT,
                    BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
        } else {
            ok = btleDevice.requestExclusiveMode(EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        }
        logger.ie(ok, "requestExclusiveMode assert=", asserted, "ok=", ok);
        if (asserted && !ok) {
            throw new AssertionError();
        }
        return ok;
    }

    /**
     * A listener for the state changes of the connection confirmation procedure.
     */
    private final ConfirmConnection.Listener mConfirmConnectionListener = new ConfirmConnection.Listener() {

        @Override
        public void onConfirmationProcedureStateChange(ConfirmConnection.State confirmationProcedureState,
                                                       ConfirmConnection.Error confirmationError) {
            // Turns ConfirmConnection outcomes into confirmation events. Only
            // RECONFIRMING_CONNECTION handles them; other states log them as unexpected or ignore
            // them.
            logger.i("onConfirmationProcedureStateChange", confirmationProcedureState, confirmationError);

            // ACCEPTED and the two failure states are final outcomes. The waiting states are
            // intermediate and produce no event.
            switch (confirmationProcedureState) {
                case ACCEPTED:
                    handleEvent(Event.confirmation_accepted);
                    break;
                case FAILED:
                case REJECTED:
                    handleEvent(Event.confirmation_failed);
                    break;
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + confirmationProcedureState);
            }
        }

        @Override
        public void onUserAccept() {
        }

    };

    /**
     * @return true if successfully released
     */
    private boolean releaseExclusiveMode(boolean assertSuccess) {
        // Releases the ownership taken under EXCLUSIVE_MODE_ID. With assertSuccess set to true, a
        // failed release throws, which RESTARTING relies on before reconfirmation.
        BTLEDevice btleDevice = getCpObserver().getBtleDevice();

        boolean ok = btleDevice.releaseExclusiveMode(EXCLUSIVE_MODE_ID); 
        logger.ie(ok, "releaseExclusiveMode assert=", assertSuccess, "ok=", ok);
        if (assertSuccess && !ok) {
            throw new AssertionError();
        }
        return ok;
    }

}
