/*
 * Runs a firmware upgrade over Bluetooth LE as a state machine. It gets the image from disk or a
 * download and asks the device to enter DFU mode. It then waits for the device to restart and
 * reconnect with its DFU control-point and packet characteristics, streams the image in small
 * writes on poller ticks, and asks the device to validate and activate it. Public calls, packet
 * responses, download callbacks and poller ticks all become an Event handled by the current State
 * while the ML lock is held, and a state moves on by constructing its successor and passing it to
 * setState. Each State constructor restarts the shared poller, so tick counts are measured from
 * entry into that state. One StateData travels through the states of an attempt, carrying the
 * downloader, the parsed image and the DFU miss count.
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
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accepts only the FIRMWARE_CONTROL_POINT characteristic type; the DFU characteristics arrive
 * later through setWahooDfuCharacteristic.
 */
class FCP_HelperGen4 extends FCP_Helper {

	private final static Logger L = new Logger("FCP_HelperGen4");

	/**
	 * Tick period in every state except FLASHING; the second-based timeouts below are compared
	 * against the poller's count of seconds.
	 */
	private final static int NORMAL_POLL_PERIOD_MS				= 1000;	// 1 second
	/**
	 * FLASHING sends at most one data packet per tick, so at this period it moves at most 40
	 * packets, or 800 bytes, per second. A 100,000-byte image therefore needs 5,000 packets and at
	 * least 125 seconds.
	 */
	private final static int FLASH_POLL_PERIOD_MS				= 25;	// 25ms
	/**
	 * Compared with the seconds counted since entering WAIT_COMMAND_RSP; the expected response
	 * decides which timeout Result is reported.
	 */
	private final static long WAIT_COMMAND_RSP_TIMEOUT_SEC		= 30;	// 30 seconds
	/**
	 * Seconds WAIT_WAHOO_CHAR waits for the reconnect before it gives up with DFU_MODE_TIMEOUT.
	 */
	private final static long WAIT_WAHOO_CHAR_TIMEOUT_SEC		= 60;	// 60 seconds
	/**
	 * Upper bound on each image chunk in FLASHING; the last chunk holds whatever is left, so it
	 * can be shorter.
	 */
	private final static int WAHOO_DFU_MAX_PACKET_SIZE			= 20;	// 20 bytes
	/**
	 * dfuMisses is incremented before this comparison, so misses 1 to 5 each resend the go-to-DFU
	 * request and the sixth ends in DFU_MODE_FAILED.
	 */
	private final static int MAX_DFU_MISSES						= 5;

	/**
	 * Every read and write of the current state, the last result and the two DFU characteristics
	 * is done inside synchronized (ML).
	 */
	private final MustLock ML = new MustLock();

	private final Context mContext;
	private final BTLEToggler mBtleToggler;

	/**
	 * Each tick is fed into the state machine as timer_tick; READY stops the poller, and every
	 * other state's constructor restarts it.
	 */
	private final RunPoller mPoller = RunPoller.main(NORMAL_POLL_PERIOD_MS, "FCP_HelperGen4", new Runnable() {
		@Override
		public void run() {
			handleEvent(Event.timer_tick);
		}
	});

	/**
	 * Incremented for every data packet and passed to the write call; nothing shown resets it, so
	 * the numbering carries on across upgrades.
	 */
	private final AtomicInteger mSequence = new AtomicInteger(0);

	/**
	 * The object starts idle in READY with empty StateData; a wrong characteristic type fails the
	 * assertion before any state is set.
	 */
	public FCP_HelperGen4(FCP_Helper.Observer observer, BTLECharacteristic.Type type, Context context) {
		super(observer, type);

		mContext = context;
		mBtleToggler = new BTLEToggler(context, 100, "FCP_HelperGen4-Toggler");

		if (!type.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
			throw new AssertionError("Incorrect characterisitc type " + type);
		}

		setState(new State1_READY(new StateData()));
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDES
	// //////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void clearListeners() {
		// No Listeners
	}

	/**
	 * What cancel does depends on the state: READY and RECOVERING ignore it, DOWNLOADING goes
	 * straight to READY, and most device-facing states go through RECOVERING so the device can be
	 * brought out of DFU mode.
	 */
	@Override
	public void cancelFirmwareUpgrade() {
		L.i("cancelFirmwareUpgrade");
		handleEvent(Event.user_cancel);
	}

	/**
	 * READY reports -1; DOWNLOADING reports its tracked percentage, and every later state reports
	 * a fixed 100.
	 */
	@Override
	public int getFirmwareDownloadProgess() {
		synchronized (ML) {
			return ML.state.getFirmwareDownloadProgress();
		}
	}

	/**
	 * Only FLASHING tracks a live value; RECOVERING reports 100, READY -1, and the rest 0.
	 */
	@Override
	public int getFirmwareFlashProgess() {
		synchronized (ML) {
			return ML.state.getFirmwareFlashProgress();
		}
	}

	/**
	 * Set to null when an upgrade starts, and to the mapped result whenever the machine returns to
	 * READY with an outcome, whether success or failure.
	 */
	@Override
	public FirmwareUpgradeResult getLastFirmwareResult() {
		synchronized (ML) {
			return ML.lastResult;
		}
	}

	/**
	 * False only in READY; every other state inherits the true default from State.
	 */
	@Override
	public boolean isFirmwareUpgradeInProgress() {
		synchronized (ML) {
			return ML.state.isFirmwareUpgradeInProgress();
		}
	}

	@Override
	protected void onDeviceConnected() {
		handleEvent(Event.device_connected);
	}

	@Override
	protected void onDeviceNotConnected() {
		L.i("onDeviceNotConnected");
		handleEvent(Event.device_disconnected);
	}

	/**
	 * Only these response types reach the state machine; any other packet is dropped here without
	 * a log line.
	 */
	@Override
	public void processPacket(Packet packet) {
		switch (packet.getType()) {
		case FCPR_GoToDfuModePacket:
		case DFU4CPR_InitDfuParamsPacket:
		case DFU4CPR_ReportReceivedSizePacket:
		case DFU4CPR_ValidateFirmwarePacket:
		case DFU4CPR_RecieveFirmwareImagePacket:
		case DFU4CPR_StartDfuPacket:
			L.i("processPacket", packet);
			handleEvent(Event.command_response_received, packet);
			break;
		default:
			break;
		}
	}

