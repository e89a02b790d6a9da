/*
 * Runs a firmware upgrade over Bluetooth LE as a state machine: it fetches the binary image (or
 * reuses one already on disk), asks the device to enter DFU mode, reboots it and waits for the DFU
 * characteristics, then streams the image and asks the device to validate it. Every input is
 * turned into an Event: user calls, poller ticks, download callbacks, connection changes and
 * incoming response packets. handleEvent passes each Event to the current State while holding the
 * ML lock, so these inputs are handled one at a time. Each State constructor restarts the shared
 * poller, so timeouts are counted from the moment a state is entered. The states share one
 * StateData for the whole run, and READY ends the run by reporting a Result.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet.DFUCP_OpCode;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet.DFUCPR_RspCode;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gen 3 firmware upgrade.
 * 
 * This implementation uses the FirmwareUpgrade / FCP characteristic to start the process.
 * Then Nordic DFU characteristics are discovered.
 * Then firmware data is sent to device using these characteristics.
 */
class FCP_HelperGen3 extends FCP_Helper {

    private static final Logger L = new Logger("FCP_HelperGen3");

    /**
     * Largest number of image bytes written in one data packet. FLASHING splits the image into
     * chunks of at most this size, one chunk per poll tick.
     */
    private static final int NORDIC_DFU_MAX_PACKET_SIZE = 20;

    /**
     * Seconds WAIT_COMMAND_RSP waits for the expected response before moving to RECOVERING with
     * the matching *_TIMEOUT result.
     */
    private static final long WAIT_COMMAND_RSP_TIMEOUT_SEC = 30L;

    /**
     * Seconds WAIT_NORDIC_CHAR waits for the DFU characteristics and a reconnect before it gives
     * up with DFU_MODE_TIMEOUT.
     */
    private static final long WAIT_NORDIC_CHAR_TIMEOUT_SEC = 60L;

    /**
     * Tick period used by every state. The State constructor sets it, and FLASHING then lowers it
     * to FLASH_POLL_PERIOD_MS.
     */
    private static final int NORMAL_POLL_PERIOD_MS = 1000;

    /**
     * Tick period while FLASHING. Each tick writes one chunk, so this sets the streaming rate, for
     * example 20 bytes every 25 ms.
     */
    private static final int FLASH_POLL_PERIOD_MS = 25;

    /**
     * How many times a reconnect may come without the DFU characteristics before the run fails.
     * Misses 1 to 5 restart the DFU-mode request; the sixth miss ends in DFU_MODE_FAILED.
     */
    private static final int MAX_DFU_MISSES = 5;

    /**
     * Used to find the local firmware file, to build the downloader and toggler, and for
     * analytics.
     */
    private final Context mContext;

    /**
     * Turns Bluetooth off and on after the device drops its connection during RESTARTING or
     * RECOVERING, which pushes the stack to reconnect.
     */
    private final BTLEToggler mBtleToggler;

    /**
     * Every input to the state machine. user_* come from upgradeFirmware and
     * cancelFirmwareUpgrade, timer_tick from mPoller, download_* from the downloader observer,
     * command_response_received from processPacket, nordic_characteristic_received from
     * setNordicDfuCharacteristic, and device_* from the connection callbacks.
     */
    private static enum Event {
        user_upgrade,
        user_cancel,
        timer_tick,
        command_response_received,
        nordic_characteristic_received,
        download_progress,
        download_complete,
        download_failed,
        device_connected,
        device_disconnected
    }

