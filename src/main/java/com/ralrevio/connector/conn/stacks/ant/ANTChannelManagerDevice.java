package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.Arrays;

/**
 * This class handles the ANT channel of a single ANT Device: acquiring, configuring, opening and releasing it, and
 * sending acknowledged data over it.
 */
public final class ANTChannelManagerDevice extends ANTChannelManager {

	/**
	 * Callbacks from this manager to its owner. State and blocked-state changes arrive on the
	 * handler thread.
	 */
	public interface Parent {
		/**
		 * Called when data has been received.
		 * 
		 * @param dataPage
		 */
		public void onANTDataPage(ANTDataPage dataPage);

		/**
		 * Called when burst data has been received.
		 * 
		 * @param data
		 */
		public void onBurstDataReceived(byte[] data);

		/**
		 * Called when channel state changes e.g. searching, tracking, closed.
		 * 
		 * @param deviceState
		 */
		public void onDeviceStateChanged(DeviceState deviceState);

		/**
		 * Called when acknowledged data is blocked or unblocked.
		 * 
		 * @param blocked
		 */
		public void onAcknowledgedMessageBlocked(boolean blocked);

		/**
		 * Called with the RSSI of a received data message.
		 * 
		 * @param rssi
		 */
		public void onRssiUpdate(Rssi rssi);

		/**
		 * @return the context used to acquire the channel
		 */
		public Context getContext();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	//
	// MUST LOCK - access or set only when synchronized(ML)
	//
	// //////////////////////////////////////////////////////////////////////////////////

	private final MustLock ML = new MustLock();

	// Access only when synchronized on ML
	private class MustLock {
		/**
		 * Null when no channel is held. Every path that acquires or releases sets this under ML.
		 */
		ANTChannel antChannel;
		boolean isStarted = false;
		/**
		 * Set to request that the next CHANNEL_CLOSED event release the channel instead of
		 * reopening it.
		 */
		boolean releaseChannel = false;
		DeviceState deviceState = DeviceState.CLOSED;
		/**
		 * Non-null only while one acknowledged transfer is pending.
		 */
		IAckCallback currentAckCallback = null;
	}

	// //////////////////////////////////////////////////////////////////////////////////

	private final ANTSensorConnectionParams mConnectionParams;

	private final Parent mParent;

	private final Logger logger;

	/**
	 * The logger name includes the connection name so that log lines from several devices can be
	 * told apart.
	 */
	public ANTChannelManagerDevice(ANTChannelCfg cfg, ANTSensorConnectionParams connectionParams, Parent parent) {
		super(cfg);
		mParent = parent;
		mConnectionParams = connectionParams;
		logger = new Logger("ANTChannelManagerDevice-" + mConnectionParams.getName());
	}

	/**
	 * When new channels become available then acquire a new channel.
	 * 
	 * ANTLib > onAntNewChannelsAvailable
	 * 
	 * @param newNumChannels
	 */
	@Override
	protected void onAntNewChannelsAvailable(@SuppressWarnings("unused") int newNumChannels) {
		synchronized (ML) {
			// New channels are taken only while started and only when none is held. This keeps at
			// most one channel per device.
			if (!ML.isStarted) return;
			if (ML.antChannel != null) return;

			try {
				acquireChannel(mANTChannelCfg, "onAntNewChannelsAvailable");
				configureChannel(mANTChannelCfg, "onAntNewChannelsAvailable");
				openChannel("onAntNewChannelsAvailable");
			} catch (ChannelNotAvailableException e) {
				logger.e("onAntNewChannelsAvailable", "ChannelNotAvailableException", e);
			} catch (AntCommandFailedException e) {
				logger.e("onAntNewChannelsAvailable", toHrString(e));
				// A failed configure or open leaves a half-set-up channel, which is released so a
				// later availability event can acquire again.
				releaseChannel("onAntNewChannelsAvailable");
			}
		}
	}

