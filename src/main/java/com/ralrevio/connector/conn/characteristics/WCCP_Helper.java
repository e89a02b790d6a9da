/*
 * Runs a connection confirmation handshake over a connection control point characteristic.
 * requestConfirmation takes the device's exclusive mode, stores the role, device name, app UUID
 * and app name, moves to WAITING_SETUP, starts a watchdog and sends an init request. In
 * processPacket, each good response sends the next request in a fixed chain (init, app UUID,
 * device name, app name, confirm) and resets the watchdog, as long as the connection id in the
 * response matches the stored one. After the confirm response the watchdog stops and the state
 * waits for a confirm packet that carries the user's result. doStateChange records the state and
 * error, releases exclusive mode on FAILED, ACCEPTED or REJECTED, and posts the listener callbacks
 * to mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionDeviceNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCP_PingPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ShutdownPacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.RunPoller;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Wahoo Connection Control Point (WCCP) client
 */
public class WCCP_Helper extends ControlPointHelper implements ConfirmConnection {
	
	private static final Logger L = new Logger("WCCP_Helper");
	
	/**
	 * Allows 30 s with no handshake progress before failing; the watchdog checks this once per
	 * second.
	 */
	private static final int MESSAGE_TIMEOUT_MS = 30*1000;
	private static final int WATCHDOG_POLL_PERIOD_MS = 1*1000;
	
	/**
	 * The same string identifies this helper as the exclusive-mode owner and names the watchdog
	 * poller.
	 */
	private static final String EXCLUSIVE_MODE_ID = "WCCP_Helper";
	
	private final CopyOnWriteArraySet<ConfirmConnection.Listener> mListeners = new CopyOnWriteArraySet<ConfirmConnection.Listener>();
	
	@Override
	public void addListener(ConfirmConnection.Listener listener) {
		mListeners.add(listener);
	}
	
	@Override
	public String getAppName() {
		synchronized (mMustLock) {
			return mMustLock.appName;
		}
	}
	
	@Override
	public UUID getAppUuid() {
		synchronized (mMustLock) {
			return mMustLock.appUuid;
		}
	}

	@Override
	public String getDeviceName() {
		synchronized (mMustLock) {
			return mMustLock.deviceName;
		}
	}
	
	@Override
	public Error getLastError() {
		synchronized (mMustLock) {
			return mMustLock.error;
		}
	}
	
	@Override
	public Role getRole() {
		synchronized (mMustLock) {
			return mMustLock.role;
		}
	}