    /**
     * Detailed outcome of a run, kept apart by the phase in which it ended. Each value maps to the
     * coarser FirmwareUpgradeResult shown to callers, so several values share one public result.
     * The name itself is sent to analytics, so the fine detail is kept there.
     */
    private static enum Result {
        SUCCESS(FirmwareUpgradeResult.SUCCESS),
        DOWNLOAD_CONNECTION_ERR(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
        DOWNLOAD_START_FAILED(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        FW_FILE_ERROR(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),
        CANCEL_DOWNLOADING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_RSP(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_DFU(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_FLASHING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_RESTARTING(FirmwareUpgradeResult.USER_CANCELLED),
        DISCON_DOWNLOADING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DFU_MODE_TIMEOUT(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_FAILED(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        CMD_GOTODFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_STARTDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_INITDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_RECFWIMG_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_VALIDATE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_GOTODFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_CRC_FAILED(FirmwareUpgradeResult.DEVICE_ERROR);

        private final FirmwareUpgradeResult mFirmwareUpgradeResult;

        private Result(FirmwareUpgradeResult firmwareUpgradeResult) {
            this.mFirmwareUpgradeResult = firmwareUpgradeResult;
        }

        FirmwareUpgradeResult asFirmwareUpgradeResult() {
            return mFirmwareUpgradeResult;
        }

        /**
         * Only SUCCESS counts as success. A run that ends with any other value has its public
         * result reported through notifyFirmwareUpgradeFailed.
         */
        boolean success() {
            return this == SUCCESS;
        }

    }

    /**
     * Image bytes and their CRC, along with the streaming cursor. The invariant ulBytesSent +
     * ulBytesRemaining == pucBuffer.length holds after every FLASHING tick.
     */
    private static class FlashHelper {

        /**
         * Image bytes without the trailing two CRC bytes. readFirmwareData ensures at least one
         * byte.
         */
        byte[] pucBuffer;

        /**
         * Bytes not yet written. FLASHING stops sending and waits for the response once this
         * reaches 0.
         */
        int ulBytesRemaining;

        /**
         * Offset of the next chunk in pucBuffer, which is also the numerator of the flash
         * percentage.
         */
        int ulBytesSent = 0;

        /**
         * Two CRC bytes taken from the end of the file. They are sent as the data packet that
         * follows the init-params request.
         */
        byte[] crc;

        FlashHelper(byte[] pucBuffer, byte[] crc) {
            this.pucBuffer = pucBuffer;
            this.ulBytesRemaining = pucBuffer.length;
            this.crc = crc;
        }

    }

    /**
     * Data shared by every state of one run. It is passed from state to state, and the failure or
     * success constructor of READY swaps it for a fresh instance, so the next run starts with no
     * image and a miss count of zero.
     */
    private static class StateData {

        AsyncFileDownload downloader; // only non null when DOWNLOADING

        /**
         * Set when the image is read, either from a cached file or after the download finishes.
         * Every later state reads it.
         */
        FlashHelper flashHelper;

        int dfuMisses = 0; // number of times not in DFU mode

    }

    /**
     * Base class of all states. Each subclass answers every Event and reports its own progress
     * values. Construction logs the state name, sets it as the log prefix, and restarts the
     * poller, so any state's pollCountSec counts from the moment it was entered.
     */
    private abstract class State {

        final StateData stateData;

        /**
         * A new state is always built just before setState installs it. Its constructor runs
         * inside the ML lock held by handleEvent, so side effects here, such as commands sent by
         * subclasses, happen before the state becomes current.
         */
        public State(StateData stateData, final String name) {
            L.i("goto", name);
            L.setPrefix(name);
            this.stateData = stateData;

            mPoller.restart();
            mPoller.setPollTimeMs(NORMAL_POLL_PERIOD_MS);
        }

        /**
         * Handles one event and may move to another state through setState. It returns a value
         * only for user_upgrade; every other event returns null.
         */
        abstract FirmwareUpgradeResult handleEvent(Event event, Object[] args);

        /**
         * Percent from 0 to 100, or -1 when no run is active (READY).
         */
        abstract int getFirmwareDownloadProgress();

        abstract int getFirmwareFlashProgress();

        /**
         * True for every state except READY.
         */
        public boolean isFirmwareUpgradeInProgress() {
            return true;
        }
    }

    /**
     * device is ready, no upgrade in progress
     */
    private class State1_READY extends State {
        /**
         * Idle constructor used at startup. It reports nothing and stops the poller right away,
         * because READY needs no ticks.
         */
        public State1_READY(StateData stateData) {
            super(stateData, "READY");

            mPoller.stop();
        }

        /**
         * End-of-run constructor. It records the result, clears the DFU characteristics, cancels
         * any download still open in the old StateData, logs analytics, and tells the observer the
         * outcome. Note that the state keeps a fresh StateData while the cleanup reads the old one
         * passed in.
         */
        public State1_READY(Result result, StateData stateData) {
            super(new StateData(), "READY");

            L.ie(result.success(), "goto READY", result);

            // lastResult is what getLastFirmwareResult returns until the next upgradeFirmware
            // call. The characteristics are cleared so that a later RECOVERING or WAIT_NORDIC_CHAR
            // does not reuse ones from this run.
            synchronized (ML) {
                ML.lastResult = result.asFirmwareUpgradeResult();

                ML.dfuControlPointCh = null;
                ML.dfuPacketCh = null;
            }

            // Only set if the run ended while downloading. The CANCELLED callback this may produce
            // is dropped by the observer in startDownload, so it sends no download_failed back
            // into READY.
            if (stateData.downloader != null) {
                stateData.downloader.cancel();
            }

            L.i("goto READY dfuMisses=", stateData.dfuMisses);
            // Sends the Result name rather than the coarser public result, together with the
            // number of DFU-mode misses for this run.
            GoogleAnalytics.firmwareUpgradeResultDfu(mContext, getObserver().getProductType(), result.name(),
                    stateData.dfuMisses, 0);

            // The base constructor restarted the poller, so it has to be stopped again here, or
            // READY would keep receiving timer_tick events that it logs as errors.
            mPoller.stop();

            // Success shows as flash progress 100 with completion set. Any other result goes to
            // the failure callback with its public mapping.
            if (result.success()) {
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());
            }
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return -1;
        }

        @Override
        int getFirmwareFlashProgress() {
            return -1;
        }

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
                // args[0] is the target FirmwareVersion passed in by upgradeFirmware. The return
                // value becomes the result of upgradeFirmware.
                case user_upgrade: {
                    FirmwareVersion destinationVersion = (FirmwareVersion) args[0];

                    File file = destinationVersion.getDownloadFile(mContext, FirmwareFileType.BIN);

                    // An image already on disk skips the download completely, and the run goes
                    // straight to the DFU-mode request, just as after download_complete.
                    if (file.isFile()) {
                        FlashHelper flashHelper = readFirmwareData(file);

                        if (flashHelper != null) {
                            stateData.flashHelper = flashHelper;
                            notifyFirmwareDownloadProgressChanged(100, true);
                            notifyFirmwareFlashProgressChanged(0, false);

                            // The command is written before the state changes, so the
                            // WAIT_COMMAND_RSP timeout starts once the request is on its way.
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket, stateData));

                            return FirmwareUpgradeResult.SUCCESS;
                        } else {
                            L.e("failed to read bytes from", file);
                            setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                            // Returns FILE_ERROR to the caller while READY records FW_FILE_ERROR,
                            // which maps to FIRMWARE_PARSE_ERROR; the caller and the failure
                            // callback can therefore see different results.
                            return FirmwareUpgradeResult.FILE_ERROR;
                        }
                    } else {
                        // When there is no local file, the image is downloaded to the same path,
                        // and download_complete later reads it from there.
                        String url = destinationVersion.getDownloadUrl(FirmwareFileType.BIN);

                        Result result = startDownload(url, file, stateData);

                        if (result.success()) {
                            setState(new State2_DOWNLOADING(stateData));
                        } else {
                            L.e("startDownload FAILED", result);
                            setState(new State1_READY(result, stateData));
                        }

                        // Returns SUCCESS when the download started, even though the upgrade
                        // itself has not completed yet.
                        return result.asFirmwareUpgradeResult();
                    }
                }
                case user_cancel:
                    ignore(event);
                    return null;
                case timer_tick:
                    error(event);
                    return null;
                case device_disconnected:
                    ignore(event);
                    return null;
                case download_progress:
                    error(event);
                    return null;
                case download_complete:
                    error(event);
                    return null;
                case download_failed:
                    error(event);
                    return null;
                case command_response_received:
                    error(event);
                    return null;
                // DFU characteristics that appear while idle mean the device is still in DFU mode,
                // so it is told to exit right away using the control point that was just reported.
                case nordic_characteristic_received:
                    error(event);
                    sendExitDfu((BTLECharacteristic.Type) args[0]);
                    return null;
                case device_connected:
                    ignore(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * download from web in progress.
     */
    private class State2_DOWNLOADING extends State {

        /**
         * The last percent passed to the observer. It is used to skip duplicate progress
         * callbacks.
         */
        private int progressPercent = 0;

        public State2_DOWNLOADING(StateData stateData) {
            super(stateData, "DOWNLOADING");
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return progressPercent;
        }

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
                // Only one run at a time. A second request gets this result and the current state
                // is kept.
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    setState(new State1_READY(Result.CANCEL_DOWNLOADING, stateData));
                    return null;
                case device_disconnected:
                    setState(new State1_READY(Result.DISCON_DOWNLOADING, stateData));
                    return null;
                // args[0] is the percent from the downloader. A notification is sent only when the
                // value changes, so repeated callbacks at 42% send one update.
                case download_progress: {
                    int percent = (Integer) args[0];
                    if (percent != progressPercent) {
                        progressPercent = percent;
                        notifyFirmwareDownloadProgressChanged(percent, false);
                    }
                    return null;
                }
                // args[0] is the downloaded file. Parsing happens here, before any device command,
                // so a corrupt file fails with FW_FILE_ERROR while the device is still untouched.
                case download_complete: {
                    File file = (File) args[0];

                    FlashHelper flashHelper = readFirmwareData(file);

                    if (flashHelper != null) {
                        // The downloader is cleared because it has finished, so READY does not try
                        // to cancel it later.
                        stateData.downloader = null;
                        stateData.flashHelper = flashHelper;
                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);

                        sendGoToDfuModeRequest();
                        setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket, stateData));
                    } else {
                        L.e("failed to read bytes from", file);
                        setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                    }
                    return null;
                }
                // args[0] is a Result chosen by the observer in startDownload, either
                // DOWNLOAD_SERVER_ERR or DOWNLOAD_CONNECTION_ERR.
                case download_failed: {
                    Result downloadResult = (Result) args[0];
                    notifyFirmwareUpgradeFailed(downloadResult.asFirmwareUpgradeResult());
                    setState(new State1_READY(downloadResult, stateData));
                    return null;
                }
                // Ticks arrive every second here. They only produce a progress log every fifth
                // second, because a download has no timeout in this state.
                case timer_tick:
                    long pollCountSec = mPoller.getPollCountSec();
                    if (pollCountSec % 5 == 0) {
                        L.i("Still DOWNLOADING...");
                    }
                    return null;
                case command_response_received:
                    error(event);
                    return null;
                case nordic_characteristic_received:
                    error(event);
                    sendExitDfu((BTLECharacteristic.Type) args[0]);
                    return null;
                // Connection events are not expected during a download; only a disconnect is acted
                // on.
                case device_connected:
                    error(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Wait for device to restart and reveal Nordic characteristics
     */
    private class State3_RESTARTING extends State {
        /**
         * Sending the reboot from the constructor ties it to state entry. It is reached only after
         * a successful GoToDfuMode response.
         */
        public State3_RESTARTING(StateData stateData) {
            super(stateData, "RESTARTING");

            L.i("rebooting");
            sendRebootRequest();
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                // A second reboot is sent so the device leaves the restart path, then the run
                // ends. It goes to READY directly and skips RECOVERING, because there are no DFU
                // characteristics to exit with yet.
                case user_cancel: {
                    sendRebootRequest();
                    setState(new State1_READY(Result.CANCEL_RESTARTING, stateData));
                    return null;
                }
                // The disconnect means the device took the reboot. The link is interrupted and
                // Bluetooth is toggled so the stack rediscovers services, which should now include
                // the DFU characteristics.
                case device_disconnected: {
                    L.i("device_disconnected - toggling bluetooth");
                    getObserver().getBtleDevice().interupt(true, "FCP_HelperGen3 RESTARTING");
                    mBtleToggler.toggleOffOn();
                    setState(new State4_WAIT_NORDIC_CHAR(stateData));
                    return null;
                }
                // If no disconnect has come one second after entry, the connection is interrupted
                // by force. There is no timeout transition, so leaving this state depends on
                // device_disconnected.
                case timer_tick: {
                    long pollCountSec = mPoller.getPollCountSec();
                    if (pollCountSec == 1) {
                        L.i("interupting after", pollCountSec);
                        getObserver().getBtleDevice().interupt(true, "FCP_HelperGen3 RESTART TIMEOUT");
                    }
                    return null;
                }
                case download_progress:
                    error(event);
                    return null;
                case download_complete:
                    error(event);
                    return null;
                case download_failed:
                    error(event);
                    return null;
                case command_response_received:
                    error(event);
                    return null;
                case nordic_characteristic_received:
                    error(event);
                    return null;
                case device_connected:
                    ignore(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Wait for Nordic characteristics to be revealed
     */
    private class State4_WAIT_NORDIC_CHAR extends State {
        /**
         * Entered after the post-reboot Bluetooth toggle. It collects the DFU characteristics and
         * acts on the next reconnect.
         */
        public State4_WAIT_NORDIC_CHAR(StateData stateData) {
            super(stateData, "WAIT_NORDIC_CHAR");
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    // The device may already be in DFU mode, so a cancel goes through RECOVERING,
                    // which exits DFU mode or reboots, before the run ends.
                    setState(new State6_RECOVERING(Result.CANCEL_WAITING_DFU, stateData));
                    return null;
                // A disconnect is expected here because the toggle that led to this state causes
                // one.
                case device_disconnected: {
                    ignore(event);
                    return null;
                }
                // args[0] is the control point and args[1] the packet characteristic;
                // setNordicDfuCharacteristic has already checked both. They are stored only; the
                // step forward waits for device_connected.
                case nordic_characteristic_received: {
                    BTLECharacteristic.Type nordicControlPointCh = (BTLECharacteristic.Type) args[0];
                    BTLECharacteristic.Type nordicPacketCh = (BTLECharacteristic.Type) args[1];
                    synchronized (ML) {
                        ML.dfuControlPointCh = nordicControlPointCh;
                        ML.dfuPacketCh = nordicPacketCh;
                    }
                    return null;
                }
                // On reconnect, a stored control point shows the device came up in DFU mode.
                // Without one, the device is counted as a miss and the DFU-mode request is sent
                // again.
                case device_connected: {
                    boolean dfuCharsDelivered;
                    long imageSize;
                    // The image size is taken from the length without the CRC, for example 70000
                    // for a 70002-byte file.
                    synchronized (ML) {
                        dfuCharsDelivered = ML.dfuControlPointCh != null;
                        imageSize = stateData.flashHelper.pucBuffer.length;
                    }
                    L.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);
                    if (dfuCharsDelivered) {
                        // StartDFU goes to the control point and the image size to the packet
                        // characteristic, back to back. Only the StartDfu response is awaited.
                        sendStartDFU();
                        sendImageSize(imageSize);
                        setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFUCPR_StartDfuPacket, stateData));
                    } else {
                        stateData.dfuMisses++;
                        // dfuMisses is kept in StateData across the whole retry loop. With
                        // MAX_DFU_MISSES = 5, misses 1 to 5 retry and miss 6 ends the run.
                        if (stateData.dfuMisses <= MAX_DFU_MISSES) {
                            L.e("not in DFU mode, restart procedure", stateData.dfuMisses);
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket, stateData));
                        } else {
                            L.e("not in DFU mode, max retries reached", stateData.dfuMisses);
                            setState(new State1_READY(Result.DFU_MODE_FAILED, stateData));
                        }
                    }
                    return null;
                }
                case timer_tick:
                    long pollCountSec = mPoller.getPollCountSec();
                    if (pollCountSec % 5 == 0) {
                        L.i("Still WAIT_NORDIC_CHAR...");
                    }
                    // Counted from entry into this state, including time spent waiting through the
                    // toggle.
                    if (pollCountSec >= WAIT_NORDIC_CHAR_TIMEOUT_SEC) {
                        L.e("TIMEOUT");
                        setState(new State6_RECOVERING(Result.DFU_MODE_TIMEOUT, stateData));
                    }
                    return null;
                case command_response_received:
                    error(event);
                    return null;
                case download_progress:
                    error(event);
                    return null;
                case download_complete:
                    error(event);
                    return null;
                case download_failed:
                    error(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Flashing using Nordic DFU messages;
     */
    private class State5_FLASHING extends State {

        /**
         * Last percent reported, so a notification is sent only on a change.
         */
        private int progressPercent;

        public State5_FLASHING(StateData stateData) {
            super(stateData, "FLASHING");

            L.i("setPollTimeMs", FLASH_POLL_PERIOD_MS);
            // Overrides the 1000 ms period that the base constructor just set. From here on each
            // tick sends one chunk.
            mPoller.setPollTimeMs(FLASH_POLL_PERIOD_MS);
        }

        @Override
        public int getFirmwareFlashProgress() {
            return progressPercent;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    setState(new State6_RECOVERING(Result.CANCEL_FLASHING, stateData));
                    return null;
                // Each tick takes the next chunk from the cursor and sends it, then updates the
                // cursor and progress. When nothing remains, it moves on to wait for the
                // receive-image response.
                case timer_tick:
                    FlashHelper flashHelper = stateData.flashHelper;

                    if (flashHelper.ulBytesRemaining > 0) {
                        // Example: a 45-byte image is sent over three ticks as 20, 20 and 5 bytes.
                        int ulBytesToSend = ((flashHelper.ulBytesRemaining <= NORDIC_DFU_MAX_PACKET_SIZE)
                                ? flashHelper.ulBytesRemaining : NORDIC_DFU_MAX_PACKET_SIZE);

                        // Copies bytes [ulBytesSent, ulBytesSent + ulBytesToSend); the cursor is
                        // advanced only after the copy.
                        byte[] bytes = Arrays.copyOfRange(flashHelper.pucBuffer, flashHelper.ulBytesSent,
                                flashHelper.ulBytesSent + ulBytesToSend);

                        flashHelper.ulBytesSent += ulBytesToSend;
                        flashHelper.ulBytesRemaining -= ulBytesToSend;

                        sendDfuDataPacket(bytes);

                        // Integer percent of bytes sent. For the 45-byte example: 20*100/45 = 44,
                        // 40*100/45 = 88, then 100.
                        int percent = (flashHelper.ulBytesSent * 100 / flashHelper.pucBuffer.length);

                        if (percent != progressPercent) {
                            progressPercent = percent;
                            notifyFirmwareFlashProgressChanged(percent, false);
                        }
                    }

                    // Also checked on the tick that sent the last chunk, so the move to waiting
                    // happens without an extra tick.
                    if (flashHelper.ulBytesRemaining == 0) {
                        setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFUCPR_RecieveFirmwareImagePacket, stateData));
                    }

                    return null;
                case device_disconnected:
                    setState(new State6_RECOVERING(Result.DISCON_FLASHING, stateData));
                    return null;
                // The device may answer early while data is streaming. A failed StartDfu or
                // ReceiveFirmwareImage response aborts with the *_FLASH results, and a successful
                // one is only logged as unexpected.
                case command_response_received: {
                    Packet packet = (Packet) args[0];

                    switch (packet.getType()) {
                        case DFUCPR_StartDfuPacket: {
                            DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                            if (startDfuPacket.successfull()) {
                                error(packet);
                            } else {
                                L.e("startDfuPacket failed");
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED_FLASH, stateData));
                            }
                            return null;
                        }
                        case DFUCPR_RecieveFirmwareImagePacket: {
                            DFUCPR_RecieveFirmwareImagePacket receiveFirmwarePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                            if (receiveFirmwarePacket.successfull()) {
                                error(packet);
                            } else {
                                L.e("recieveFirmwareImage failed");
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED_FLASH, stateData));
                            }
                            return null;
                        }
                        default: {
                            error(packet);
                            return null;
                        }
                    }
                }
                case download_progress:
                    error(event);
                    return null;
                case download_complete:
                    error(event);
                    return null;
                case download_failed:
                    error(event);
                    return null;
                case nordic_characteristic_received:
                    error(event);
                    return null;
                case device_connected:
                    error(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Waiting for response to a command send to device.
     */
    private class State7_WAIT_COMMAND_RSP extends State {

        /**
         * The one response type this instance accepts. Any other type is logged as unexpected, and
         * each type's timeout maps to its own Result.
         */
        final Packet.Type expectedCommandResponse;

        /**
         * One class covers every request/response step. A new instance is built for each step,
         * which also restarts the timeout count.
         */
        public State7_WAIT_COMMAND_RSP(Packet.Type expectedCommandResponse, StateData stateData) {
            super(stateData, "WAIT_COMMAND_RSP-" + expectedCommandResponse);
            this.expectedCommandResponse = expectedCommandResponse;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                // Cancel always goes through RECOVERING, because a request is already on its way
                // and the device may be in DFU mode.
                case user_cancel:
                    switch (expectedCommandResponse) {
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            setState(new State6_RECOVERING(Result.CANCEL_WAITING_RSP, stateData));
                            return null;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                // A disconnect while waiting ends the run directly, and READY is reached without a
                // recovery command.
                case device_disconnected:
                    switch (expectedCommandResponse) {
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            setState(new State1_READY(Result.DISCON_WAITING_RSP, stateData));
                            return null;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                // One tick per second. Every fifth second it logs, and while waiting for the
                // receive-image response it sends that request again.
                case timer_tick:
                    long pollCountSec = mPoller.getPollCountSec();

                    if (pollCountSec % 5 == 0) {
                        L.i("Still WAIT_COMMAND_RSP", expectedCommandResponse, "...");

                        if (expectedCommandResponse == Packet.Type.DFUCPR_RecieveFirmwareImagePacket) {
                            // resend the request while waiting for its response
                            sendReceiveFirmwareImage();
                        }
                    }

                    // After 30 seconds the step fails with the timeout Result for whichever
                    // response was expected.
                    if (pollCountSec >= WAIT_COMMAND_RSP_TIMEOUT_SEC) {
                        L.e("TIMEOUT");
                        switch (expectedCommandResponse) {
                            case DFUCPR_StartDfuPacket:
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_TIMEOUT, stateData));
                                break;
                            case DFUCPR_RecieveFirmwareImagePacket:
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_TIMEOUT, stateData));
                                break;
                            case FCPR_GoToDfuModePacket:
                                setState(new State6_RECOVERING(Result.CMD_GOTODFU_TIMEOUT, stateData));
                                break;
                            case DFUCPR_InitDfuParamsPacket:
                                setState(new State6_RECOVERING(Result.CMD_INITDFU_TIMEOUT, stateData));
                                break;
                            case DFUCPR_ReportReceivedSizePacket:
                                setState(new State6_RECOVERING(Result.CMD_REPORTSIZE_TIMEOUT, stateData));
                                break;
                            case DFUCPR_ValidateFirmwarePacket:
                                setState(new State6_RECOVERING(Result.CMD_VALIDATE_TIMEOUT, stateData));
                                break;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }
                    return null;
                case download_progress:
                    error(event);
                    return null;
                case download_complete:
                    error(event);
                    return null;
                case download_failed:
                    error(event);
                    return null;
                case nordic_characteristic_received:
                    error(event);
                    return null;
                case device_connected:
                    error(event);
                    return null;
                case command_response_received: {
                    Packet packet = (Packet) args[0];

                    // Only the expected type moves the machine forward. Each successful response
                    // sends the next request and installs the step that waits for it.
                    if (packet.isType(this.expectedCommandResponse)) {
                        switch (this.expectedCommandResponse) {
                            case DFUCPR_StartDfuPacket: {
                                DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) args[0];
                                if (startDfuPacket.successfull()) {
                                    // Init params go to the control point, and the two CRC bytes
                                    // follow at once as a data packet on the packet
                                    // characteristic, before waiting for the init response.
                                    sendInitDfuParams();

                                    byte[] crc = stateData.flashHelper.crc;
                                    sendDfuDataPacket(crc);
                                    setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFUCPR_InitDfuParamsPacket,
                                            stateData));
                                } else {
                                    L.e("startDfuPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED, stateData));
                                }
                                break;
                            }
                            // Success means the device accepted the whole image, so validation is
                            // requested next.
                            case DFUCPR_RecieveFirmwareImagePacket:
                                DFUCPR_RecieveFirmwareImagePacket receiveFirmwarePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;

                                if (receiveFirmwarePacket.successfull()) {
                                    L.i("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFUCPR_ValidateFirmwarePacket,
                                            stateData));
                                } else {
                                    L.e("receiveFirmwarePacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED, stateData));
                                }
                                break;
                            // Success leads to RESTARTING, whose constructor sends the reboot.
                            // Failure ends the run without recovery, because the device never
                            // entered DFU mode.
                            case FCPR_GoToDfuModePacket: {
                                FCPR_GoToDfuModePacket rebootResponse = (FCPR_GoToDfuModePacket) args[0];

                                if (rebootResponse.successfull()) {
                                    setState(new State3_RESTARTING(stateData));
                                } else {
                                    setState(new State1_READY(Result.CMD_GOTODFU_FAILED, stateData));
                                }

                                break;
                            }
                            // Success sends the receive-image request first, then starts FLASHING,
                            // so the data chunks follow the request.
                            case DFUCPR_InitDfuParamsPacket:
                                DFUCPR_InitDfuParamsPacket initDfuParamsPacket = (DFUCPR_InitDfuParamsPacket) packet;

                                if (initDfuParamsPacket.successfull()) {
                                    sendReceiveFirmwareImage();
                                    setState(new State5_FLASHING(stateData));
                                } else {
                                    L.e("initDfuParamsPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_INITDFU_FAILED, stateData));
                                }
                                break;
                            // Only logged, with no state change. No code shown installs a wait for
                            // this type, so this branch runs only if such a step is set up.
                            case DFUCPR_ReportReceivedSizePacket:
                                DFUCPR_ReportReceivedSizePacket reportReceivedSize = (DFUCPR_ReportReceivedSizePacket) packet;

                                L.i(reportReceivedSize);
                                break;
                            // A valid image still goes through RECOVERING, which sends
                            // activate-and-reset and then waits for the reconnect before READY
                            // reports SUCCESS.
                            case DFUCPR_ValidateFirmwarePacket:
                                DFUCPR_ValidateFirmwarePacket validatePacket = (DFUCPR_ValidateFirmwarePacket) packet;
                                if (validatePacket.successfull()) {
                                    setState(new State6_RECOVERING(Result.SUCCESS, stateData));
                                } else {
                                    L.e(validatePacket);

                                    DFUCPR_RspCode rspCode = validatePacket.getRspCode();
                                    // A CRC failure is kept separate from other validation
                                    // failures, though both map to DEVICE_ERROR.
                                    if (rspCode == DFUCPR_RspCode.CRC_ERROR) {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_CRC_FAILED, stateData));
                                    } else {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_FAILED, stateData));
                                    }
                                }
                                break;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        error(packet);
                    }

