/*
 * Represents one Bluetooth LE sensor on top of a BTLEGattSM, which does the GATT work and reports
 * back through the anonymous observer in mBtleGattObserver. init starts the connection. When
 * characteristics are discovered, the device queues notification or indication setup, then enables
 * or creates the CharacteristicHelper instances that match the supported set; all of them share
 * one CharacteristicHelperObserver that calls back into this device. Values from reads and
 * notifications are decoded into Packet objects and passed to the inherited processPacket.
 * Connection changes reach every helper before the outer observer, and exclusive mode lets one
 * client id narrow which characteristics notify until that same id releases it.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.ActivityControl_Helper;
import com.ralrevio.connector.conn.characteristics.ActivityDownload_Helper;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPS_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.Conn_Helper;
import com.ralrevio.connector.conn.characteristics.DT_Helper;
import com.ralrevio.connector.conn.characteristics.DWE_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.GenericCadenceHelper;
import com.ralrevio.connector.conn.characteristics.GenericGradeHelper;
import com.ralrevio.connector.conn.characteristics.GenericPowerHelper;
import com.ralrevio.connector.conn.characteristics.GenericSpeedHelper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.MAM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.characteristics.RunCalib_Helper;
import com.ralrevio.connector.conn.characteristics.SpinDownAdvancedHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.characteristics.WCCP_Helper;
import com.ralrevio.connector.conn.characteristics.XMotion_Helper;
import com.ralrevio.connector.conn.characteristics.bolt.BCfgHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BFitHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BNotifHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BSensorHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BShareHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWifiHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWorkoutHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEMeasurementHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEProgramNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FESensorInputHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FETypeHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEUserDataControlPointHelper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final device class; the helper registry (mHelpers, registerHelper, copyHelpers,
 * getCharacteristicHelper) and processPacket are inherited from BaseDevice, while this class
 * decides which helpers exist from the discovered characteristics.
 */
public final class BTLEDevice extends BaseDevice {

	/**
	 * Per-device logger; L() also returns it, so base-class logging uses the same tag.
	 */
	private final Logger logger;

	/**
	 * The same object passed to the base constructor, kept with its BTLE type so
	 * getBtleConnectionParams can return it directly.
	 */
	private final BTLEConnectionParams mBTLEConnectionParams;

	/**
	 * Owns the GATT connection and its command queue; every read, write, notification change and
	 * RSSI request in this class goes through it.
	 */
	private final BTLEGattSM mBTLEGattSM;

	/**
	 * A single instance is handed to every helper created here, so all helpers reach the device
	 * through the same delegating object.
	 */
	private final CharacteristicHelperObserver mCharacteristicHelperObserver = new CharacteristicHelperObserver();

	public BTLEDevice(Context context, BTLEConnectionParams params, Observer observer) {
		super(context, params, observer);

		final String name = params.getName();

		// The tag includes the connection name, so log lines from several devices stay apart.
		this.logger = new Logger("BTLEDevice-" + name);

		this.mBTLEConnectionParams = params;

		final BluetoothDevice device = params.getBluetoothDevice();
		// mBtleGattObserver is a field initializer, which Java runs after super() returns and
		// before this body, so the state machine receives a non-null observer here.
		this.mBTLEGattSM = new BTLEGattSM(context, device, name, mBtleGattObserver);

		// Bolt devices request an MTU exchange
		if (params.getProductType() == ProductType.WAHOO_BOLT) {
			// Only this one product type calls setRequestMtu; for every other product the state
			// machine is left as constructed.
			mBTLEGattSM.setRequestMtu(true);
		}
	}

	/**
	 * Issue a disconnect
	 */
	@Override
	public void disconnect() {
		// Either case below can set this flag, and both share one 10 second delay rather than
		// adding their delays together.
		boolean delayDisconnect = false;

		// If we are firmware upgrading we must cancel the upgrade first.
		// Wait 10 secs for device to respond before disconnecting
		final FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
		// The helper exists only after a firmware control point was discovered; with no helper
		// there is no upgrade to cancel.
		if ((fcpHelper != null) && fcpHelper.isFirmwareUpgradeInProgress()) {
			logger.w("disconnect firware upgrade in progress, cancel and delay disconnect");
			fcpHelper.cancelFirmwareUpgrade();
			delayDisconnect = true;
		}

		// Clear any pending RFLKT updates
		final RFLKT_Helper rflktHelper = getCharacteristicHelper(RFLKT_Helper.class);
		if (rflktHelper != null) {
			// Pending display updates are discarded, so none are left queued when the link goes
			// down.
			rflktHelper.clearUpdateQueue();
		}

		// Timex devices are sent a shutdown first
		if (getProductType() == ProductType.TIMEX_M054) {
			final WCCP_Helper wccpHelper = getCharacteristicHelper(WCCP_Helper.class);
			if (wccpHelper != null) {
				logger.w("disconnect device is timex, send shutdown and delay disconnect");
				wccpHelper.sendShutdown();
				delayDisconnect = true;
			}
		}

		logger.i("disconnect delayDisconnect=", delayDisconnect);

		if (delayDisconnect) {
			// We are delaying the disconnect to allow the device to shutdown/firmware upgrade
			logger.i("disconnect delaying disconnect");
			// Example: an upgrade is in progress, so it is cancelled right away and this runnable,
			// posted on the main handler, calls disconnect on the state machine 10000 ms later.
			Handler.main("BTLEDevice-delayDisconnect").postDelayed(new Runnable() {
				@Override
				public void run() {
					logger.i("disconnect delay complete");
					mBTLEGattSM.disconnect();
				}
			}, 10000);

		} else {
			logger.i("disconnect");
			mBTLEGattSM.disconnect();
		}

	}