	@Override
	public State getState() {
		synchronized (mMustLock) {
			return mMustLock.state;
		}
	}
	
	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();
		// The ConfirmConnection capability is advertised only once the device is connected.
		registerCapability(Capability.CapabilityType.ConfirmConnection);
	}
	
	@Override
	public void processPacket(Packet packet) {
		// All packet handling holds mMustLock, so state and connectionId cannot change between a
		// check and its use. doStateChange takes the same lock again, which is allowed because
		// Java monitors are reentrant.
		synchronized (mMustLock) {
			
			final Packet.Type type = packet.getType();
			
			switch (type) {
			case WCCPR_ConnectionInitPacket: 
				// A response that arrives while state.isBusy() is false is only logged and does
				// not change the state.
				if (mMustLock.running()) {
					WCCPR_ConnectionInitPacket abcInitPkt = (WCCPR_ConnectionInitPacket) packet;
					
					if (abcInitPkt.getRspCode().success()) {
						// The connection id assigned by the device is saved here, and every later
						// response must echo it or the procedure fails with
						// CONNECTION_ID_MISMATCH.
						mMustLock.connectionId = abcInitPkt.getConnectionId();
						L.i("processPacket saving connectionId", mMustLock.connectionId);
						sendSetConnectionAppUuid(mMustLock.connectionId, mMustLock.appUuid);
						// Resetting the poll count after each step makes the timeout measure the
						// time since the last response, not since the start.
						mWatchDog.resetPollCount();
					} else {
						L.e("processPacket", type, "FAILED", abcInitPkt.getRspCode());
						doStateChange(State.FAILED, Error.DEVICE_ERROR);
					}
				} else {
					L.e("processPacket", type, "UNEXPECTED");
				}
				break;
			case WCCPR_ConnectionAppUuidPacket: 
				if (mMustLock.running()) {
					WCCPR_ConnectionAppUuidPacket abcSetUuidPkt = (WCCPR_ConnectionAppUuidPacket) packet;
					
					if (abcSetUuidPkt.getRspCode().success()) {
						final int connectionId = abcSetUuidPkt.getConnectionId();
						if (connectionId == mMustLock.connectionId) {
							sendSetConnectionDeviceName(mMustLock.connectionId, mMustLock.deviceName);
							mWatchDog.resetPollCount();
						} else {
							L.e("processPacket", type, "MISMATCH", mMustLock.connectionId, connectionId);
							doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
						}
					} else {
						L.e("processPacket", type, "FAILED", abcSetUuidPkt.getRspCode());
						doStateChange(State.FAILED, Error.DEVICE_ERROR);
					}
				} else {
					L.e("processPacket", type, "UNEXPECTED");
				}
				break;
			case WCCPR_ConnectionDeviceNamePacket: 
				if (mMustLock.running()) {
					WCCPR_ConnectionDeviceNamePacket abcSetNamePkt = (WCCPR_ConnectionDeviceNamePacket) packet;
					
					final int connectionId = abcSetNamePkt.getConnectionId();
					if (connectionId == mMustLock.connectionId) {
						sendSetConnectionAppName(mMustLock.connectionId, mMustLock.appName);
						mWatchDog.resetPollCount();
					} else {
						L.e("processPacket", type, "MISMATCH", mMustLock.connectionId, connectionId);
						doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
					}
				} else {
					L.e("processPacket", type, "UNEXPECTED");
				}
				break;
			case WCCPR_ConnectionAppNamePacket: 
				if (mMustLock.running()) {
					WCCPR_ConnectionAppNamePacket abcSetAppNamePkt = (WCCPR_ConnectionAppNamePacket) packet;
					final int connectionId = abcSetAppNamePkt.getConnectionId();
					if (connectionId == mMustLock.connectionId) {
						sendConnectionConfirm(mMustLock.connectionId);
						mWatchDog.resetPollCount();
					} else {
						L.e("processPacket", type, "MISMATCH", mMustLock.connectionId, connectionId);
						doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
					}
				} else {
					L.e("processPacket", type, "UNEXPECTED");
				}
				break;
			case WCCPR_ConnectionConfirmPacket:
				if (mMustLock.running()) {
					WCCPR_ConnectionConfirmPacket setConfirmPkt = (WCCPR_ConnectionConfirmPacket) packet;
					if (setConfirmPkt.getRspCode().success()) {
						final int connectionId = setConfirmPkt.getConnectionId();
						if (connectionId == mMustLock.connectionId) {
							L.i("processPacket", type, "waiting for user confirmation");
							// The watchdog stops before waiting for the user, so a slow user
							// decision cannot trigger TIMEOUT.
							mWatchDog.stop();
							doStateChange(State.WAITING_USER_CONFIRMATION, null);
						} else {
							L.e("processPacket", type, "MISMATCH", mMustLock.connectionId, connectionId);
							doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
						}
					} else {
						doStateChange(State.FAILED, Error.DEVICE_ERROR);
					}
				} else {
					L.e("processPacket", type, "UNEXPECTED");
				}
				break;
			case WCCP_ConnectionConfirmPacket: 
				WCCP_ConnectionConfirmPacket confirmPkt = (WCCP_ConnectionConfirmPacket) packet;
				// This check is not gated on running(): a confirm result is acted on whenever its
				// connection id matches the stored one.
				if (confirmPkt.getConnectionId() == mMustLock.connectionId) {
					final WCCP_ConnectionConfirmPacket.Result result = confirmPkt.getResult();
					L.i("processPacket", type, result);
					if (result == WCCP_ConnectionConfirmPacket.Result.SUCCESS) {
						doStateChange(State.ACCEPTED, null);
					} else {
						if (result == WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED) {
							// APP_CONNECTED leaves the state unchanged
						} else {
							doStateChange(State.REJECTED, null);
						}
					}
				} else {
					L.e("processPacket", type, "MISMATCH", mMustLock.connectionId, confirmPkt.getConnectionId());
					doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
				}
				break;
			case WCCP_PingPacket: 
				// Pings are answered in every state.
				executeWriteCommand(WCCP_PingPacket.encodePingRsp(), Packet.Type.WCCP_PingPacket);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void removeListener(ConfirmConnection.Listener listener) {
		mListeners.remove(listener);
	}
	
	@Override
	public boolean requestConfirmation(Role role, String deviceName, UUID appUuid, String appName){
		L.d("requestConfirmation", role, deviceName, appUuid, appName);
		
		// An ADMIN role without the feature enabled throws an AssertionError instead of returning
		// false.
		if (role == Role.ADMIN && !Features.isEnabled(Features.Type.ADMIN_CONFIRMED_CONNECTION)) {
			throw new AssertionError("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
		}
		
		L.i("requestConfirmation requesting exclusive mode...");
		// Exclusive mode on the control point must be granted first. If it is refused, the method
		// returns false and the stored parameters stay unchanged.
		if (getCpObserver().getBtleDevice().requestExclusiveMode(EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
			synchronized (mMustLock) {
				if (mMustLock.running()) {
					L.e("requestConfirmation procedure already running");
					return false;
				} else {
					mMustLock.role = role;
					mMustLock.deviceName = deviceName;
					mMustLock.appUuid = appUuid;
					mMustLock.appName = appName;
					// Clears the error left by any earlier attempt before the new procedure
					// starts.
					mMustLock.error = null;
				}
			}
			// The state change, watchdog start and init write run after the synchronized block, so
			// doStateChange posts its callbacks without this block's lock held.
			doStateChange(State.WAITING_SETUP, null);
			mWatchDog.start();
			executeWriteCommand(WCCPR_ConnectionInitPacket.encodeRequest(role), Packet.Type.WCCPR_ConnectionInitPacket);
			return true;
		} else {
			L.e("requestConfirmation failed to obtain exclusive mode");
			return false;
		}
	}
	
	/**
	 * @return true if the confirmation procedure was started
	 */
	@Override
	public boolean requestReconfirmation() {
		L.d("requestReconfirmation");
		synchronized (mMustLock) {
			// Replays the parameters from the last requestConfirmation call. onDeviceNotConnected
			// resets only the state, so these values survive a reconnect.
			if ((mMustLock.role != null) && (mMustLock.deviceName != null) && (mMustLock.appUuid != null) && (mMustLock.appName != null)) {
				return requestConfirmation(mMustLock.role, mMustLock.deviceName, mMustLock.appUuid, mMustLock.appName);
			} else {
				L.e("requestReconfirmation insufficient data", mMustLock.role, mMustLock.deviceName, mMustLock.appUuid, mMustLock.appName);
				return false;
			}
		}
	}

	/**
	 * @return true if the shutdown command succeeded
	 */
	public boolean sendShutdown() {
		L.d("sendShutdown");
		
		// Returns the success flag of the write result, unlike the private send helpers, which
		// always return true.
		return executeWriteCommand(WCCP_ShutdownPacket.encodeRequest(), Packet.Type.WCCP_ShutdownPacket).success();
	}
	
	// ////////////////////////////////////////////////////////////////////
	// MUST LOCK all methods below this line
	// ////////////////////////////////////////////////////////////////////
	
	private static class MustLock {
		/**
		 * Stays -1 until the first successful init response assigns an id.
		 */
		int connectionId = -1;
		// Persisted data
		Role role;
		String deviceName;
		UUID appUuid;
		String appName;
		// Mutable data
		State state = State.READY;
		Error error;
		
		/**
		 * Busy means a handshake is in progress; processPacket and the watchdog both use this
		 * check.
		 */
		boolean running() {
			return state.isBusy();
		}
	}
	
	private final MustLock mMustLock = new MustLock();
	
	// //

	public WCCP_Helper(Observer observer, BTLECharacteristic.Type wahooConnectionControlPoint) {
		super(observer, wahooConnectionControlPoint);
		// Only the WAHOO_CONNECTION_CONTROL_POINT type is accepted; any other type throws an
		// AssertionError.
		if (!wahooConnectionControlPoint.equals(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
			throw new AssertionError("Unexpected characteristic type " + wahooConnectionControlPoint);
		}
	}
	
	private void doStateChange(final State newState, final Error error) {
		L.i("doStateChange", newState, error);
		synchronized (mMustLock) {
			// The error is overwritten on every call, so a non-failure transition passes null and
			// clears it.
			mMustLock.error = error;
			mMustLock.state = newState;
			switch (newState) {
			case FAILED:
			case ACCEPTED:
			case REJECTED:
				// The final states end the procedure: the watchdog stops and exclusive mode is
				// released, so a new requestConfirmation can take it again. The other states keep
				// both running.
				mWatchDog.stop();
				L.i("doStateChange releasing exclusive mode...");
				getCpObserver().getBtleDevice().releaseExclusiveMode(EXCLUSIVE_MODE_ID);
				break;
			case READY:
			case WAITING_SETUP:
			case WAITING_USER_CONFIRMATION:
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + newState);
			}
		}
		// Listeners are called later on mCallbackHandler, outside the lock. The set is read when
		// run() executes, and newState and error are captured as final values.
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (ConfirmConnection.Listener listener : mListeners) {
						listener.onConfirmationProcedureStateChange(newState, error);
						if (newState == State.ACCEPTED) {
							// On ACCEPTED, each listener gets onUserAccept right after its own
							// state-change callback.
							listener.onUserAccept();
						}
					}
				}
			});
		}
	}
	
	/**
	 * The result of executeWriteCommand is not checked; a request that gets no answer is caught by
	 * the watchdog timeout.
	 */
	private boolean sendConnectionConfirm(int connectionId) {
		L.d("sendConnectionConfirm");
		executeWriteCommand(WCCPR_ConnectionConfirmPacket.encodeRequest(connectionId), Packet.Type.WCCPR_ConnectionConfirmPacket);
		return true;
	}
	
	private boolean sendSetConnectionAppName(int connectionId, String appName) {
		L.d("sendSetConnectionAppName", appName);
		executeWriteCommand(WCCPR_ConnectionAppNamePacket.encodeRequest(connectionId, appName), Packet.Type.WCCPR_ConnectionAppNamePacket);
		return true;
	}
	
	private boolean sendSetConnectionAppUuid(int connectionId, UUID abcAppUuid) {
		L.d("sendSetConnectionAppUuid", abcAppUuid);
		executeWriteCommand(WCCPR_ConnectionAppUuidPacket.encodeRequest(connectionId, abcAppUuid), Packet.Type.WCCPR_ConnectionAppUuidPacket);
		return true;
	}
	
	private boolean sendSetConnectionDeviceName(int connectionId, String deviceName) {
		L.d("sendSetConnectionDeviceName", deviceName);
		executeWriteCommand(WCCPR_ConnectionDeviceNamePacket.encodeRequest(connectionId, deviceName), Packet.Type.WCCPR_ConnectionDeviceNamePacket);
		return true;
	}
    
	@Override
	protected void clearListeners() {
		mListeners.clear();
	}
	
	@Override
	protected void onDeviceNotConnected() {
		super.onDeviceNotConnected();
		
		synchronized (mMustLock) {
			L.i("onDeviceNotConnected resetting confirmed state due to connection loss");
			// Only the state is reset. Role, names, UUID and connection id are kept for
			// requestReconfirmation, and a running watchdog stops itself on its next poll because
			// running() is then false.
			mMustLock.state = State.READY;
		}
	}
	
	/**
	 * Once getPollCountMs exceeds 30000 with no reset from a handshake step, the procedure fails
	 * with TIMEOUT. With one poll per second, that takes roughly 31 polls.
	 */
	private final RunPoller mWatchDog = RunPoller.main(WATCHDOG_POLL_PERIOD_MS, EXCLUSIVE_MODE_ID, new Runnable() {
		@Override
		public void run() {
			synchronized (mMustLock) {
				if (mMustLock.running()) {
					if (mWatchDog.getPollCountMs() > MESSAGE_TIMEOUT_MS) {
						L.e("onPoll TIMEOUT");
						doStateChange(State.FAILED, Error.TIMEOUT);
					}
				} else {
					// A poll while not running, for example after onDeviceNotConnected set READY,
					// makes the watchdog stop itself.
					L.e("onPoll unexpected poll while not running");
					mWatchDog.stop();
				}
			}
		}
	});
}