                    return null;
                }
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Recovering from an error.
     */
    private class State6_RECOVERING extends State {

        /**
         * Makes sure Bluetooth is toggled only once, even if several disconnects arrive while
         * recovering.
         */
        boolean toggleSent = false;

        /**
         * The outcome that READY will report once the device has reconnected or the wait has timed
         * out.
         */
        final Result upgradeResult;

        /**
         * On entry it sends the command that takes the device out of DFU: activate-and-reset on
         * success, exit-DFU when a control point is known, or a plain FCP reboot otherwise.
         */
        public State6_RECOVERING(Result upgradeResult, StateData stateData) {
            super(stateData, "RECOVERING-" + upgradeResult);
            this.upgradeResult = upgradeResult;

            if (upgradeResult.success()) {
                L.i("resetting");
                sendActivateAndReset();
            } else {
                // The control point is null if the device never came up in DFU mode, so the reboot
                // goes through the firmware control point instead.
                BTLECharacteristic.Type dfuControlPointCh = getDfuControlPointCh();
                if (dfuControlPointCh != null) {
                    L.i("exiting");
                    sendExitDfu(dfuControlPointCh);
                } else {
                    L.i("rebooting");
                    sendRebootRequest();
                }
            }
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 100;
        }

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    ignore(event);
                    return null;
                // The first disconnect interrupts the link and toggles Bluetooth to speed up the
                // reconnect that leads to READY.
                case device_disconnected:
                    if (!toggleSent) {
                        L.i("device_disconnected - toggling bluetooth");
                        getObserver().getBtleDevice().interupt(true, "FCP_HelperGen3 RECOVERING");
                        mBtleToggler.toggleOffOn();
                        toggleSent = true;
                    }
                    return null;
                // Reconnecting after recovery ends the run with the stored result.
                case device_connected:
                    setState(new State1_READY(upgradeResult, stateData));
                    return null;
                // The link is interrupted by force after 1 second. If no reconnect has come by
                // second 30, the run ends anyway with the stored result.
                case timer_tick:
                    long pollCountSec = mPoller.getPollCountSec();

                    if (pollCountSec == 1) {
                        getObserver().getBtleDevice().interupt(true, "FCP_HelperGen3 RECOVERY TIMEOUT");
                    } else if (pollCountSec == 30) {
                        L.e("TIMEOUT waiting for device_disconnected");
                        setState(new State1_READY(upgradeResult, stateData));
                    }
                    return null;
                case download_progress:
                    error(event);
                    return null;
                case download_complete:
                    error(event);
                    return null;
                case download_failed:
                    error(event);
                    return null;
                // DFU characteristics reported during recovery get a further exit-DFU on that
                // control point.
                case nordic_characteristic_received:
                    error(event);
                    sendExitDfu((BTLECharacteristic.Type) args[0]);
                    return null;
                case command_response_received:
                    error(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Delivers timer_tick on the main thread. State constructors restart it and change its period,
     * and READY stops it.
     */
    private final RunPoller mPoller = RunPoller.main(NORMAL_POLL_PERIOD_MS, "FCP_HelperGen3", new Runnable() {

        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }

    });

    /**
     * Sequence number sent with each data packet. It counts up across the life of this helper and
     * is not reset per run.
     */
    private final AtomicInteger mSequence = new AtomicInteger(0);

    /**
     * Lock for the current state, the last result and the DFU characteristics. Every event, query
     * and transition goes through it.
     */
    private final MustLock ML = new MustLock();

    /**
     * Fields read or written only while holding the ML lock.
     */
    private static class MustLock {

        FirmwareUpgradeResult lastResult;

        BTLECharacteristic.Type dfuControlPointCh; // set once the Nordic DFU characteristics are received

        BTLECharacteristic.Type dfuPacketCh; // set once the Nordic DFU characteristics are received

        /**
         * The current state. It is non-null from the end of the constructor onward.
         */
        State state;
    }

    /**
     * Only the firmware control point is accepted; any other characteristic type throws
     * AssertionError. The machine starts in idle READY.
     */
    public FCP_HelperGen3(FCP_Helper.Observer observer, BTLECharacteristic.Type firmwareType, Context context) {
        super(observer, firmwareType);

        mContext = context;
        // The toggler is created once and shared by RESTARTING and RECOVERING.
        mBtleToggler = new BTLEToggler(mContext, 100, "FCP_HelperGen3-Toggler");

        if (!firmwareType.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + firmwareType);
        }

        // Uses the idle constructor so that startup sends no result notification or analytics.
        setState(new State1_READY(new StateData()));
    }

    @Override
    protected void onDeviceConnected() {
        handleEvent(Event.device_connected);
    }

    /**
     * Every disconnect becomes a device_disconnected event. Each state decides whether it means
     * failure, progress or nothing.
     */
    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    @Override
    protected void clearListeners() {
        // N/A
    }

    /**
     * Called only from inside handleEvent, so the nested lock is re-entered on the same thread.
     */
    private void setState(State state) {
        synchronized (ML) {
            ML.state = state;
        }
    }

    /**
     * Single entry point for events. Ticks are left out of the verbose log because they come every
     * 25 to 1000 ms.
     */
    private FirmwareUpgradeResult handleEvent(Event event, Object... args) {
        if (event != Event.timer_tick) {
            L.v("handleEvent", event);
        }

        // Holding the lock during the whole handler keeps a tick, a callback and a packet from
        // running state logic at the same time, including the commands sent from state
        // constructors.
        synchronized (ML) {
            return ML.state.handleEvent(event, args);
        }
    }

    /**
     * Returns -1 while READY, 100 once the image is available, or the live percent while
     * downloading.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (ML) {
            return ML.state.getFirmwareDownloadProgress();
        }
    }

    @Override
    public int getFirmwareFlashProgess() {
        synchronized (ML) {
            return ML.state.getFirmwareFlashProgress();
        }
    }

    /**
     * Null while a started run is in progress, because upgradeFirmware clears it. Otherwise it
     * holds the result of the last run or rejected request.
     */
    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (ML) {
            return ML.lastResult;
        }
    }

    /**
     * Only the six response types the state machine knows about are forwarded. Every other packet
     * is dropped here without an event.
     */
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            // state7_WAIT_COMMAND_RSP
            case FCPR_GoToDfuModePacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_StartDfuPacket:
            case DFUCPR_ValidateFirmwarePacket:
                L.i("processPacket", packet);
                handleEvent(Event.command_response_received, packet);
                break;
            default:
                break;
        }
    }

    /**
     * Called when the DFU characteristics are discovered. It throws IllegalArgumentException
     * unless the control point and packet types are passed in that order.
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic.Type controlPointType, BTLECharacteristic.Type packetType) {
        L.i("setNordicDfuCharacteristic", controlPointType, packetType);
        if (!controlPointType.equals(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT)) {
            throw new IllegalArgumentException("NORDIC_DFU_CONTROL_POINT characteristic expected");
        }
        if (!packetType.equals(BTLECharacteristic.Type.NORDIC_DFU_PACKET)) {
            throw new IllegalArgumentException("NORDIC_DFU_PACKET characteristic expected");
        }
        // Argument order matters: states read args[0] as the control point and args[1] as the
        // packet characteristic.
        handleEvent(Event.nordic_characteristic_received, controlPointType, packetType);
    }

    private FCP_Helper.Observer getFcpObserver() {
        return getObserver();
    }

    private void ignore(Event event) {
        L.d("Ignoring event", event);
    }

    private void error(Event event) {
        L.e("Unexpected event", event);
    }

    private void error(Packet packet) {
        L.e("Unexpected packet", packet);
    }

    /**
     * Read under the lock because RECOVERING and READY may set or clear it from another event.
     */
    private BTLECharacteristic.Type getDfuPacketCh() {
        synchronized (ML) {
            return ML.dfuPacketCh;
        }
    }

    private BTLECharacteristic.Type getDfuControlPointCh() {
        synchronized (ML) {
            return ML.dfuControlPointCh;
        }
    }


    // ///////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////

    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion destinationVersion) {
        L.i("upgradeFirmware", destinationVersion);

        // The current state decides; READY starts a run, and every other state returns
        // UPGRADE_ALREADY_IN_PROGRESS.
        FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, destinationVersion);

        // A started run clears lastResult so callers see null until READY records the final
        // result; a rejected request is recorded at once.
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }

        return result;
    }

    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        // Each state decides what a cancel means; READY and RECOVERING ignore it.
        handleEvent(Event.user_cancel);
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (ML) {
            return this.ML.state.isFirmwareUpgradeInProgress();
        }
    }

    private void setLastResult(FirmwareUpgradeResult lastResult) {
        synchronized (ML) {
            ML.lastResult = lastResult;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////

    private boolean sendGoToDfuModeRequest() {
        // Written to the firmware control point. Its response, FCPR_GoToDfuModePacket, is handled
        // in WAIT_COMMAND_RSP.
        L.i("sendGoToNordicDfuModeRequest");
        return executeWriteCommand(FCP_OpCode.GOTO_DFU_MODE.getCode(), Packet.Type.FCP_GoToDfuModePacket).success();
    }

    private boolean sendRebootRequest() {
        L.i("sendRebootRequest");
        return executeWriteCommand(FCP_OpCode.REBOOT.getCode(), Packet.Type.FCP_RebootPacket).success();
    }

    /**
     * Writes the exit opcode to the control point passed in, which may be a freshly reported one
     * rather than the stored one.
     */
    private boolean sendExitDfu(BTLECharacteristic.Type exitDfuControlPoint) {
        L.i("sendExitDfu - custom characteristic");
        return executeWriteCommand(exitDfuControlPoint, DFUCP_OpCode.EXIT_DFU.getCode(),
                Packet.Type.DFUCP_ExitDfuPacket).success();
    }

    /**
     * Sent on the stored DFU control point, so it relies on WAIT_NORDIC_CHAR having stored one
     * first.
     */
    private boolean sendStartDFU() {
        L.i("sendStartDFU");

        byte request = DFUCPR_StartDfuPacket.encodeRequest();
        return executeWriteCommand(getDfuControlPointCh(), request, Packet.Type.DFUCPR_StartDfuPacket).success();
    }

    private boolean sendInitDfuParams() {
        L.i("sendInitDfuParams");

        byte request = DFUCPR_InitDfuParamsPacket.encodeRequest();
        return executeWriteCommand(getDfuControlPointCh(), request, Packet.Type.DFUCPR_InitDfuParamsPacket).success();
    }

    private boolean sendReceiveFirmwareImage() {
        L.i("sendReceiveFirmwareImage");

        byte request = DFUCPR_RecieveFirmwareImagePacket.encodeRequest();
        return executeWriteCommand(getDfuControlPointCh(), request, Packet.Type.DFUCPR_RecieveFirmwareImagePacket)
                .success();
    }

    /**
     * Writes to the packet characteristic rather than the control point.
     */
    private boolean sendReportReceivedSize() {
        L.i("sendReportReceivedSize");

        byte request = DFUCPR_ReportReceivedSizePacket.encodeRequest();
        return executeWriteCommand(getDfuPacketCh(), request, Packet.Type.DFUCPR_ReportReceivedSizePacket).success();
    }

    /**
     * Writes the size as four bytes, low byte first. Example: 70000 = 0x00011170 becomes 0x70,
     * 0x11, 0x01, 0x00. Only the low 32 bits are kept.
     */
    private boolean sendImageSize(long imageSize) {
        L.i("sendImageSize", imageSize);

        byte[] bytes = new byte[] { (byte) imageSize, (byte) (imageSize >> 8), (byte) (imageSize >> 16),
                (byte) (imageSize >> 24) };

        return executeWriteCommand(getDfuPacketCh(), bytes, Packet.Type.DFU_SizePacket).success();
    }

    private boolean sendDfuDataPacket(byte[] bytes) {
        // Every data packet, including the CRC bytes, carries the next sequence number. A failed
        // write is logged only and does not stop FLASHING from moving on.
        BTLEQueueResult result = executeWriteCommand(getDfuPacketCh(), bytes, Packet.Type.DFU_DataPacket,
                mSequence.incrementAndGet());

        if (result.success()) {
            return true;
        } else {
            L.e("sendDfuDataPacket executeWriteCommand returned", result);
            return false;
        }
    }

    private boolean sendValidateFirmware() {
        L.i("sendValidateFirmware");

        byte request = DFUCPR_ValidateFirmwarePacket.encodeRequest();
        return executeWriteCommand(getDfuControlPointCh(), request, Packet.Type.DFUCPR_ValidateFirmwarePacket)
                .success();
    }

    /**
     * Sent on the control point after a successful validation, and only there.
     */
    private boolean sendActivateAndReset() {
        L.i("sendActivateAndReset");

        return executeWriteCommand(getDfuControlPointCh(), DFUCP_OpCode.ACTIVATE_AND_RESET.getCode(),
                Packet.Type.DFUCP_ActivateAndResetPacket).success();
    }

    /**
     * Reads the whole file and splits it into image and CRC. Returns null when the read fails or
     * the file has two bytes or fewer, and both callers treat null as FW_FILE_ERROR.
     */
    private static FlashHelper readFirmwareData(File file) {
        L.i("readFirmwareData", file);

        byte[] bytes = FileHelper.readBytes(file);

        // More than two bytes are needed so the image keeps at least one byte; a 3-byte file gives
        // a 1-byte image and a 2-byte CRC.
        if (bytes != null && bytes.length > 2) {

            // the last two bytes of the file are the CRC
            byte[] crc = new byte[] { bytes[bytes.length - 2], bytes[bytes.length - 1] };
            L.i("readFirmwareData CRC", Convert.bytesToHexString(crc));

            // Cuts the CRC off so only image bytes are streamed and counted in the size.
            bytes = Arrays.copyOfRange(bytes, 0, bytes.length - 2);

            return new FlashHelper(bytes, crc);

        } else {
            L.e("readFirmwareData file read failed or file empty");
            return null;
        }
    }

    /**
     * Builds a downloader whose callbacks are turned into events, stores it for cancelling, and
     * starts it. The return value tells only whether starting worked.
     */
    private Result startDownload(final String url, final File destination, final StateData stateData) {
        L.i("startDownload", url, destination);

        AsyncFileDownload downloader = new AsyncFileDownload(url, destination, mContext, new AsyncFileDownload.Observer() {
            @Override
            public void onDownloadProgressChanged(AsyncFileDownload download, int percent) {
                L.i("onDownloadProgressChanged", percent);
                handleEvent(Event.download_progress, percent);
            }

            @Override
            public void onDownloadFailed(AsyncFileDownload download, AsyncDownloadError error) {
                L.i("onDownloadFailed", error);
                // Maps download errors to Results. Connection errors and timeouts both become
                // DOWNLOAD_CONNECTION_ERR.
                switch (error) {
                    // A cancelled download sends no event; READY cancels any open download after
                    // it has already recorded its result.
                    case CANCELLED:
                        break;
                    case SERVER_ERROR:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_SERVER_ERR);
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_CONNECTION_ERR);
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }

            @Override
            public void onDownloadComplete(AsyncFileDownload download, File downloadedfile) {
                L.i("onDownloadComplete", downloadedfile);
                handleEvent(Event.download_complete, downloadedfile);
            }
        });

        // Keeps the first downloader stored. READY hands the run a fresh StateData, so this slot
        // is normally empty when a run starts.
        if (stateData.downloader == null) {
            stateData.downloader = downloader;
        }

        // If begin fails, READY receives DOWNLOAD_START_FAILED and its cleanup cancels the
        // downloader stored above.
        if (downloader.begin().success()) {
            return Result.SUCCESS;
        } else {
            L.e("startDownload the request to start download FAILED");
            return Result.DOWNLOAD_START_FAILED;
        }
    }


}