	@Override
	public SensorConnectionState getConnectionState() {
		// Reads the state directly from the state machine, so it always matches
		// getSensorConnectionState.
		return mBTLEGattSM.getSensorConnectionState();
	}

	public FirmwareChecker2 getFirmwareChecker() {
		final FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
		// Returns null until discovery has registered a firmware control point helper.
		return fcpHelper != null ? fcpHelper.getFirmwareChecker() : null;
	}

	public FCP_HelperManager getFirmwareControlPointHelper() {
		// Class-keyed lookup in the inherited registry; returns null when no helper of that class
		// has been registered.
		return getCharacteristicHelper(FCP_HelperManager.class);
	}

	public int getMaxPacketSize() {
		// Returns the same value helpers get through
		// CharacteristicHelperObserver.getMaxPacketSize.
		return mBTLEGattSM.getMaxPacketSize();
	}

	public SensorConnectionState getSensorConnectionState() {
		return mBTLEGattSM.getSensorConnectionState();
	}

	@Override
	public void init() {
		logger.i("init");
		// Only the connect is started here, because characteristics are not known yet. Conn_Helper
		// is the only helper registered before discovery, and discovery skips it when disabling
		// helpers, so it stays active across every rediscovery.
		mBTLEGattSM.connect();

		// Register a special helper
		final Conn_Helper connHelper = new Conn_Helper(mCharacteristicHelperObserver);
		registerHelper(connHelper);
		connHelper.registerCapability();
	}

	public void interupt(boolean cleanDiscovery, String reason) {
		// Helpers reach this method through CharacteristicHelperObserver.interupt; the flag and
		// reason are passed unchanged to the state machine.
		logger.i("interupt cleanDiscovery=" + cleanDiscovery, reason);
		mBTLEGattSM.interupt(cleanDiscovery, reason);
	}

	public boolean isConnected() {
		return mBTLEGattSM.isConnected();
	}

	public BTLEQueueResult queueRead(Type type) {
		return mBTLEGattSM.queueRead(type);
	}

	public BTLEQueueResult queueSetNotif(Type type, boolean enable) {
		// Only NOTIF or DISABLE can be requested here; INDIC is queued only from
		// onCharacteristicsDiscovered.
		return mBTLEGattSM.queueSetNotif(type, enable ? BTLECommandSetNotifType.NOTIF : BTLECommandSetNotifType.DISABLE);
	}

	public BTLEQueueResult queueWrite(Type type, byte[] value, Packet.Type responseType, int timeoutMs) {
		// The expected response packet type and timeout are passed unchanged to the state machine.
		return mBTLEGattSM.queueWrite(type, value, responseType, timeoutMs);
	}

	public boolean releaseExclusiveMode(String clientId) {
		// Only the ownership check and the clear run under the lock; the notification commands
		// below are queued after the lock is released.
		synchronized (mustLock) {
			final String aquired = mustLock.exclusiveModeClientId;
			// A null holder or a different id fails. The mismatch is reported to analytics with
			// both ids, and neither the holder nor any notification setting changes.
			if ((aquired == null) || !aquired.equals(clientId)) {
				GoogleAnalytics.error(getContext(), "BTLEGatt", "releaseExclusiveMode", "Invalid client: existing",
						mustLock.exclusiveModeClientId, ", requesting", clientId);
				return false;
			}
			logger.i("releaseExclusiveMode", clientId);
			mustLock.exclusiveModeClientId = null;
		}

		// Re-enable Notifications and Indications for all characteristics
		final ProductType productType = getBtleConnectionParams().getProductType();
		// Every type returned by getAll receives exactly one command: DISABLE if its notification
		// is not required for this product type, ENABLE if it is.
		final Set<Type> all = mBTLEGattSM.getAll();

		// Disable those that don't require notification first
		for (Type type : all) {
			if (!type.requiresNotification(productType)) {
				final BTLEQueueResult result = queueSetNotif(type, false);
				final boolean success = result.success();
				// A failed queue attempt is only logged; the loop goes on and the method still
				// returns true.
				logger.ve(success, "releaseExclusiveMode queueSetNotif", type, "DISABLE", success ? "OK" : "FAILED");
			}
		}

		// Then re-enable
		for (Type type : all) {
			if (type.requiresNotification(productType)) {
				final BTLEQueueResult result = queueSetNotif(type, true);
				final boolean success = result.success();
				logger.ve(success, "releaseExclusiveMode queueSetNotif", type, "ENABLE", success ? "OK" : "FAILED");
			}
		}

		return true;
	}