	/**
	 * Both types are checked before the event is posted, so the state handlers can cast args[0] to
	 * the control point and args[1] to the packet characteristic. Outside WAIT_WAHOO_CHAR, the
	 * READY, DOWNLOADING and RECOVERING states answer this event by sending exit-DFU on the
	 * control point.
	 */
	public void setWahooDfuCharacteristic(BTLECharacteristic.Type controlPoint, BTLECharacteristic.Type packet) {
		L.i("setWahooDfuCharacteristic", controlPoint, packet);

		if (!controlPoint.equals(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT)) {
			throw new IllegalArgumentException("WAHOO_DFU_CONTROL_POINT characteristic expected");
		}
		if (!packet.equals(BTLECharacteristic.Type.WAHOO_DFU_PACKET)) {
			throw new IllegalArgumentException("WAHOO_DFU_PACKET characteristic expected");
		}

		handleEvent(Event.wahoo_dfu_characteristic_received, controlPoint, packet);
	}

	/**
	 * READY computes the answer synchronously and every busy state answers
	 * UPGRADE_ALREADY_IN_PROGRESS. A successful start clears the last result so a stale failure is
	 * not reported during the new attempt.
	 */
	@Override
	public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion) {
		L.i("upgradeFirmware", firmwareVersion);

		FirmwareUpgradeResult ret = handleEvent(Event.user_upgrade, firmwareVersion);

		if (ret.success()) {
			setLastResult(null);
		} else {
			setLastResult(ret);
		}

		return ret;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// HANDLE EVENT
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private FirmwareUpgradeResult handleEvent(Event event, Object... args) {
		// Ticks are left out of the log because FLASHING produces one every 25 ms.
		if (event != Event.timer_tick) {
			L.v("handleEvent", event);
		}
		// The lock is held for the whole handler, including BLE writes and the constructor of the
		// next state, so events from callers, packets, download callbacks and the poller never
		// interleave. The nested synchronized (ML) blocks inside states re-enter the same monitor.
		synchronized (ML) {
			return ML.state.handleEvent(event, args);
		}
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

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// CALLED BY STATES
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private FCP_Helper.Observer getFcpObserver() {
		return getObserver();
	}

	private void setLastResult(FirmwareUpgradeResult result) {
		synchronized (ML) {
			ML.lastResult = result;
		}
	}

	/**
	 * Null until WAIT_WAHOO_CHAR records it, and cleared again whenever READY is entered with a
	 * result.
	 */
	private BTLECharacteristic.Type getDfuControlPointCh() {
		synchronized (ML) {
			return ML.dfuControlPointCh; // WAHOO_DFU_CONTROL_POINT
		}
	}

	/**
	 * Same lifetime as the control point above; image data and the size write go to this
	 * characteristic.
	 */
	private BTLECharacteristic.Type getDfuPacketCh() {
		synchronized (ML) {
			return ML.dfuPacketCh; // WAHOO_DFU_PACKET
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// STATE
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private void setState(State state) {
		synchronized (ML) {
			ML.state = state;
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////////
	// PACKET TRANSMISSION
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private boolean sendValidateFirmware() {
		L.i("sendValidateFirmware");
		byte validateRequest = DFU4CPR_ValidateFirmwarePacket.encodeRequest();
		return executeWriteCommand(getDfuControlPointCh(),validateRequest, Packet.Type.DFU4CPR_ValidateFirmwarePacket).success();
	}

	private boolean sendStartDFU(byte code) {
		L.i("sendStartDFU");
		byte[] startDFURequest = DFU4CPR_StartDfuPacket.encodeRequest(code);
		return executeWriteCommand(getDfuControlPointCh(), startDFURequest, Packet.Type.DFU4CPR_StartDfuPacket).success();
	}

	private boolean sendReportReceivedSize() {
		L.i("sendReportReceivedSize");
		byte reportReceivedSize = DFU4CPR_ReportReceivedSizePacket.encodeRequest();
		// Unlike the other DFU commands, this request is written to the packet characteristic, not
		// the control point.
		return executeWriteCommand(getDfuPacketCh(), reportReceivedSize, Packet.Type.DFU4CPR_ReportReceivedSizePacket).success();
	}

	private boolean sendReceiveFirmwareImage() {
		L.i("sendReceiveFirmwareImage");
		byte receiveFirmwareImage = DFU4CPR_RecieveFirmwareImagePacket.encodeRequest();
		return executeWriteCommand(getDfuControlPointCh(), receiveFirmwareImage, Packet.Type.DFU4CPR_RecieveFirmwareImagePacket).success();
	}

	private boolean sendEndInitDfuParams() {
		L.i("sendInitDfuParams");
		// Sent with argument 1 after the init data packet, once the pause in WAIT_COMMAND_RSP has
		// passed.
		byte[] initDfuParamsRequest = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 0x01);
		return executeWriteCommand(getDfuControlPointCh(), initDfuParamsRequest, Packet.Type.DFU4CPR_InitDfuParamsPacket).success();
	}

	private boolean sendStartInitDfuParams() {
		L.i("sendInitDfuParams");
		// Sent with argument 0 right after StartDfu is accepted, before the init data packet.
		byte[] initDfuParamsRequest = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 0x00);
		return executeWriteCommand(getDfuControlPointCh(), initDfuParamsRequest, Packet.Type.DFU4CPR_InitDfuParamsPacket).success();
	}

	private boolean sendImageSize(long fileSize, long debugplaceholder1, long debugplaceholder2) {
		L.i("sendImageSize", fileSize);
		// Builds three 32-bit little-endian fields: the two extra arguments, then the size. For
		// example, fileSize 0x12345 gives the last four bytes 45 23 01 00, and callers pass 0 and
		// 0, so the first eight bytes are zero. Bits above 32 are dropped.
		byte[] initDfuParamsRequest = {(byte)debugplaceholder1,(byte)(debugplaceholder1 >> 8),(byte)(debugplaceholder1 >> 16),(byte)(debugplaceholder1 >> 24),(byte)debugplaceholder2,(byte)(debugplaceholder2 >> 8),(byte)(debugplaceholder2 >> 16),(byte)(debugplaceholder2 >> 24), (byte)fileSize,(byte)(fileSize >> 8),(byte)(fileSize >> 16),(byte)(fileSize >> 24)};
		return executeWriteCommand(getDfuPacketCh(), initDfuParamsRequest, Packet.Type.DFU_SizePacket).success();
	}

	private boolean sendRebootRequest() {
		L.i("sendRebootRequest");
		// Uses the overload without a characteristic argument, unlike the DFU commands that name
		// the DFU control point or packet characteristic.
		return executeWriteCommand(FCP_Packet.FCP_OpCode.REBOOT.getCode(), Packet.Type.FCP_RebootPacket).success();
	}

	private boolean sendExitDfu(BTLECharacteristic.Type ch) {
		L.i("sendExitDfu - custom characteristic");
		// The characteristic is passed in because READY and DOWNLOADING call this with a control
		// point that was never stored in ML.
		return executeWriteCommand(ch, DFU4CP_Packet.DFU4CP_OpCode.RESET_SYSTEM.getCode(), Packet.Type.DFU4CP_ExitDfuPacket).success();
	}

	private boolean sendActivateAndReset() {
		L.i("sendActivateAndReset");
		return executeWriteCommand(getDfuControlPointCh(), DFU4CP_Packet.DFU4CP_OpCode.ACTIVATE_AND_RESET.getCode(), Packet.Type.DFU4CP_ActivateAndResetPacket).success();
	}

	private boolean sendGoToWahooDfuModeRequest() {
		L.i("sendGoToWahooDfuModeRequest");
		return executeWriteCommand(FCP_Packet.FCP_OpCode.GOTO_DFU_MODE.getCode(), Packet.Type.FCP_GoToDfuModePacket).success();
	}

	private boolean sendDfuDataPacket(byte[] dfuBytes) {
		// Each data write carries the next sequence number from mSequence.
		BTLEQueueResult result = executeWriteCommand(getDfuPacketCh(), dfuBytes, Packet.Type.DFU_DataPacket, mSequence.incrementAndGet());

		if (result.success()) {
			L.i("sent init params");
			return true;
		} else {
			L.e("sendDfuDataPacket executeWriteCommand returned", result);
			return false;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// FIRMWARE UPDATE
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private abstract class State {

		/**
		 * The same StateData object is handed from state to state within an attempt; only READY's
		 * result constructor replaces it with a fresh one.
		 */
		final StateData stateData;

		public boolean isFirmwareUpgradeInProgress() {
			return true;
		}

		abstract int getFirmwareDownloadProgress();

		abstract int getFirmwareFlashProgress();

		abstract FirmwareUpgradeResult handleEvent(Event event, Object[] args);

		public State(StateData data, String name) {

			L.i("goto", name);
			L.setPrefix(name);

			stateData = data;

			// Restarting resets the seconds count that the per-state timeouts use, and the period
			// is reset here because FLASHING raises it.
			mPoller.restart();
			mPoller.setPollTimeMs(NORMAL_POLL_PERIOD_MS);
		}
	}

	/**
	 * Idle state: the only state that starts an upgrade, and it stops the poller so no ticks
	 * arrive while idle.
	 */
	private class State1_READY extends State {

		@Override
		public boolean isFirmwareUpgradeInProgress() {
			return false;
		}

		@Override
		public int getFirmwareDownloadProgress() {
			return -1;
		}

		@Override
		public int getFirmwareFlashProgress() {
			return -1;
		}

		@Override
		FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
			switch (event) {
			// A BIN file already present at the download path is used directly and no download is
			// started; otherwise the download is started into that same file.
			case user_upgrade:
				// args[0] -  FirmwareVersion
				FirmwareVersion version = (FirmwareVersion) args[0];
				File binFile = version.getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.BIN);
				if (binFile.isFile()) {
					// A file of two bytes or fewer, or one that cannot be read, yields null here
					// and the attempt ends with FW_FILE_ERROR.
					FlashHelper flashHelper = readFirmwareData(binFile);
					if (flashHelper != null) {
						stateData.flashHelper = flashHelper;
						notifyFirmwareDownloadProgressChanged(100, true);
						notifyFirmwareFlashProgressChanged(0, false);
						// The request is sent before the state change, so its response is matched
						// by WAIT_COMMAND_RSP against FCPR_GoToDfuModePacket.
						sendGoToWahooDfuModeRequest();
						setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket, stateData));
						return FirmwareUpgradeResult.SUCCESS;
					} else {
						L.e("failed to read bytes from", binFile);
						setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
						return FirmwareUpgradeResult.FILE_ERROR;
					}
				}

				String binUrl = version.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);
				// The downloader is attached to stateData inside startDownload, so a failed start
				// still lets READY's constructor cancel it.
				Result result = startDownload(binUrl, binFile, stateData);
				if (result.success()) {
					setState(new State2_DOWNLOADING(stateData));
				} else {
					L.e("startDownload FAILED", result);
					setState(new State1_READY(result, stateData));
				}
				// SUCCESS here means only that the download began; completion and failures come
				// back later as download events.
				return result.asFirmwareUpgradeResult();
			case user_cancel:
				ignore(event);
				return null;
			case download_progress:
			case download_complete:
			case download_failed:
				error(event);
				return null;
			case device_disconnected:
				ignore(event);
				return null;
			case timer_tick:
				error(event);
				return null;
			case command_response_received:
				error(event);
				return null;
			case wahoo_dfu_characteristic_received:
				// Characteristics appearing while idle mean the device is in DFU mode with no
				// upgrade running, so it is told to leave it.
				error(event);
				sendExitDfu((BTLECharacteristic.Type) args[0]); // controlPoint
				return null;
			case device_connected:
				ignore(event);
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}

		/**
		 * Used only at construction; it does not touch ML or notify the observer, and it stops the
		 * poller that super just restarted.
		 */
		public State1_READY(StateData data) {
			super(data, "READY");

			mPoller.stop();
		}

		/**
		 * Ends an attempt. The caller's data is used only to cancel a pending download and to
		 * report the miss count, while the new READY gets fresh StateData so the next upgrade
		 * starts with zero misses. Clearing the characteristics makes the next attempt wait for
		 * them to be delivered again.
		 */
		public State1_READY(Result upgradeResult, StateData data) {
			super(new StateData(), "READY");

			L.ie(upgradeResult.success(), "goto READY", upgradeResult);

			synchronized (ML) {
				ML.lastResult = upgradeResult.asFirmwareUpgradeResult();
				ML.dfuControlPointCh = null;
				ML.dfuPacketCh = null;
			}

			// Null once a download completes, so a finished download is never cancelled here.
			if (data.downloader != null) {
				data.downloader.cancel();
			}

			L.i("goto READY dfuMisses=", data.dfuMisses);
			GoogleAnalytics.firmwareUpgradeResultDfu(mContext, getObserver().getProductType(), upgradeResult.name(), data.dfuMisses, 0);

			mPoller.stop();

			// Success finishes with flash progress 100, while any other result is passed to the
			// observer as a failure.
			if (upgradeResult.success()) {
				notifyFirmwareFlashProgressChanged(100, true);
			} else {
				notifyFirmwareUpgradeFailed(upgradeResult.asFirmwareUpgradeResult());
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	private class State2_DOWNLOADING extends State {

		/**
		 * Last percentage sent to the observer, used to suppress repeated notifications of the
		 * same value.
		 */
		private int progressPercent = 0;

		@Override
		public int getFirmwareDownloadProgress() {
			return progressPercent;
		}

		@Override
		public int getFirmwareFlashProgress() {
			return 0;
		}

		@Override
		FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
			switch (event) {
			case user_upgrade:
				// Handled by State1_READY
				return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
			case user_cancel:
				// READY's constructor cancels the running download because stateData.downloader is
				// still set.
				setState(new State1_READY(Result.CANCEL_DOWNLOADING, stateData));
				return null;
			case download_progress:
				// The downloader may report the same percentage more than once, so only changes
				// are passed on.
				int newPCT = (Integer) args[0];
				if (newPCT != progressPercent) {
					progressPercent = newPCT;
					notifyFirmwareDownloadProgressChanged(newPCT, false);
				}
				return null;
			case download_complete:
				File binFile = (File) args[0];

				FlashHelper flashHelper = readFirmwareData(binFile);
				if (flashHelper != null) {
					// Cleared so the READY constructor reached at the end of this attempt does not
					// cancel a download that has already finished.
					stateData.downloader = null;
					stateData.flashHelper = flashHelper;
					notifyFirmwareDownloadProgressChanged(100, true);
					notifyFirmwareFlashProgressChanged(0, false);
					sendGoToWahooDfuModeRequest();
					setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket, stateData));
				} else {
					L.e("failed to read bytes from", binFile);
					setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
				}
				return null;
			case download_failed:
				// startDownload's observer puts either DOWNLOAD_CONNECTION_ERR or
				// DOWNLOAD_SERVER_ERR in args[0].
				Result result = (Result) args[0];
				notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());
				setState(new State1_READY(result, stateData));
				return null;
			case device_disconnected:
				setState(new State1_READY(Result.DISCON_DOWNLOADING, stateData));
				return null;
			case timer_tick:
				// Logs progress only when the seconds count is a multiple of five.
				long pollCountSec = mPoller.getPollCountSec();
				if (pollCountSec % 5 == 0) {
					L.i("Still DOWNLOADING...");
				}
				return null;
			case command_response_received:
				error(event);
				return null;
			case wahoo_dfu_characteristic_received:
				error(event);
				sendExitDfu((BTLECharacteristic.Type) args[0]); // controlPoint
				return null;
			case device_connected:
				error(event);
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}

		public State2_DOWNLOADING(StateData data) {
			super(data, "DOWNLOADING");
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	private class State3_RESTARTING extends State {

		@Override
		public int getFirmwareDownloadProgress() {
			return 100; // Leave the progress as 100%
		}

		@Override
		public int getFirmwareFlashProgress() {
			return 0;
		}

		@Override
		FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
			switch (event) {
			case user_upgrade:
				// Handled by State1_READY
				return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
			case user_cancel:
				// The reboot is sent again before giving up, so the device does not stay waiting
				// in DFU mode.
				sendRebootRequest();
				setState(new State1_READY(Result.CANCEL_RESTARTING, stateData));
				return null;
			case download_progress:
			case download_complete:
			case download_failed:
				error(event);
				return null;
			case device_disconnected:
				// The disconnect is the expected outcome, so the link is interrupted and Bluetooth
				// is turned off and on again, and the next connect is judged in WAIT_WAHOO_CHAR.
				L.i("device_disconnected - toggling bluetooth");
				getObserver().getBtleDevice().interupt(true, "FCP_HelperGen4 RESTARTING");
				mBtleToggler.toggleOffOn();
				setState(new State4_WAIT_WAHOO_CHAR(stateData));
				return null;
			case timer_tick:
				long pollCountSec = mPoller.getPollCountSec();
				// Fires once, one second after entry; the state itself has no timeout and waits
				// for the disconnect that the interrupt should cause.
				if (pollCountSec == 1) {
					// If the device has not disconnected after 1 sec assume no 
					// response from restart request. Tear down the FCP connection.
					L.i("interupting after", pollCountSec);
					getObserver().getBtleDevice().interupt(true, "FCP_HelperGen4 RESTART TIMEOUT");
				}
				return null;
			case command_response_received:
				error(event);
				return null;
			case wahoo_dfu_characteristic_received:
				error(event);
				return null;
			case device_connected:
				ignore(event);
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}

		public State3_RESTARTING(StateData data) {
			super(data, "RESTARTING");
			L.i("rebooting");
			// Sent after super(), so the poller is already counting from this state's entry.
			sendRebootRequest();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	private class State4_WAIT_WAHOO_CHAR extends State {

		@Override
		public int getFirmwareDownloadProgress() {
			return 100;
		}

		@Override
		public int getFirmwareFlashProgress() {
			return 0;
		}

		@Override
		FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
			switch (event) {
			case user_upgrade:
				// Handled by State1_READY
				return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
			case user_cancel:
				setState(new State6_RECOVERING(Result.CANCEL_WAITING_DFU, stateData));
				return null;
			case download_progress:
			case download_complete:
			case download_failed:
				error(event);
				return null;
			case device_disconnected:
				// Already handled in RESTARTING, which moved here after the disconnect.
				ignore(event); // We already disconnected
				return null;
			case timer_tick:
				long pollCountSec = mPoller.getPollCountSec();
				if (pollCountSec % 5 == 0) {
					L.i("Still WAIT_WAHOO_CHAR...");
				}
				// 60 seconds without a reconnect sends the device to RECOVERING, which reboots it,
				// or exits DFU if a control point was recorded.
				if (pollCountSec >= WAIT_WAHOO_CHAR_TIMEOUT_SEC) {
					L.e("TIMEOUT");
					setState(new State6_RECOVERING(Result.DFU_MODE_TIMEOUT, stateData));
				}
				return null;
			case command_response_received:
				error(event);
				return null;
			case wahoo_dfu_characteristic_received:
				// Only stored here; the decision waits for device_connected so that writes go out
				// on a connected link.
				BTLECharacteristic.Type controlPoint = (BTLECharacteristic.Type) args[0];
				BTLECharacteristic.Type dfuPacket = (BTLECharacteristic.Type) args[1];
				synchronized (ML) {
					ML.dfuControlPointCh = controlPoint;
					ML.dfuPacketCh = dfuPacket;
				}
				return null;
			case device_connected:
				// If we have connected WITH the characteristic we are now in DFU mode.
				boolean dfuCharsDelivered = false;
				long firmwareSize;
				synchronized (ML) {
					// The length excludes the two CRC bytes that readFirmwareData removed, so a
					// 1,026-byte file gives a size of 1,024.
					firmwareSize = stateData.flashHelper.pucBuffer.length;
					if (ML.dfuControlPointCh != null) {
						dfuCharsDelivered = true;
					}
				}
				L.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);
				if (dfuCharsDelivered) {
					byte reqCode = DFU4CP_Packet.DFU4CP_ReqCode.REQ_OP_CODE_APP.getCode();
					// StartDfu goes to the control point and the size record to the packet
					// characteristic, one after the other, and then only the StartDfu response is
					// awaited.
					sendStartDFU(reqCode);
					sendImageSize(firmwareSize, 0, 0);
					setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_StartDfuPacket, stateData));
				} else {
					// A connect without DFU characteristics counts as a miss, and the whole
					// go-to-DFU sequence runs again.
					stateData.dfuMisses++;
					if (stateData.dfuMisses <= MAX_DFU_MISSES) {
						L.e("not in DFU mode, restart procedure", stateData.dfuMisses);
						sendGoToWahooDfuModeRequest();
						setState(new State7_WAIT_COMMAND_RSP(Packet.Type.FCPR_GoToDfuModePacket, stateData));
					} else {
						L.e("not in DFU mode, max retries reached", stateData.dfuMisses);
						setState(new State1_READY(Result.DFU_MODE_FAILED, stateData));
					}
				}
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}

		public State4_WAIT_WAHOO_CHAR(StateData data) {
			super(data, "WAIT_WAHOO_CHAR");
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	private class State5_FLASHING extends State {

		/**
		 * Last flash percentage sent to the observer; it starts at 0 because a new FLASHING state
		 * is built for each attempt.
		 */
		private int progressPercent;

		@Override
		public int getFirmwareDownloadProgress() {
			return 100;
		}

		@Override
		public int getFirmwareFlashProgress() {
			return progressPercent;
		}

		@Override
		FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
			switch (event) {
			case user_upgrade:
				// Handled by State1_READY
				return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
			case user_cancel:
				setState(new State6_RECOVERING(Result.CANCEL_FLASHING, stateData));
				return null;
			case download_progress:
			case download_complete:
			case download_failed:
				error(event);
				return null;
			case device_disconnected:
				setState(new State6_RECOVERING(Result.DISCON_FLASHING, stateData));
				return null;
			case timer_tick:
				FlashHelper flashHelper = stateData.flashHelper;
				// Worked example for a 45-byte image: the ticks send 20, 20 and 5 bytes, with
				// progress 44, 88 and 100. The remaining count hits zero on the third tick, and
				// the check below then moves on in that same tick.
				if (flashHelper.ulBytesRemaining > 0) {
					// bytes <= WAHOO_DFU_MAX_PACKET_SIZE
					int bytes = flashHelper.ulBytesRemaining <= WAHOO_DFU_MAX_PACKET_SIZE
							? flashHelper.ulBytesRemaining
							: WAHOO_DFU_MAX_PACKET_SIZE;
					byte[] data = Arrays.copyOfRange(
							flashHelper.pucBuffer,
							flashHelper.ulBytesSent,
							flashHelper.ulBytesSent + bytes);
					// The counters advance before the write, and the write result is not checked.
					flashHelper.ulBytesSent += bytes;
					flashHelper.ulBytesRemaining -= bytes;
					sendDfuDataPacket(data);
					// Integer division rounds down, so progress reaches 100 only when the last
					// byte is counted.
					int newPCT = flashHelper.ulBytesSent * 100 / flashHelper.pucBuffer.length;
					if (newPCT != progressPercent) {
						progressPercent = newPCT;
						notifyFirmwareFlashProgressChanged(newPCT, false);
					}
				}
				// Checked after the send so that the final chunk and the state change happen on
				// the same tick.
				if (flashHelper.ulBytesRemaining == 0) {
					setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_RecieveFirmwareImagePacket, stateData));
				}
				return null;
			case command_response_received:
				Packet packet = (Packet) args[0];
				Packet.Type type = packet.getType();
				switch (type) {
				// Only failure responses change the state here; a success is logged as unexpected
				// and streaming carries on.
				case DFU4CPR_StartDfuPacket:
					DFU4CPR_StartDfuPacket startDfuPacket = (DFU4CPR_StartDfuPacket) packet;
					if (startDfuPacket.successfull() == false) {
						L.e("startDfuPacket failed");
						setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED_FLASH, stateData));
					} else {
						// OK - need to wait for receiveFirmwarePacket
						error(packet);
					}
					break;
				case DFU4CPR_RecieveFirmwareImagePacket:
					DFU4CPR_RecieveFirmwareImagePacket receiveFirmwarePacket = (DFU4CPR_RecieveFirmwareImagePacket) packet;
					if (receiveFirmwarePacket.successfull() == false) {
						L.e("recieveFirmwareImage failed");
						setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED_FLASH, stateData));
					} else {
						// Device sent OK response to receiveFirmwarePacket
						error(packet);
					}
					break;
				default:
					error(packet);
					break;
				}
				return null;
			case wahoo_dfu_characteristic_received:
				error(event);
				return null;
			case device_connected:
				error(event); // Dont know where we are in the procedure
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}

		public State5_FLASHING(StateData data) {
			super(data, "FLASHING");
			L.i("setPollTimeMs", FLASH_POLL_PERIOD_MS);
			// Set after super(), which reset the period to the normal rate.
			mPoller.setPollTimeMs(FLASH_POLL_PERIOD_MS);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	private class State6_RECOVERING extends State {

		final Result upgradeResult;
		/**
		 * Guards against toggling Bluetooth more than once when several disconnect events arrive.
		 */
		boolean toggleSent = false;

		@Override
		public int getFirmwareDownloadProgress() {
			return 100;
		}

		@Override
		public int getFirmwareFlashProgress() {
			return 100;
		}

		@Override
		FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
			switch (event) {
			case user_upgrade:
				// Handled by State1_READY
				return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
			case user_cancel:
				ignore(event);
				return null;
			case download_progress:
			case download_complete:
			case download_failed:
				error(event);
				return null;
			case device_disconnected:
				if (!toggleSent) {
					L.i("device_disconnected - toggling bluetooth");
					getObserver().getBtleDevice().interupt(true, "FCP_HelperGen4 RECOVERING");
					mBtleToggler.toggleOffOn();
					toggleSent = true;
				}
				return null;
			case timer_tick:
				long pollCountSec = mPoller.getPollCountSec();
				// One second after entry the link is interrupted to force the disconnect; after 30
				// seconds with no reconnect the stored result is reported anyway.
				if (pollCountSec == 1) {
					getObserver().getBtleDevice().interupt(true, "FCP_HelperGen4 RECOVERY TIMEOUT");
				} else if (pollCountSec == 30) {
					L.e("TIMEOUT waiting for device_disconnected");
					setState(new State1_READY(upgradeResult, stateData));
				}
				return null;
			case command_response_received:
				error(event);
				return null;
			case wahoo_dfu_characteristic_received:
				error(event);
				sendExitDfu((BTLECharacteristic.Type) args[0]); // controlPoint
				return null;
			case device_connected:
				// Asynch transitioning from State6_RECOVERING
				setState(new State1_READY(upgradeResult, stateData));
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}

		public State6_RECOVERING(Result upgradeResult, StateData data) {
			super(data, "RECOVERING-" + upgradeResult);
			this.upgradeResult = upgradeResult;
			// Only a validated image is activated. Failures use the DFU control point when one was
			// recorded and fall back to a reboot when it was not.
			if (upgradeResult.success()) {
				L.i("resetting");
				sendActivateAndReset();
			} else {
				BTLECharacteristic.Type customControlPoint = getDfuControlPointCh();
				if (customControlPoint != null) {
					L.i("exiting");
					sendExitDfu(customControlPoint);
				} else {
					L.i("rebooting");
					sendRebootRequest();
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	private class State7_WAIT_COMMAND_RSP extends State {

		/**
		 * Either a real response type or DFU4CPR_InitDfuParamsPacketWait, an internal pause after
		 * the init data packet for which no packet is matched.
		 */
		final Packet.Type expectedCommandResponse;

		@Override
		public int getFirmwareDownloadProgress() {
			return 100;
		}

		@Override
		public int getFirmwareFlashProgress() {
			return 0;
		}

		@Override
		FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
			switch (event) {
			case user_upgrade:
				// Handled by State1_READY
				return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
			case user_cancel:
				// Any expected type outside this list is treated as a programming error.
				switch (expectedCommandResponse) {
				case FCPR_GoToDfuModePacket:
				case DFU4CPR_InitDfuParamsPacketWait:
				case DFU4CPR_InitDfuParamsPacket:
				case DFU4CPR_ReportReceivedSizePacket:
				case DFU4CPR_ValidateFirmwarePacket:
				case DFU4CPR_RecieveFirmwareImagePacket:
				case DFU4CPR_StartDfuPacket:
					setState(new State6_RECOVERING(Result.CANCEL_WAITING_RSP, stateData));
					break;
				default:
					throw new AssertionError("Unexpected command response");
				}
				return null;
			case download_progress:
			case download_complete:
			case download_failed:
				error(event);
				return null;
			case device_disconnected:
				// Dont know if we have enetered DFU mode or not
				switch (expectedCommandResponse) {
				case FCPR_GoToDfuModePacket:
				case DFU4CPR_InitDfuParamsPacketWait:
				case DFU4CPR_InitDfuParamsPacket:
				case DFU4CPR_ReportReceivedSizePacket:
				case DFU4CPR_ValidateFirmwarePacket:
				case DFU4CPR_RecieveFirmwareImagePacket:
				case DFU4CPR_StartDfuPacket:
					setState(new State1_READY(Result.DISCON_WAITING_RSP, stateData));
					break;
				default:
					throw new AssertionError("Unexpected command response");
				}
				return null;
			case timer_tick:
				long pollCountSec = mPoller.getPollCountSec();
				// The pause ends on the first tick whose seconds count is even; the end-init
				// request then goes out and the real InitDfuParams response is awaited.
				if (expectedCommandResponse == Packet.Type.DFU4CPR_InitDfuParamsPacketWait) {
					L.i("Waiting in intermediate state") ;
					if(pollCountSec % 2 == 0){
						L.i("Transitioned from intermediate state") ;
						sendEndInitDfuParams();
						setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_InitDfuParamsPacket, stateData));
					}
				}
				if (pollCountSec % 5 == 0) {
					L.i("Still WAIT_COMMAND_RSP", expectedCommandResponse, "...");

					// The receive-image request is sent again every five seconds while its
					// response is missing.
					if (expectedCommandResponse == Packet.Type.DFU4CPR_RecieveFirmwareImagePacket){
						sendReceiveFirmwareImage();
					}
				}

				if (pollCountSec >= WAIT_COMMAND_RSP_TIMEOUT_SEC) {
					L.e("TIMEOUT");
					switch (expectedCommandResponse) {
					case DFU4CPR_StartDfuPacket:
						setState(new State6_RECOVERING(Result.CMD_STARTDFU_TIMEOUT, stateData));
						break;
					case DFU4CPR_RecieveFirmwareImagePacket:
						setState(new State6_RECOVERING(Result.CMD_RECFWIMG_TIMEOUT, stateData));
						break;
					case FCPR_GoToDfuModePacket:
						setState(new State6_RECOVERING(Result.CMD_GOTODFU_TIMEOUT, stateData));
						break;
					case DFU4CPR_InitDfuParamsPacket:
						setState(new State6_RECOVERING(Result.CMD_INITDFU_TIMEOUT, stateData));
						break;
					case DFU4CPR_ReportReceivedSizePacket:
						setState(new State6_RECOVERING(Result.CMD_REPORTSIZE_TIMEOUT, stateData));
						break;
					case DFU4CPR_ValidateFirmwarePacket:
						setState(new State6_RECOVERING(Result.CMD_VALIDATE_TIMEOUT, stateData));
						break;
					default:
						throw new AssertionError("Unexpected command response");
					}
				}
				return null;
			case command_response_received:
				Packet packet = (Packet) args[0];
				// A response of any other type is only logged, and the state is unchanged.
				if (packet.isType(expectedCommandResponse)) {
					DFU4CPR_StartDfuPacket startDfuPacket;
					DFU4CPR_RecieveFirmwareImagePacket receiveFirmwarePacket;
					FCPR_GoToDfuModePacket gotodfumode;
					DFU4CPR_InitDfuParamsPacket initDfu;
					DFU4CPR_ReportReceivedSizePacket reportSize;
					DFU4CPR_ValidateFirmwarePacket validate;
					switch (expectedCommandResponse) {
					case FCPR_GoToDfuModePacket:
						gotodfumode = (FCPR_GoToDfuModePacket) args[0];
						if (gotodfumode.successfull()) {
							// RESTARTING's constructor sends the reboot that takes the device into
							// DFU mode.
							setState(new State3_RESTARTING(stateData));
						} else {
							setState(new State1_READY(Result.CMD_GOTODFU_FAILED, stateData));
						}
						break;
					case DFU4CPR_InitDfuParamsPacket:
						initDfu = (DFU4CPR_InitDfuParamsPacket) packet;
						if (initDfu.successfull()) {
							// The request is queued before FLASHING starts streaming, so the
							// device is told to expect image data before the first chunk.
							sendReceiveFirmwareImage();
							setState(new State5_FLASHING(stateData));
						} else {
							L.e("initDfuParamsPacket failed");
							setState(new State6_RECOVERING(Result.CMD_INITDFU_FAILED, stateData));
						}
						break;
					case DFU4CPR_ReportReceivedSizePacket:
						reportSize = (DFU4CPR_ReportReceivedSizePacket) packet;
						// Only logged; nothing in the shown flow waits for this response type.
						L.i(reportSize);
						break;
					case DFU4CPR_RecieveFirmwareImagePacket:
						receiveFirmwarePacket = (DFU4CPR_RecieveFirmwareImagePacket) packet;
						if (receiveFirmwarePacket.successfull()) {
							L.i("receiveFirmwarePacket OK");
							// The whole image is in, so the device is asked to check it against
							// the CRC sent in the init packet.
							sendValidateFirmware();
							setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_ValidateFirmwarePacket, stateData));
						} else {
							L.e("receiveFirmwarePacket failed");
							setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED, stateData));
						}
						break;
					case DFU4CPR_StartDfuPacket:
						startDfuPacket = (DFU4CPR_StartDfuPacket) args[0];
						if (startDfuPacket.successfull()) {
							sendStartInitDfuParams();
							// Builds a 14-byte init packet from the fixed fields, with the ID
							// field written twice, followed by the image's two CRC bytes; it fits
							// in a single 20-byte write. The write(byte[]) method is inherited
							// from OutputStream and declares IOException, hence the empty catch
							// blocks.
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
							byte[] deviceId = {(byte)0xFF, (byte)0xFF};
							byte[] devicePN = {(byte)0xFF, (byte)0xFF,(byte)0xFF,(byte)0xFF};
							byte[] deviceRev = {(byte)0x01, (byte)0x00};
							byte[] deviceCRC = {(byte)0xFE, (byte)0xFF};
							byte[] packetCRC = stateData.flashHelper.crc;
							try { outputStream.write(deviceId);} catch (IOException e) {}
							try {outputStream.write(deviceId);} catch (IOException e) {}
							try {outputStream.write(devicePN);} catch (IOException e) {}
							try {outputStream.write(deviceRev);} catch (IOException e) {}
							try {		outputStream.write(deviceCRC);} catch (IOException e) {}
							try {		outputStream.write(packetCRC);} catch (IOException e) {}
							byte [] dfuData = outputStream.toByteArray( );
							sendDfuDataPacket(dfuData);
							// The pause state sends the end-init request on a later tick instead
							// of right away.
							setState(new State7_WAIT_COMMAND_RSP(Packet.Type.DFU4CPR_InitDfuParamsPacketWait, stateData));
						} else {
							L.e("startDfuPacket failed");
							setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED, stateData));
						}
						break;
					case DFU4CPR_ValidateFirmwarePacket:
						validate = (DFU4CPR_ValidateFirmwarePacket) args[0];
						if (validate.successfull()) {
							// RECOVERING with SUCCESS sends activate-and-reset, and the reconnect
							// that follows reports success.
							setState(new State6_RECOVERING(Result.SUCCESS, stateData));
						} else {
							L.e(validate);
							// A CRC mismatch is reported separately from other validation
							// failures, though both map to DEVICE_ERROR.
							if (validate.getRspCode() == DFU4CPR_Packet.DFU4CPR_RspCode.CRC_ERROR) {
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
			case wahoo_dfu_characteristic_received:
				error(event);
				return null;
			case device_connected:
				error(event); // Dont know where we are in the procedure
				return null;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}

		public State7_WAIT_COMMAND_RSP(Packet.Type expectedCommandResponse, StateData data) {
			super(data, "WAIT_COMMAND_RSP-" + expectedCommandResponse);
			this.expectedCommandResponse = expectedCommandResponse;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	private enum Event {
		/**
		 * Every input to the state machine; each State's switch must handle every constant, or it
		 * throws an AssertionError.
		 */
		user_cancel,
		user_upgrade,
		download_progress,
		download_complete,
		download_failed,
		device_connected,
		device_disconnected,
		wahoo_dfu_characteristic_received,
		command_response_received,
		timer_tick
	}

	/**
	 * Internal outcomes that say where an attempt stopped; several map to the same public
	 * FirmwareUpgradeResult, and the name is also sent to analytics.
	 */
	private enum Result {

		// Success
		SUCCESS(FirmwareUpgradeResult.SUCCESS),

		// Cancelled
		CANCEL_DOWNLOADING(FirmwareUpgradeResult.USER_CANCELLED),
		CANCEL_RESTARTING(FirmwareUpgradeResult.USER_CANCELLED),
		CANCEL_WAITING_DFU(FirmwareUpgradeResult.USER_CANCELLED),
		CANCEL_WAITING_RSP(FirmwareUpgradeResult.USER_CANCELLED),
		CANCEL_FLASHING(FirmwareUpgradeResult.USER_CANCELLED),

		// Download
		DOWNLOAD_START_FAILED(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
		DOWNLOAD_CONNECTION_ERR(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
		DOWNLOAD_SERVER_ERR(FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
		FW_FILE_ERROR(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),

		// Disconnection results
		DISCON_DOWNLOADING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR), // Disconnection while downloading
		DISCON_WAITING_RSP(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR), // Disconnection waiting for command response
		DISCON_FLASHING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR), // Disconnection while flashing

		DFU_MODE_FAILED(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
		DFU_MODE_TIMEOUT(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
		CMD_GOTODFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
		CMD_INITDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
		CMD_REPORTSIZE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
		CMD_RECFWIMG_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
		CMD_STARTDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
		CMD_VALIDATE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),

		CMD_RECFWIMG_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
		CMD_RECFWIMG_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
		CMD_STARTDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
		CMD_STARTDFU_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
		CMD_VALIDATE_CRC_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
		CMD_VALIDATE_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
		CMD_GOTODFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
		CMD_INITDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),;

		private final FirmwareUpgradeResult mFirmwareUpgradeResult;

		Result(FirmwareUpgradeResult firmwareUpgradeResult) {
			mFirmwareUpgradeResult = firmwareUpgradeResult;
		}

		FirmwareUpgradeResult asFirmwareUpgradeResult() {
			return mFirmwareUpgradeResult;
		}

		boolean success() {
			// Only SUCCESS counts; every other constant, including cancellations, is a failure.
			return this == SUCCESS;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	private static class StateData {
		/**
		 * Set by startDownload only if empty, and cleared when the download completes.
		 */
		AsyncFileDownload downloader;
		/**
		 * Set in READY or DOWNLOADING before the go-to-DFU request, and read by WAIT_WAHOO_CHAR,
		 * FLASHING and WAIT_COMMAND_RSP.
		 */
		FlashHelper flashHelper;
		/**
		 * Connects without DFU characteristics in this attempt; compared with MAX_DFU_MISSES.
		 */
		int dfuMisses = 0;
	}

	/**
	 * Holds the fields that public getters read from other threads; every access is inside
	 * synchronized on the single ML instance.
	 */
	private static class MustLock {
		BTLECharacteristic.Type dfuControlPointCh;
		BTLECharacteristic.Type dfuPacketCh;
		FirmwareUpgradeResult lastResult;
		State state;
	}

	/**
	 * Keeps ulBytesSent plus ulBytesRemaining equal to pucBuffer.length; FLASHING moves bytes from
	 * one count to the other.
	 */
	private static class FlashHelper {
		int ulBytesSent = 0;
		int ulBytesRemaining;
		byte[] pucBuffer;
		byte[] crc;

		FlashHelper(byte[] bytes, byte[] crc) {
			pucBuffer = bytes;
			ulBytesRemaining = pucBuffer.length;
			this.crc = crc;
		}
	}

	private static FlashHelper readFirmwareData(File binFile) {
		L.i("readFirmwareData", binFile);

		byte[] bytes = FileHelper.readBytes(binFile);
		// At least three bytes are needed so that at least one image byte is left once the two CRC
		// bytes are removed.
		if ((bytes == null) || (bytes.length <= 2)) {
			L.e("readFirmwareData file read failed or file empty");
			return null;
		}

		// The CRC is the file's last two bytes in file order; for a 10-byte file, bytes 8 and 9
		// become the CRC and bytes 0 to 7 the image.
		int crcIndex = bytes.length - 2;
		byte[] crc = new byte[] { bytes[crcIndex], bytes[crcIndex + 1] };

		L.i("readFirmwareData CRC", Convert.bytesToHexString(crc));

		byte[] firmawareBytes = Arrays.copyOfRange(bytes, 0, bytes.length - 2); // Remove the CRC from firmware bytes

		return new FlashHelper(firmawareBytes, crc);
	}

	private Result startDownload(String url, File file, StateData stateData) {
		L.i("startDownload", url, file);

		// Each callback re-enters handleEvent and takes the lock, so download progress is handled
		// in the same order as every other event.
		AsyncFileDownload.Observer observer = new AsyncFileDownload.Observer() {

			@Override
			public void onDownloadProgressChanged(AsyncFileDownload downloader, int percent) {
				L.i("onDownloadProgressChanged", percent);
				handleEvent(Event.download_progress, percent);
			}

			@Override
			public void onDownloadFailed(AsyncFileDownload downloader, AsyncDownload.AsyncDownloadError error) {
				L.i("onDownloadFailed", error);

				switch (error) {
				case CONNECTION_ERROR:
				case CONNECTION_TIMEOUT:
					handleEvent(Event.download_failed, Result.DOWNLOAD_CONNECTION_ERR);
					break;
				case SERVER_ERROR:
					handleEvent(Event.download_failed, Result.DOWNLOAD_SERVER_ERR);
					break;
				case CANCELLED:
					// Only READY's constructor cancels the download, and it has already left
					// DOWNLOADING, so no event is needed.
					break; // Nothing to do - already cancelled
				default:
					throw new AssertionError("Unexpected enum constant " + error);
				}

			}

			@Override
			public void onDownloadComplete(AsyncFileDownload downloader, File downloadFile) {
				L.i("onDownloadComplete", downloadFile);
				handleEvent(Event.download_complete, downloadFile);
			}
		};

		AsyncFileDownload downloader = new AsyncFileDownload(url, file, mContext, observer);

		// The first downloader of an attempt is kept; a later call does not replace it.
		if (stateData.downloader == null) {
			stateData.downloader = downloader;
		}

		// begin() reports only whether the download started; a false result becomes
		// DOWNLOAD_START_FAILED, which maps to DOWNLOAD_CONNECTION_ERROR.
		Result result = downloader.begin().success() ? Result.SUCCESS : Result.DOWNLOAD_START_FAILED;

		if (!result.success()) {
			L.e("startDownload the request to start download FAILED");
		}
		return result;
	}

}