	/**
	 * When data is received then trigger a callback.
	 * 
	 * ANTLib > onAntReceiveDataMessage
	 * 
	 * @param antDataMessage
	 */
	@Override
	protected void onAntReceiveDataMessage(DataMessage antDataMessage) {
		final byte[] payload = antDataMessage.getPayload();

		// Burst data is passed on twice, raw through onBurstDataReceived and also as a data page
		// below.
		if (antDataMessage instanceof BurstTransferDataMessage) {
			mParent.onBurstDataReceived(payload);
		}

		// Any received data message means the device is being tracked, whatever the previous
		// state.
		setDeviceState(DeviceState.TRACKING, "onAntReceiveDataMessage");

		mParent.onANTDataPage(new ANTDataPage(payload));

		final com.dsi.ant.message.Rssi rssi = extractRssiFromDataMessage(antDataMessage);

		if (rssi != null) {
			mParent.onRssiUpdate(rssi);
		}
	}

	/**
	 * Only runs method if deviceState has changed.
	 * 
	 * This is the final code path for updating the deviceState for the parent. The parent is notified via the handler.
	 * 
	 * @param deviceState
	 * @param tag
	 */
	private void setDeviceState(final DeviceState deviceState, String tag) {
		final String finalLogTag = tag + "setDeviceState";
		synchronized (ML) {
			// Repeated states are ignored, so the parent is notified only on real transitions.
			if (ML.deviceState == deviceState) {
				return;
			}

			logger.d(finalLogTag, ML.deviceState, "to", deviceState);
			ML.deviceState = deviceState;

			logger.v(">> HANDLER post in setDeviceState");

			// The parent is notified on the handler thread. The blocked state is recomputed there
			// because it depends on whether the channel is tracking.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					logger.v("<< HANDLER run in setDeviceState");
					mParent.onDeviceStateChanged(deviceState);
					notifyAcknowledgedMessageBlocked(finalLogTag);
				}
			});
		}
	}

	@Override
	protected Logger L() {
		return logger;
	}

	/**
	 * When scanning, this calls back to parent. This is used to determine if send acknowledged can be used.
	 * 
	 * ANTLib > onAntBackgroundScanStateChange
	 * 
	 * @param backgroundScanState
	 */
	@Override
	protected void onAntBackgroundScanStateChange(@SuppressWarnings("unused") BackgroundScanState backgroundScanState) {
		notifyAcknowledgedMessageBlocked("onAntBackgroundScanStateChange");
	}

	/**
	 * When bursting, this calls back to parent. This is used to determine if send acknowledged can be used.
	 * 
	 * ANTLib > onAntAdapterBurstStateChange
	 * 
	 * @param burstState
	 */
	@Override
	protected void onAntAdapterBurstStateChange(@SuppressWarnings("unused") BurstState burstState) {
		notifyAcknowledgedMessageBlocked("onAntAdapterBurstStateChange");
	}

	/**
	 * Handle channel events.
	 * 
	 * 1. If the channel closed, release it when requested, reconfigure and reopen it when started, else set CLOSED. 2. If
	 * the channel lost the device, go to searching. 3. Report the result of a pending acknowledged transfer.
	 * 
	 * ANTLib > onAntReceiveChannelEventMessage
	 * 
	 * @param event
	 * @param channelEventMessage
	 */
	@Override
	protected void onAntReceiveChannelEventMessage(EventCode event, ChannelEventMessage channelEventMessage) {
		logger.v("onAntReceiveChannelEventMessage", event);

		switch (event) {
		case RX_FAIL_GO_TO_SEARCH:
			setDeviceState(DeviceState.SEARCHING, "onAntReceiveChannelEventMessage");
			break;
		case CHANNEL_CLOSED:
			synchronized (ML) {
				// The release request is one-shot. It is cleared before releasing, so a later
				// close reconfigures or sets CLOSED as usual.
				if (ML.releaseChannel) {
					ML.releaseChannel = false;
					releaseChannel("onAntReceiveChannelEventMessage");

				} else if (ML.isStarted) {

					try {
						configureChannel(mANTChannelCfg, "onAntReceiveChannelEventMessage");
						openChannel("onAntReceiveChannelEventMessage");
					} catch (AntCommandFailedException e) {
						logger.e("onAntReceiveChannelEventMessage", toHrString(e));
						releaseChannel("onAntReceiveChannelEventMessage");
					}
				} else {
					setDeviceState(DeviceState.CLOSED, "onAntReceiveChannelEventMessage");
				}
			}
			break;
		case TRANSFER_TX_COMPLETED:
			if (!finishPendingAck(SendAcknowledgedDataResult.SUCCESS)) {
				logger.e("onAntReceiveChannelEventMessage", "Burst Transfer finished, but bursting not handled");
			}
			break;
		case TRANSFER_TX_FAILED:
			if (!finishPendingAck(SendAcknowledgedDataResult.FAIL_NO_ACK)) {
				logger.e("onAntReceiveChannelEventMessage", "Burst Transfer finished, but bursting not handled");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * When channel is dead.
	 * 
	 * Set STATE_SEARCHING
	 * 
	 * ANTLib > onAntChannelDeath
	 */
	@Override
	protected void onAntChannelDeath() {
		logger.i("onAntChannelDeath");
		synchronized (ML) {
			// A dead channel is not released, only forgotten. Reporting SEARCHING instead of
			// CLOSED lets onAntNewChannelsAvailable acquire a fresh one while the manager is
			// started.
			ML.antChannel = null;
			finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
			setDeviceState(DeviceState.SEARCHING, "onAntChannelDeath");
		}
	}

	/**
	 * Opens a channel.
	 * 
	 * @param tag
	 * @throws AntCommandFailedException
	 */
	private void openChannel(String tag) throws AntCommandFailedException {
		final String finalTag = tag + " openChannel";
		synchronized (ML) {
			// Opening without a channel, or one already open, is a no-op, so callers may call it
			// after a failed acquire or configure.
			if (ML.antChannel == null) {
				logger.d(finalTag, "no channel");
				return;
			} else if (ML.antChannel.isStateOpen()) {
				logger.d(finalTag, "already open");
				return;
			}

			logger.d(finalTag, "open");

			try {
				final int deviceNumber = mConnectionParams.getDeviceNumber();
				final int deviceType = mANTChannelCfg.getDeviceType();
				final int transmissionType = mConnectionParams.getTransmissionType();

				ML.antChannel.open(deviceType, deviceNumber, transmissionType); // AntCommandFailedException
				// SEARCHING is set only after a successful open. TRACKING follows on the first
				// received data message.
				setDeviceState(DeviceState.SEARCHING, finalTag);

			} catch (RemoteException ex) {
				logger.e(finalTag, "RemoteException", ex);
				ex.printStackTrace();
				releaseChannel(finalTag);
			}
		}
	}

	/**
	 * Acquires channel.
	 * 
	 * @param cfg
	 * @param tag
	 */
	private void acquireChannel(ANTChannelCfg cfg, String tag) throws ChannelNotAvailableException {
		final String finalTag = tag + " acquireChannel";
		synchronized (ML) {
			if (ML.antChannel != null) {
				logger.v(finalTag, "already acquired");
				return;
			}

			final Context context = mParent.getContext();

			// A null result means no channel could be had. It becomes
			// ChannelNotAvailableException, and a retry comes from onAntNewChannelsAvailable.
			ML.antChannel = ANTService.acquireChannel(context, cfg.getANTNetworkType(), null);

			if (ML.antChannel == null) {
				throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "acquireChannel FAILED");
			}

			try {
				final AntChannel antChannel = ML.antChannel.raw();
				// Both event handlers are attached before assign, so events from the assigned
				// channel reach this manager.
				antChannel.setAdapterEventHandler(mAdapterEventReceiver);
				antChannel.setChannelEventHandler(mChannelEventReceiver);
				antChannel.assign(cfg.getChannelType());
			} catch (RemoteException e) {
				logger.e(finalTag, "RemoteException", e);
				e.printStackTrace();
				releaseChannel(finalTag);
				throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "RemoteException");
			} catch (AntCommandFailedException e) {
				logger.e(finalTag, toHrString(e));
				releaseChannel(finalTag);
				throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "AntCommandFailedException");
			}
		}
	}

	/**
	 * Configures a channel with frequency and period.
	 * 
	 * @param cfg
	 * @param tag
	 */
	protected void configureChannel(ANTChannelCfg cfg, String tag) throws AntCommandFailedException {
		final String finalTag = tag + " configureChannel";
		synchronized (ML) {
			if (ML.antChannel == null) {
				logger.v(finalTag, "no channel");
				return;
			}

			logger.v(finalTag);

			try {
				final AntChannel antChannel = ML.antChannel.raw();

				// Event buffering is turned off before the radio parameters are set.
				antChannel.disableEventBuffer();

				antChannel.setRfFrequency(cfg.getFrequency()); // AntCommandFailedException

				antChannel.setPeriod(cfg.getMessagePeriod()); // AntCommandFailedException

				// The low-priority search gives up after ten seconds. The resulting events drive
				// the SEARCHING and CLOSED handling above.
				antChannel.setSearchTimeout(LowPrioritySearchTimeout.TEN_SECONDS); // AntCommandFailedException

				final LibConfig libConfig = new LibConfig();
				// RSSI output is enabled adapter-wide so that received data messages carry RSSI
				// for onRssiUpdate.
				libConfig.setEnableRssiOutput(true);
				antChannel.setAdapterWideLibConfig(libConfig);

			} catch (RemoteException e) {
				logger.e(finalTag, "RemoteException", e);
				e.printStackTrace();
				// No exception is rethrown here, so callers continue to openChannel. That call
				// returns early because the channel is now null.
				releaseChannel(finalTag);
			}
		}
	}

	/**
	 * Releases channel.
	 * 
	 * @param tag
	 */
	private void releaseChannel(String tag) {
		final String finalTag = tag + " releaseChannel";
		synchronized (ML) {
			finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
			if (ML.antChannel == null) {
				logger.i(finalTag, "already released");
				// CLOSED is reported even when nothing was held, so callers always end in CLOSED
				// after a release.
				setDeviceState(DeviceState.CLOSED, finalTag);
				return;
			}

			logger.i(finalTag);
			ML.antChannel.release();
			ML.antChannel = null;

			setDeviceState(DeviceState.CLOSED, finalTag);
		}
	}

	/**
	 * Starts the channel manager.
	 */
	@Override
	public boolean start() {
		final long now = TimePeriod.upTimeMs();

		synchronized (ML) {
			if (!ML.isStarted) {
				// When ANT is unsupported, start returns false without marking the manager
				// started, so a later start tries again.
				if (ANTChecker.checkStatus(mParent.getContext()) != ANTChecker.ANTStatus.SUPPORTED) {
					logger.w(" start", "ANT not supported");
					return false;
				}

				logger.i(" start");

				ML.isStarted = true;
				// SEARCHING is reported before the channel is acquired, so the parent sees
				// activity even while acquisition is still pending.
				setDeviceState(DeviceState.SEARCHING, " start");

				mANTChannelIntentListener.start(mParent.getContext());
				boolean success;

				try {
					acquireChannel(mANTChannelCfg, " start");
					configureChannel(mANTChannelCfg, " start");
					openChannel(" start");
					success = true;
				} catch (ChannelNotAvailableException e) {
					logger.i(" start", "ChannelNotAvailableException", e);
					e.printStackTrace();
					// The manager stays started after this failure, so a later
					// onAntNewChannelsAvailable can still acquire the channel.
					success = false;
				} catch (AntCommandFailedException e) {
					logger.e(" start", toHrString(e));
					releaseChannel(" start");
					success = false;
				}

				logger.ie(success, " start", "took", TimePeriod.upTimeMs() - now, "ms");

				return success;
			} else {
				logger.i(" start", "already running");
			}
		}

		// Starting an already started manager counts as success.
		return true;
	}

	/**
	 * Stops the channel manager and releases the channel.
	 */
	@Override
	public void stop() {
		synchronized (ML) {
			if (!ML.isStarted) {
				logger.i("stop", "already stopped");
				return;
			}

			ML.isStarted = false;

			logger.i("stop");

			mANTChannelIntentListener.stop();
			releaseChannel("stop");

			// This drops every pending post, including queued acknowledged sends and the state
			// notifications posted by releaseChannel just above.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	public ANTSensorConnectionParams getConnectionParams() {
		return mConnectionParams;
	}

	/**
	 * Returns state of the connection.
	 * 
	 * @return
	 */
	public DeviceState getDeviceState() {
		synchronized (ML) {
			return ML.deviceState;
		}
	}

	/**
	 * Sets the broadcast data.
	 * 
	 * @param data
	 * @return true if the data was set
	 */
	public boolean setBroadcast(byte[] data) {
		synchronized (ML) {
			if (ML.antChannel == null) {
				logger.e("setBroadcast", "no channel");
				return false;
			} else {
				logger.v("setBroadcast", Arrays.toString(data));
			}

			try {
				ML.antChannel.raw().setBroadcastData(data);
				return true;
			} catch (RemoteException e) {
				logger.e("setBroadcast", "RemoteException", e);
				e.printStackTrace();
				releaseChannel("setBroadcast");
				return false;
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	//
	// BURST
	//
	// //////////////////////////////////////////////////////////////////////////////////

	public interface IAckCallback {
		void onAcknowledgedDataResultReceived(SendAcknowledgedDataResult result);
	}

	public enum SendAcknowledgedDataResult {
		SUCCESS, FAIL_NO_ACK, FAIL_NOT_CONNECTED, FAIL_EXISTING_ACK_PENDING, FAIL_BLOCKED, CANCELLED
	}

	/**
	 * Sending is asynchronous. The request is queued on mHandler, and the result reaches the
	 * callback either from processSendAcknowledgedData or later from a TRANSFER_TX_COMPLETED or
	 * TRANSFER_TX_FAILED channel event. stop() clears the handler queue, so a request still queued
	 * at that point never runs.
	 */
	public void sendAcknowledgedData(final ANTDataPage dataPage, final IAckCallback callback) {
		logger.v("sendAcknowledgedData", dataPage);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				processSendAcknowledgedData(dataPage, callback, "sendAcknowledgedData");
			}
		});
	}

	/**
	 * Called when an acknowledged message is blocked or unblocked.
	 * 
	 * Calls onAcknowledgedMessageBlocked on parent
	 * 
	 * @param tag
	 */
	private void notifyAcknowledgedMessageBlocked(String tag) {
		final String finalTag = tag + " notifyAcknowledgedMessageBlocked";

		synchronized (ML) {
			// Having no channel, or a channel that is not tracking, always counts as blocked.
			if (ML.antChannel == null) {
				logger.e(finalTag, "no channel");
				mParent.onAcknowledgedMessageBlocked(true);
				return;
			}

			if (!ML.antChannel.isStateTracking()) {
				logger.v(finalTag, "not tracking");
				mParent.onAcknowledgedMessageBlocked(true);
				return;
			}

			BurstState burstState = null;

			try {
				burstState = ML.antChannel.raw().getBurstState();

				// A null burst state is treated as not blocked.
				final boolean blocked = burstState != null && burstState.isTransmitInProgress();
				logger.v(finalTag, "blocked=" + blocked, "burstState=" + burstState);
				mParent.onAcknowledgedMessageBlocked(blocked);

			} catch (RemoteException e) {
				logger.e(finalTag, "RemoteException", e);
				e.printStackTrace();
				// After a remote failure the channel is released and the parent is told sends are
				// blocked.
				releaseChannel(finalTag);
				mParent.onAcknowledgedMessageBlocked(true);
			}
		}
	}

	/**
	 * Reports the result to the pending acknowledged callback, if any, and clears it; returns
	 * whether one was pending.
	 */
	private boolean finishPendingAck(SendAcknowledgedDataResult result) {
		synchronized (ML) {
			final IAckCallback pending = ML.currentAckCallback;
			ML.currentAckCallback = null;
			if (pending != null) {
				pending.onAcknowledgedDataResultReceived(result);
			}
			return pending != null;
		}
	}

	/**
	 * Runs on the handler after sendAcknowledgedData; starts the acknowledged transfer or reports why it failed.
	 */
	private void processSendAcknowledgedData(ANTDataPage dataPage, IAckCallback callback, String tag) {
		final String finalTag = tag + " processSendAcknowledgedData";

		synchronized (ML) {
			logger.v(finalTag, dataPage);

			// Only one acknowledged transfer may be outstanding. A second request fails at once
			// with FAIL_EXISTING_ACK_PENDING and leaves the pending callback untouched.
			if (ML.currentAckCallback != null) {
				// The pending transfer keeps its callback; only the new request fails
				if (callback != null) {
					callback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_EXISTING_ACK_PENDING);
				}
				return;
			}

			// The callback is stored before the checks so that every failure path below reports
			// through ML.currentAckCallback and then clears it. A cleared slot is what allows the
			// next request through.
			ML.currentAckCallback = callback;

			if (ML.antChannel == null) {
				logger.e(finalTag, "no channel");
				finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
				return;
			}

			if (!ML.antChannel.isStateTracking()) {
				logger.e(finalTag, "not tracking");
				finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
				return;
			}

			try {
				final BurstState burstState = ML.antChannel.raw().getBurstState();

				// A transmit already in progress blocks the send, and the result is reported as
				// FAIL_BLOCKED without touching the radio.
				if (burstState.isTransmitInProgress()) {
					finishPendingAck(SendAcknowledgedDataResult.FAIL_BLOCKED);
				} else {
					// When this call succeeds the callback stays stored until the channel event
					// reports the outcome.
					ML.antChannel.raw().startSendAcknowledgedData(dataPage.getDataMessagePayload());
					// the result arrives as TRANSFER_TX_COMPLETED or TRANSFER_TX_FAILED
				}
			} catch (RemoteException e) {
				logger.e(finalTag, "RemoteException", e);
				e.printStackTrace();
				finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
				releaseChannel(finalTag);
			} catch (AntCommandFailedException e) {
				logger.e(finalTag, toHrString(e));

				final AntCommandFailureReason antCommandFailureReason = e.getFailureReason();
				// A null failure reason is handled as UNKNOWN, which releases the channel and
				// reports FAIL_NOT_CONNECTED.
				final AntCommandFailureReason afr = antCommandFailureReason == null ? AntCommandFailureReason.UNKNOWN : antCommandFailureReason;
				switch (afr) {
				case BACKGROUND_SCAN_IN_USE:
					finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
					break;
				case CHANNEL_RELEASING:
					finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
					break;
				// Releasing the channel reports FAIL_NOT_CONNECTED to the pending callback and clears it.
				case INVALID_REQUEST:
					releaseChannel(finalTag);
					break;
				case TRANSFER_IN_PROGRESS:
					finishPendingAck(SendAcknowledgedDataResult.FAIL_BLOCKED);
					break;
				case CANCELLED:
					finishPendingAck(SendAcknowledgedDataResult.CANCELLED);
					break;
				case TRANSFER_FAILED:
					finishPendingAck(SendAcknowledgedDataResult.FAIL_NO_ACK);
					break;
				case IO_ERROR:
					finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
					releaseChannel(finalTag);
					break;
				case CHANNEL_RESPONSE:
					final ChannelResponseMessage channelResponseMessage = e.getResponseMessage();

					final ResponseCode responseCode = channelResponseMessage == null ? ResponseCode.UNKNOWN : channelResponseMessage.getResponseCode();
					final ResponseCode rc = responseCode == null ? ResponseCode.UNKNOWN : responseCode;
					// dispatch on the position of the response code in ResponseCode
					switch (rc.ordinal()) {
					case 0:
						throw new AssertionError("AntCommandFailedException but RESPONSE_NO_ERROR");
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						releaseChannel(finalTag);
						break;
					case 8:
						finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
						releaseChannel(finalTag);
						break;
					default:
						finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
						break;
					}
					break;
				case UNKNOWN:
					finishPendingAck(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
					releaseChannel(finalTag);
					break;
				default:
					break;
				}
			}
		}
	}
}