	public boolean requestExclusiveMode(String clientId, Type... types) {
		synchronized (mustLock) {
			// Asking again with the same id succeeds without queueing anything; a different id is
			// refused while another id holds the mode.
			if (mustLock.exclusiveModeClientId != null) {
				if (mustLock.exclusiveModeClientId.equals(clientId)) {
					logger.w("requestExclusiveMode", clientId, "already exclusive");
					return true;
				}
				logger.e("requestExclusiveMode cannot enter", clientId, "busy with", mustLock.exclusiveModeClientId);
				return false;
			}
			logger.i("requestExclusiveMode", clientId);
			mustLock.exclusiveModeClientId = clientId;
		}

		// Disable Notifications and Indications for all characteristics except those specified in list
		final List<Type> allowed = Arrays.asList(types);
		final Set<Type> all = mBTLEGattSM.getAll();

		// Disable those not in the list first
		for (Type type : all) {
			if (!allowed.contains(type)) {
				final BTLEQueueResult result = queueSetNotif(type, false);
				final boolean success = result.success();
				logger.ve(success, "requestExclusiveMode queueSetNotif", type, "DISABLE", success ? "OK" : "FAILED");
			}
		}

		// Then enable those in the list
		for (Type type : all) {
			if (allowed.contains(type)) {
				final BTLEQueueResult result = queueSetNotif(type, true);
				final boolean success = result.success();
				logger.ve(success, "requestExclusiveMode queueSetNotif", type, "ENABLE", success ? "OK" : "FAILED");
			}
		}

		// Returns true once the id is held, even if some of the queued commands failed.
		return true;
	}

	@Override
	public String toString() {
		// The connection params id is shown as the address; the same id is passed as the MAC to
		// DeviceInfo_Helper.
		return "BTLEDevice [name=" + getName() + ", addr=" + getConnectionParams().getId() + "]";
	}

	@Override
	protected Logger L() {
		// Lets base-class code log through this device's named logger.
		return logger;
	}

	BTLEConnectionParams getBtleConnectionParams() {
		// Package-private accessor; releaseExclusiveMode reads the product type through it.
		return mBTLEConnectionParams;
	}

	/**
	 * Receives every callback from the state machine. Value events become packets through
	 * processCharacteristic; connection and error events go to the helpers and to the outer
	 * observer.
	 */
	private final BTLEGattSM.Observer mBtleGattObserver = new BTLEGattSM.Observer() {

		@Override
		public void onCharacteristicChanged(Type type, byte[] value) {
			// Change events go straight to decoding, while reads are filtered first.
			processCharacteristic(type, value);
		}

		@Override
		public void onCharacteristicRead(Type type, boolean success, byte[] value) {
			// A failed read is dropped at verbose log level, and a successful read with no bytes
			// is logged as an error; neither reaches decoding.
			if (!success) {
				logger.v("onCharacteristicRead", type, "FAILED");
				return;
			}
			if (value == null) {
				logger.e("onCharacteristicRead", type, "no data");
				return;
			}

			processCharacteristic(type, value);
		}

		// Write completions and notification-setup results are not acted on by the device.
		@Override
		public void onCharacteristicWrite(Type type, boolean success) {
		}

		@Override
		public void onConnectedPoll(long pollCount) {
			// Only the poll whose count equals exactly 5 acts: every readable characteristic gets
			// a queued read, plus one RSSI read whose value comes back in onReadRemoteRssi.
			if (pollCount == 5L) {
				logger.v("onConnectedPoll", pollCount, "queue auto read commands");
				final Set<Type> readable = mBTLEGattSM.getReadable();
				for (Type type : readable) {
					mBTLEGattSM.queueRead(type);
				}
				mBTLEGattSM.queueReadRssi();
			}
		}

		@Override
		public void onDeviceConnectionStateChanged(SensorConnectionState state) {
			logger.d("<< onDeviceConnectionStateChanged", state);

			// Iterates the live registry, so helpers receive the new state before the outer
			// observer.
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onDeviceConnectionStateChanged(state);
			}

			getObserver().onDeviceConnectionStateChanged(BTLEDevice.this, state);

			// Analytics records only transitions into a connected state.
			if (state.isConnected()) {
				GoogleAnalytics.btConnected(getContext(), getProductType());
			}
		}

		@Override
		public void onDeviceError(SensorConnectionError error) {
			logger.w("<< onDeviceError", error);

			// Errors go only to the outer observer; helpers are not told.
			getObserver().onDeviceError(BTLEDevice.this, error);
		}

		public void onPacketReceived(Packet packet) {
			// Decoded packets go to the inherited processPacket; processCharacteristic calls this
			// after a successful decode.
			processPacket(packet);
		}

		@Override
		public void onReadRemoteRssi(int rssi) {
			logger.d("<< onReadRemoteRssi", rssi);

			// The value is stored on the connection params before the connection helper is called,
			// so the params already hold it when the helper runs.
			getConnectionParams().setRssi(rssi);

			final Conn_Helper connHelper = getCharacteristicHelper(Conn_Helper.class);
			if (connHelper != null) {
				connHelper.onRssi(rssi);
			}
		}

		@Override
		public void onSetNotifResult(Type type, boolean success) {
		}

		@Override
		public void onCharacteristicsDiscovered(Set<Type> supported) {
			// Runs on each discovery. Helpers are disabled, then re-enabled or created from this
			// supported set, so the result always reflects the latest discovery.
			logger.d("<< onCharacteristicsDiscovered", supported.size());

			// Some characteristics require an indicate instead of a notification
			for (Type type : supported) {
				if (type.requiresIndicate()) {
					mBTLEGattSM.queueSetNotif(type, BTLECommandSetNotifType.INDIC);
				} else if (type.requiresNotification(getProductType())) {
					mBTLEGattSM.queueSetNotif(type, BTLECommandSetNotifType.NOTIF);
				}
			}

			final Context context = getContext();

			// The snapshot is taken before anything is registered below, so lookups in this method
			// see only helpers that existed before this discovery.
			final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = copyHelpers();
			// Every helper except Conn_Helper is disabled first. Only helpers matched again below
			// are re-enabled, so a helper whose characteristic has disappeared stays registered
			// but disabled.
			for (CharacteristicHelper helper : helpers.values()) {
				// Connection is special cased
				if (helper instanceof Conn_Helper) {
					continue;
				}
				helper.disable();
			}

			{ // Special case for RFLKT helper where both Display and DT characteristics are required
				final boolean displayControlPoint = supported.contains(Type.DISPLAY_CONTROL_POINT);
				final boolean dataTransferControlPoint = supported.contains(Type.DATA_TRANSFER_CONTROL_POINT);

				// Both control points are required. With only one of them present, the display
				// helper is neither created nor enabled, and a warning is logged.
				if (displayControlPoint && dataTransferControlPoint) {
					final CharacteristicHelper existingHelper = helpers.get(RFLKT_Helper.class);

					if (existingHelper != null) { // Helper already exists
						logger.i("onCharacteristicsDiscovered special RFLKT helper already exists");
						existingHelper.enable();
					} else { // Helper needs to be created
						logger.i("onCharacteristicsDiscovered special RFLKT helper created");
						final RFLKT_Helper newHelper = new RFLKT_Helper(mCharacteristicHelperObserver,
								Type.DISPLAY_CONTROL_POINT, Type.DATA_TRANSFER_CONTROL_POINT, context);
						registerHelper(newHelper);
					}
				} else if (displayControlPoint || dataTransferControlPoint) {
					logger.w("onCharacteristicsDiscovered insufficient characteristics for RFLKT", displayControlPoint,
							dataTransferControlPoint);
				}
			}

			{ // Special case for Batt_Helper where all 3 characteristics are optional
				final boolean bl = supported.contains(Type.BATTERY_LEVEL);
				final boolean bls = supported.contains(Type.BATTERY_LEVEL_STATE);
				final boolean bps = supported.contains(Type.BATTERY_POWER_STATE);

				// Any one of the three battery types is enough. A new helper is still given all
				// three types and the state machine.
				if (bl || bls || bps) { // At least one batt characteristic exists

					final CharacteristicHelper existingHelper = helpers.get(Batt_Helper.class);

					if (existingHelper != null) { // Helper already exists
						logger.i("onCharacteristicsDiscovered special battery helper already exists");
						existingHelper.enable();
					} else { // Helper needs to be created
						logger.i("onCharacteristicsDiscovered special battery helper created");
						final Batt_Helper newHelper = new Batt_Helper(mCharacteristicHelperObserver, Type.BATTERY_LEVEL,
								Type.BATTERY_LEVEL_STATE, Type.BATTERY_POWER_STATE, mBTLEGattSM);
						registerHelper(newHelper);
					}
				}
			}

			{ // Special case for DeviceInfo_Helper which is always present
				// Enabled or created on every discovery, whatever the supported set holds, with
				// the connection params id as its MAC.
				final CharacteristicHelper existingHelper = helpers.get(DeviceInfo_Helper.class);
				if (existingHelper != null) { // Helper already exists
					logger.i("onCharacteristicsDiscovered special device info helper already exists");
					existingHelper.enable();
				} else { // Helper needs to be created
					logger.i("onCharacteristicsDiscovered special device info helper created");
					final String mac = getConnectionParams().getId();
					final DeviceInfo_Helper newHelper = new DeviceInfo_Helper(getContext(), mac,
							mCharacteristicHelperObserver, BTLEDevice.this);
					registerHelper(newHelper);
				}
			}

			{ // Special case for FCP_HelperManager (NORDIC) where both DFU characteristics are required
				final boolean nfcp = supported.contains(Type.NORDIC_DFU_CONTROL_POINT);
				final boolean nfpkt = supported.contains(Type.NORDIC_DFU_PACKET);

				// The pair is attached to the firmware helper found in the live registry at this
				// point. If none is registered yet, the observer receives
				// BTLE_UNEXPECTED_DFU_DEVICE. A lone characteristic from the pair is only logged,
				// and this block never enables a helper.
				if (nfcp && nfpkt) {
					final FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
					if (fcpHelper != null) {
						fcpHelper.setNordicDfuCharacteristic(Type.NORDIC_DFU_CONTROL_POINT, Type.NORDIC_DFU_PACKET);
					} else {
						logger.e("onCharacteristicsDiscovered nordic dfu characteristics recieved, but no firmware helper found");
						getObserver().onDeviceError(BTLEDevice.this,
								SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
					}
				} else if (nfcp || nfpkt) {
					logger.e("onCharacteristicsDiscovered only one nordic dfu characteristic received", nfcp, nfpkt);
				}
			}

			{ // Special case for FCP_HelperManager (WAHOO) where both DFU characteristics are required

				final boolean wfcp = supported.contains(Type.WAHOO_DFU_CONTROL_POINT);
				final boolean wfpkt = supported.contains(Type.WAHOO_DFU_PACKET);

				// Same rule as the previous pair, applied to the other DFU control point and
				// packet characteristics.
				if (wfcp && wfpkt) {
					final FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
					if (fcpHelper != null) {
						fcpHelper.setWahooDfuCharacteristic(Type.WAHOO_DFU_CONTROL_POINT, Type.WAHOO_DFU_PACKET);
					} else {
						logger.e("onCharacteristicsDiscovered wahoo dfu characteristics recieved, but no firmware helper found");
						getObserver().onDeviceError(BTLEDevice.this,
								SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
					}
				} else if (wfcp || wfpkt) {
					logger.e("onCharacteristicsDiscovered only one wahoo dfu characteristic received", wfcp, wfpkt);
				}
			}

			{ // Special case for FDH where both characteristics are required
				final boolean controlPoint = supported.contains(Type.FIRMWARE_CONTROL_POINT);
				final boolean debug = supported.contains(Type.FIRMWARE_DEBUG);

				// FD_Helper needs both firmware characteristics; FIRMWARE_CONTROL_POINT on its own
				// still gets FCP_HelperManager in the switch below.
				if (controlPoint && debug) {
					final CharacteristicHelper existingHelper = helpers.get(FD_Helper.class);

					if (existingHelper != null) { // Helper already exists
						logger.i("onCharacteristicsDiscovered special FD_Helper already exists");
						existingHelper.enable();
					} else { // Helper needs to be created
						logger.i("onCharacteristicsDiscovered special FD_Helper created");
						final FD_Helper newHelper = new FD_Helper(mCharacteristicHelperObserver,
								Type.FIRMWARE_CONTROL_POINT, Type.FIRMWARE_DEBUG);
						registerHelper(newHelper);
					}
				}
			}

			// Each supported type enables or creates its helpers, and several types map to more
			// than one helper. Types with no case keep only the notification setup queued at the
			// top.
			for (Type type : supported) {
				switch (type) {
				case CYC_POWER_METER_CONTROL_POINT: {
					final CharacteristicHelper existingHelper = helpers.get(CPMCPS_Helper.class);
					if (existingHelper != null) {
						existingHelper.enable();
					} else {
						final CPMCPS_Helper newHelper = new CPMCPS_Helper(mCharacteristicHelperObserver,
								Type.CYC_POWER_METER_CONTROL_POINT);
						registerHelper(newHelper);
					}
					break;
				}
				case CYC_POWER_METER_MEASUREMENT: {
					final CharacteristicHelper existingHelper = helpers.get(CPMM_Helper.class);
					if (existingHelper != null) {
						existingHelper.enable();
					} else {
						final CPMM_Helper newHelper = new CPMM_Helper(mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}
					break;
				}
				case CYC_SPEED_CADENCE_MEASUREMENT: {
					final CharacteristicHelper existingHelper = helpers.get(CSCM_Helper.class);
					if (existingHelper != null) {
						existingHelper.enable();
					} else {
						final CSCM_Helper newHelper = new CSCM_Helper(mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}
					break;
				}
				case FIRMWARE_CONTROL_POINT: {
					final CharacteristicHelper existingHelper = helpers.get(FCP_HelperManager.class);
					if (existingHelper != null) {
						existingHelper.enable();
					} else {
						final FCP_HelperManager newHelper = new FCP_HelperManager(mCharacteristicHelperObserver,
								Type.FIRMWARE_CONTROL_POINT, context);
						registerHelper(newHelper);
					}
					break;
				}
				case CYC_POWER_METER_WAHOO_CONTROL_POINT: {
					// This control point drives two helpers: one built with the context, and one
					// bound to the control point type.
					final CharacteristicHelper existingChListener = helpers.get(CPMCPW_Helper.class);
					if (existingChListener != null) {
						existingChListener.enable();
					} else {
						final CPMCPW_Helper newChListener = new CPMCPW_Helper(mCharacteristicHelperObserver, context);
						registerHelper(newChListener);
					}

					final CharacteristicHelper existingHelper = helpers.get(SpinDownAdvancedHelper.class);
					if (existingHelper != null) {
						existingHelper.enable();
					} else {
						final SpinDownAdvancedHelper newHelper = new SpinDownAdvancedHelper(
								mCharacteristicHelperObserver, Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
						registerHelper(newHelper);
					}
					break;
				}
				case HEARTRATE_MEASUREMENT: {
					final CharacteristicHelper existingHelper = helpers.get(HRM_Helper.class);
					if (existingHelper != null) {
						existingHelper.enable();
					} else {
						final HRM_Helper newHelper = new HRM_Helper(mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}
					break;
				}
				case WAHOO_CONNECTION_CONTROL_POINT: {
					final CharacteristicHelper existingHelper = helpers.get(WCCP_Helper.class);
					if (existingHelper != null) {
						existingHelper.enable();
					} else {
						final WCCP_Helper newHelper = new WCCP_Helper(mCharacteristicHelperObserver,
								BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);
						registerHelper(newHelper);
					}
					break;
				}
				case RUN_SPEED_CADENCE_MEASUREMENT: {
					final CharacteristicHelper existingHelper = helpers.get(RSCM_Helper.class);
					if (existingHelper != null) {
						existingHelper.enable();
					} else {
						final RSCM_Helper newHelper = new RSCM_Helper(mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}
					break;
				}
				// Both motion types fall through to the same three helpers.
				case MOTION_ANALYSIS_MEASUREMENT:
				case TICKRX_MOTION_ANALYSIS_CUMULATIVE: {
					final CharacteristicHelper existingHelper1 = helpers.get(MAM_Helper.class);
					if (existingHelper1 != null) {
						existingHelper1.enable();
					} else {
						final MAM_Helper newHelper = new MAM_Helper(context, mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}

					final CharacteristicHelper existingHelper2 = helpers.get(DT_Helper.class);
					if (existingHelper2 != null) {
						existingHelper2.enable();
					} else {
						final DT_Helper newHelper = new DT_Helper(mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}

					final CharacteristicHelper existingHelper3 = helpers.get(XMotion_Helper.class);
					if (existingHelper3 != null) {
						existingHelper3.enable();
					} else {
						final XMotion_Helper newHelper = new XMotion_Helper(mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}
					break;
				}
				case TICKRX_CONTROL_POINT: {
					// The single control point is shared by three helpers, each given the same
					// type.
					final CharacteristicHelper existingHelper1 = helpers.get(ActivityDownload_Helper.class);
					if (existingHelper1 != null) {
						existingHelper1.enable();
					} else {
						final ActivityDownload_Helper newHelper = new ActivityDownload_Helper(
								mCharacteristicHelperObserver, BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
						registerHelper(newHelper);
					}

					final CharacteristicHelper existingHelper2 = helpers.get(RunCalib_Helper.class);
					if (existingHelper2 != null) {
						existingHelper2.enable();
					} else {
						final RunCalib_Helper newHelper = new RunCalib_Helper(context, mCharacteristicHelperObserver,
								BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
						registerHelper(newHelper);
					}

					final CharacteristicHelper existingHelper3 = helpers.get(ActivityControl_Helper.class);
					if (existingHelper3 != null) {
						existingHelper3.enable();
					} else {
						final ActivityControl_Helper newHelper = new ActivityControl_Helper(
								mCharacteristicHelperObserver, BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
						registerHelper(newHelper);
					}
					break;
				}
				case DISPLAY_WAHOO_ENVIRONMENTAL: {
					// One environmental characteristic feeds three helpers.
					final CharacteristicHelper existingHelper1 = helpers.get(DWE_Helper.class);
					if (existingHelper1 != null)
						existingHelper1.enable();
					else {
						final DWE_Helper newHelper = new DWE_Helper(context, mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}

					final CharacteristicHelper existingHelper2 = helpers.get(BaromHelper.class);
					if (existingHelper2 != null)
						existingHelper2.enable();
					else {
						final BaromHelper newHelper = new BaromHelper(mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}

					final CharacteristicHelper existingHelper3 = helpers.get(TempHelper.class);
					if (existingHelper3 != null)
						existingHelper3.enable();
					else {
						final TempHelper newHelper = new TempHelper(mCharacteristicHelperObserver);
						registerHelper(newHelper);
					}
					break;
				}
				// This and the cases that follow map one characteristic to one helper bound to
				// that type.
				case BOLT_WIFI: {
					final CharacteristicHelper existingHelper = helpers.get(BWifiHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final BWifiHelper newHelper = new BWifiHelper(mCharacteristicHelperObserver,
								Type.BOLT_WIFI);
						registerHelper(newHelper);
					}
					break;
				}
				case BOLT_SENSOR: {
					final CharacteristicHelper existingHelper = helpers.get(BSensorHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final BSensorHelper newHelper = new BSensorHelper(mCharacteristicHelperObserver,
								Type.BOLT_SENSOR);
						registerHelper(newHelper);
					}
					break;
				}
				case BOLT_CFG: {
					final CharacteristicHelper existingHelper = helpers.get(BCfgHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final BCfgHelper newHelper = new BCfgHelper(mCharacteristicHelperObserver, Type.BOLT_CFG);
						registerHelper(newHelper);
					}
					break;
				}
				case BOLT_SHARE: {
					final CharacteristicHelper existingHelper = helpers.get(BShareHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final BShareHelper newHelper = new BShareHelper(mCharacteristicHelperObserver,
								Type.BOLT_SHARE);
						registerHelper(newHelper);
					}
					break;
				}
				case BOLT_WORKOUT: {
					final CharacteristicHelper existingHelper = helpers.get(BWorkoutHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final BWorkoutHelper newHelper = new BWorkoutHelper(mCharacteristicHelperObserver,
								Type.BOLT_WORKOUT);
						registerHelper(newHelper);
					}
					break;
				}
				case BOLT_FIT: {
					final CharacteristicHelper existingHelper = helpers.get(BFitHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final BFitHelper newHelper = new BFitHelper(mCharacteristicHelperObserver, Type.BOLT_FIT);
						registerHelper(newHelper);
					}
					break;
				}
				case BOLT_NOTIF: {
					final CharacteristicHelper existingHelper = helpers.get(BNotifHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final BNotifHelper newHelper = new BNotifHelper(mCharacteristicHelperObserver,
								Type.BOLT_NOTIF);
						registerHelper(newHelper);
					}
					break;
				}

				// The equipment measurement drives six helpers, including HRM_Helper, which
				// HEARTRATE_MEASUREMENT also uses. The inner blocks keep each existingHelper name
				// local.
				case GYMCONN_FE_MEASUREMENT: {
					{
						final CharacteristicHelper existingHelper = helpers.get(FEMeasurementHelper.class);
						if (existingHelper != null)
							existingHelper.enable();
						else {
							final FEMeasurementHelper newHelper = new FEMeasurementHelper(mCharacteristicHelperObserver);
							registerHelper(newHelper);
						}
					}
					{
						final CharacteristicHelper existingHelper = helpers.get(HRM_Helper.class);
						if (existingHelper != null)
							existingHelper.enable();
						else {
							final HRM_Helper newHelper = new HRM_Helper(mCharacteristicHelperObserver);
							registerHelper(newHelper);
						}
					}
					{
						final CharacteristicHelper existingHelper = helpers.get(GenericSpeedHelper.class);
						if (existingHelper != null)
							existingHelper.enable();
						else {
							final GenericSpeedHelper newHelper = new GenericSpeedHelper(mCharacteristicHelperObserver);
							registerHelper(newHelper);
						}
					}
					{
						final CharacteristicHelper existingHelper = helpers.get(GenericPowerHelper.class);
						if (existingHelper != null)
							existingHelper.enable();
						else {
							final GenericPowerHelper newHelper = new GenericPowerHelper(mCharacteristicHelperObserver);
							registerHelper(newHelper);
						}
					}
					{
						final CharacteristicHelper existingHelper = helpers.get(GenericCadenceHelper.class);
						if (existingHelper != null)
							existingHelper.enable();
						else {
							final GenericCadenceHelper newHelper = new GenericCadenceHelper(mCharacteristicHelperObserver);
							registerHelper(newHelper);
						}
					}
					{
						final CharacteristicHelper existingHelper = helpers.get(GenericGradeHelper.class);
						if (existingHelper != null)
							existingHelper.enable();
						else {
							final GenericGradeHelper newHelper = new GenericGradeHelper(mCharacteristicHelperObserver);
							registerHelper(newHelper);
						}
					}
					break;
				}

				case GYMCONN_FE_STATE: {
					final CharacteristicHelper existingHelper = helpers.get(FEStateHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final FEStateHelper newHelper = new FEStateHelper(mCharacteristicHelperObserver,
								Type.GYMCONN_FE_STATE);
						registerHelper(newHelper);
					}
					break;
				}
				case GYMCONN_FE_STATE_NAME: {
					final CharacteristicHelper existingHelper = helpers.get(FEStateNameHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final FEStateNameHelper newHelper = new FEStateNameHelper(mCharacteristicHelperObserver,
								Type.GYMCONN_FE_STATE_NAME);
						registerHelper(newHelper);
					}
					break;
				}
				case GYMCONN_FE_TYPE: {
					final CharacteristicHelper existingHelper = helpers.get(FETypeHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final FETypeHelper newHelper = new FETypeHelper(mCharacteristicHelperObserver,
								Type.GYMCONN_FE_TYPE);
						registerHelper(newHelper);
					}
					break;
				}
				case GYMCONN_FE_PROGRAM_NAME: {
					final CharacteristicHelper existingHelper = helpers.get(FEProgramNameHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final FEProgramNameHelper newHelper = new FEProgramNameHelper(mCharacteristicHelperObserver,
								Type.GYMCONN_FE_PROGRAM_NAME);
						registerHelper(newHelper);
					}
					break;
				}
				case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT: {
					final CharacteristicHelper existingHelper = helpers.get(FESensorInputHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final FESensorInputHelper newHelper = new FESensorInputHelper(mCharacteristicHelperObserver,
								Type.GYMCONN_FE_SENSOR_MEASUREMENT_INPUT);
						registerHelper(newHelper);
					}
					break;
				}
				case GYMCONN_FE_USER_DATA_CONTROL_POINT: {
					final CharacteristicHelper existingHelper = helpers.get(FEUserDataControlPointHelper.class);
					if (existingHelper != null)
						existingHelper.enable();
					else {
						final FEUserDataControlPointHelper newHelper = new FEUserDataControlPointHelper(mCharacteristicHelperObserver,
								Type.GYMCONN_FE_USER_DATA_CONTROL_POINT);
						registerHelper(newHelper);
					}
					break;
				}
				// Types not listed get no helper from this switch.
				default:
					break;
				}
			}
		}

		/**
		 * @return true if the firmware helper reports a legacy CPMM device, false if no firmware
		 *         helper is found
		 */
		private boolean isLegacyCpmmDevice() {
			// Looked up in the live registry on each decode, so a power packet that arrives before
			// the firmware helper exists is decoded the standard way.
			final FCP_HelperManager fcpHelper = getCharacteristicHelper(FCP_HelperManager.class);
			if (fcpHelper != null) {
				return fcpHelper.isLegacyCpmmDevice();
			} else {
				logger.w("isLegacyCpmmDevice FCP_HelperManager not found, use standard CPMM decoding");
				return false;
			}
		}

		private void processCharacteristic(Type type, byte[] data) {
			final Packet packet;
			// Power meter measurements are the only type with a dedicated decoder, which takes the
			// legacy flag; every other type goes through Packet.create.
			if (type == Type.CYC_POWER_METER_MEASUREMENT) {
				packet = Packet.create_CPMM_Packet(data, isLegacyCpmmDevice());
			} else {
				packet = Packet.create(type, data);
			}

			// A null packet means the bytes could not be decoded; it is logged with the raw bytes
			// and dropped.
			if (packet != null) {
				logger.v("Packet.create", type, packet, Arrays.toString(data));
				onPacketReceived(packet);
			} else {
				logger.e("Packet.create FAILED", type, Arrays.toString(data));
			}
		}

	};

	/**
	 * Adapter handed to every helper. It implements the generic helper observer plus the firmware
	 * and connection helper observers, and each method forwards to the device or to its outer
	 * observer.
	 */
	private class CharacteristicHelperObserver implements CharacteristicHelper.Observer, FCP_HelperManager.Observer,
			Conn_Helper.Observer {

		@Override
		public BTLEDevice getBtleDevice() {
			return BTLEDevice.this;
		}

		@Override
		public int getMaxPacketSize() {
			// Reads the state machine directly; this is the same value BTLEDevice.getMaxPacketSize
			// returns.
			return BTLEDevice.this.mBTLEGattSM.getMaxPacketSize();
		}

		@Override
		public Capability getCurrentCapability(CapabilityType capabilityType) {
			return BTLEDevice.this.getCurrentCapability(capabilityType);
		}

		@Override
		public ProductType getProductType() {
			return BTLEDevice.this.getProductType();
		}

		@Override
		public void interupt(boolean cleanDiscovery, String reason) {
			BTLEDevice.this.interupt(cleanDiscovery, reason);
		}

		@Override
		public boolean isConnected() {
			return BTLEDevice.this.isConnected();
		}

		@Override
		public void onFirmwareUpgradeRequired(String currentVersion, String latestVersion) {
			// Firmware and capability events are passed on with this device as the source.
			getObserver().onFirmwareUpdateRequired(BTLEDevice.this, currentVersion, latestVersion);
		}

		@Override
		public void onNewCapabilityDetected(CapabilityType capabilityType) {
			getObserver().onNewCapabilityDetected(BTLEDevice.this, capabilityType);
		}

		@Override
		public boolean sendGetRssi() {
			// Returns only whether the RSSI read could be queued; the value arrives later in
			// onReadRemoteRssi.
			return BTLEDevice.this.sendGetRssi();
		}

	}

	private boolean sendGetRssi() {
		return mBTLEGattSM.queueReadRssi();
	}

	/**
	 * Holds the exclusive-mode client id; null means no client holds the mode. Code reads and
	 * writes it only while synchronized on the instance.
	 */
	private class MustLock {
		String exclusiveModeClientId = null;
	}
	/**
	 * Final, so every synchronized block locks the same instance.
	 */
	private final MustLock mustLock = new MustLock();

	private static final int AUTO_READ_CHARACTERISTIC_DELAY_SEC = 5;

}
