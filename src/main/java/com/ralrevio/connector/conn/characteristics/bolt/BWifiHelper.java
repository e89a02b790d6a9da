/*
 * Drives a Bolt device's Wi-Fi control point: the send methods encode requests and write them
 * through executeWriteCommand, and processPacket takes the device's responses. Responses update
 * cached scan results and Wi-Fi status, all kept in ML and read or written only while holding that
 * lock. Listener callbacks are posted to mCallbackHandler, so they run later and outside the lock.
 * On connect the helper registers the capability and requests the current status. On disconnect it
 * resets the status so getWifiStatus returns null again.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.util.SparseArray;

import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.wifi.BAllowWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BConnectHiddenWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BConnectWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BForgetWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStartWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStopWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkDataPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkNamePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiStatusPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BWifiHelper extends ControlPointHelper implements BoltWifi {
	
	private static final Logger L = new Logger("BWifiHelper");
	
	/**
	 * A scanned network built from two device responses that share one id, a data packet and a
	 * name packet; the getters dereference both without null checks, so only instances with both
	 * packets set are handed out, which getWifiNetworks and the packet handlers ensure.
	 */
	private static class WifiNetworkImplem implements BWifiNetwork {
		
		final int id;
		
		BWifiNetworkDataPacket.Rsp dataPacket;
		
		BWifiNetworkNamePacket.Rsp namePacket;
		
		public WifiNetworkImplem(int id) {
			this.id = id;
		}

		@Override
		public boolean isAvailable() {
			return dataPacket.isAvailable();
		}

		@Override
		public boolean isSaved() {
			return dataPacket.isSaved();
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public BSecurityType getSecurityType() {
			return dataPacket.getSecurityType();
		}

		@Override
		public int getSignalLevel() {
			return dataPacket.getLevel();
		}

		@Override
		public String getSsid() {
			return namePacket.getSsid();
		}

		@Override
		public byte[] getBssid() {
			return dataPacket.getBssid();
		}

		@Override
		public boolean isConnected() {
			return dataPacket.isConnected();
		}

		@Override
		public boolean hasAuthError() {
			return dataPacket.hasAuthError();
		}

		@Override
		public String toString() {
			return "WifiNetworkImplem [id=" + id + ", dataPacket=" + dataPacket + ", namePacket=" + namePacket + "]";
		}
		
	}
	
	/**
	 * Live Wi-Fi status: the status packet and the SSID arrive in separate responses, and every
	 * getter except getSsid falls back to a disconnected, disabled default while no status packet
	 * is held.
	 */
	private static class WifiStatusImplem implements BWifiStatus {
		
		BWifiStatusPacket.Rsp status;
		
		String ssid;
		
		@Override
		public WifiIntentListener.WifiConnectionState getConnectionState() {
			return (status != null) ? status.getConnectionState() : WifiIntentListener.WifiConnectionState.DISCONNECTED;
		}

		@Override
		public String getSsid() {
			return ssid;
		}

		@Override
		public WifiIntentListener.WifiState getState() {
			return (status != null) ? status.getState() : WifiIntentListener.WifiState.DISABLED;
		}

		@Override
		public boolean isScanning() {
			return (status != null) ? status.isScanning() : false;
		}

		@Override
		public int getSignalLevel() {
			return (status != null) ? status.signalLevel() : 0;
		}

		@Override
		public boolean isAllowed() {
			return (status != null) ? status.isAllowed() : false;
		}
		
		boolean isReady() {
			return status != null;
		}

		@Override
		public String toString() {
			return "WifiStatusImplem [ssid=" + ssid + ", status=" + status + "]";
		}
		
	}
	
	/**
	 * Groups all mutable state that the response thread and caller threads share; every access
	 * synchronizes on the ML instance.
	 */
	private static class MustLock {
		
		final Map<Integer,WifiNetworkImplem> wifiNetworks = new HashMap<Integer,WifiNetworkImplem>();
		
		final WifiStatusImplem wifiStatus = new WifiStatusImplem();

		/**
		 * Maps a hidden-network request id to the SSID it was sent with, because the device's
		 * response carries only the request id.
		 */
		final SparseArray<String> connectHiddenWifiReqs = new SparseArray<String>();
	}
	
	private final MustLock ML = new MustLock();
	
	/**
	 * Copy-on-write lets the posted runnables iterate while other threads add or remove listeners;
	 * adding the same listener twice has no effect.
	 */
	private final CopyOnWriteArraySet<BoltWifi.Listener> mListeners = new CopyOnWriteArraySet<BoltWifi.Listener>();
	
	public BWifiHelper(ControlPointHelper.Observer cpObserver, BTLECharacteristic.Type controlPointType) {
		super(cpObserver, controlPointType);
	}
	
	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}
	
	/**
	 * Builds a new map under the lock so callers can iterate it freely, skipping networks still
	 * waiting for their data or name packet; the values are the live instances, so their packets
	 * can be replaced by later responses.
	 */
	@Override
	public Map<Integer, BWifiNetwork> getWifiNetworks() {
		final Map<Integer, BoltWifi.BWifiNetwork> result;
		synchronized (ML) {
			result = new HashMap<>();
			for (WifiNetworkImplem nw : ML.wifiNetworks.values()) {
				if (nw.dataPacket != null && nw.namePacket != null) {
					result.put(nw.id, nw);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null until a status packet has arrived since the last disconnect; the returned
	 * object is the shared instance and keeps changing as responses come in.
	 */
	@Override
	public BoltWifi.BWifiStatus getWifiStatus() {
		synchronized (ML) {
			return ML.wifiStatus.isReady() ? ML.wifiStatus : null;
		}
	}

	/**
	 * The status request is sent even when the Bolt feature is off and the capability was not
	 * registered.
	 */
	@Override
	protected void onDeviceConnected() {
		L.i("onDeviceConnected");
		super.onDeviceConnected();

		if (Features.isEnabled(Features.Type.DEVICE_BOLT)) {
			registerCapability(Capability.CapabilityType.BoltWifi);
		} else {
			L.e("onDeviceConnected Feature DEVICE_BOLT not enabled");
		}

		sendGetWifiStatus();
	}

	/**
	 * Dispatches a response by type and ignores any other type; the notify calls made inside
	 * synchronized blocks only post runnables, so listener code never runs while ML is held.
	 */
	@Override
	public void processPacket(Packet packet) {
		final Packet.Type packetType = packet.getType();
		switch (packetType) {
		case BAllowWifiPacket: {
			final boolean allowed = ((BAllowWifiPacket) packet).isAllowed();
			notifyAllowedRsp(allowed);
			break;
		}
		case BConnectWifiPacket: {
			final BConnectWifiCodec.Rsp rsp = (BConnectWifiCodec.Rsp) packet;
			final int wifiNetworkId = rsp.getWifiNetworkId();
			synchronized (ML) {
				final WifiNetworkImplem nw = ML.wifiNetworks.get(wifiNetworkId);
				if (nw != null) {
					notifyConnectRsp(nw, rsp.getResult());
				} else {
					L.e("processPacket BConnectWifiPacket nw not found", wifiNetworkId);
				}
			}
			break;
		}
		// Only a complete blob result is handled and others are dropped; the SSID lookup succeeds
		// only if sendConnectHiddenWifi recorded this request id after writing every part.
		case BConnectHiddenWifiRsp: {
			final BConnectHiddenWifiCodec.Rsp rsp = (BConnectHiddenWifiCodec.Rsp) packet;
			final StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();
			if (stdBlobRsp.getStdBlobResultCode().complete()) {
				synchronized (ML) {
					final int requestId = stdBlobRsp.getRequestId();
					final String ssid =  ML.connectHiddenWifiReqs.get(requestId);
					final BConnectResult connectResult = rsp.getConnectResult();
					if (ssid != null && connectResult != null) {
						notifyConnectHiddenWifiRsp(requestId, ssid, connectResult);
					} else {
						L.e("processPacket", packetType,"bad ssid/connectResult",ssid,connectResult);
					}
				}
			}
			break;
		}
		case BForgetWifiPacket: {
			final BForgetWifiPacket.Rsp rsp = (BForgetWifiPacket.Rsp) packet;
			final int wifiNetworkId = rsp.getWifiNetworkId();
			synchronized (ML) {
				final WifiNetworkImplem nw = ML.wifiNetworks.get(wifiNetworkId);
				if (nw != null) {
					notifyForgetRsp(nw, rsp.getResult());
				} else {
					L.e("processPacket BForgetWifiPacket nw not found", wifiNetworkId);
				}
			}
			break;
		}
		case BStartWifiScanPacket: {
			final BStartWifiScanPacket.Rsp rsp = (BStartWifiScanPacket.Rsp) packet;
			notifyStartWifiScanRsp(rsp.getResult());
			break;
		}
		// The cache is cleared before notifying, so a listener that calls getWifiNetworks from the
		// callback sees an empty map.
		case BStopWifiScanPacket: {
			final BStopWifiScanPacket.Rsp rsp = (BStopWifiScanPacket.Rsp) packet;
			synchronized (ML) {
				ML.wifiNetworks.clear();
			}
			notifyStopWifiScanRsp(rsp.getResult());
			break;
		}
		// Data and name packets for one id can arrive in either order; whichever completes the
		// pair triggers the scan-result callback, and each later packet for that id notifies again
		// with the updated instance.
		case BWifiNetworkDataPacket: {
			final BWifiNetworkDataPacket.Rsp rsp = (BWifiNetworkDataPacket.Rsp) packet;
			
			synchronized (ML) {
				final int id = rsp.getId();
				WifiNetworkImplem nw = ML.wifiNetworks.get(id);
				
				if (nw == null) {
					nw = new WifiNetworkImplem(id);
					ML.wifiNetworks.put(id, nw);
				}
				
				nw.dataPacket = rsp;
				
				if (nw.namePacket != null) {
					notifyUpdateWifiNetwork(nw);
				}
			}
			
			break;
		}
		case BWifiNetworkNamePacket: {
			final BWifiNetworkNamePacket.Rsp rsp = (BWifiNetworkNamePacket.Rsp) packet;
			synchronized (ML) {
				final int id = rsp.getId();
				// Id 255 carries the SSID for the status, not a scanned network
				if (id == 255) {
					ML.wifiStatus.ssid = rsp.getSsid();
					// If no status packet has arrived yet, the SSID is stored without notifying
					// and is reported with the next status packet, unless that packet says the
					// device is not connected, which drops it.
					if (ML.wifiStatus.isReady()) {
						notifyWifiStatus(ML.wifiStatus);
					}
				} else {
					WifiNetworkImplem nw = ML.wifiNetworks.get(id);

					if (nw == null) {
						nw = new WifiNetworkImplem(id);
						ML.wifiNetworks.put(id, nw);
					}

					nw.namePacket = rsp;

					if (nw.dataPacket != null) {
						notifyUpdateWifiNetwork(nw);
					}
				}
			}
			
			break;
		}
		// Each status response replaces the previous one and always notifies; a not-connected
		// state drops the SSID, and a not-scanning state drops all cached scan results.
		case BWifiStatusPacket: {
			final BWifiStatusPacket.Rsp rsp = (BWifiStatusPacket.Rsp) packet;
			synchronized (ML) {
				ML.wifiStatus.status = rsp;
				
				if (!rsp.getConnectionState().connected()) {
					ML.wifiStatus.ssid = null;
				}
				
				if (!rsp.isScanning()) {
					ML.wifiNetworks.clear();
				}
				
				notifyWifiStatus(ML.wifiStatus);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public boolean sendAllowWifi(final boolean allow) {
		L.i("sendAllowWifi",allow);
		final byte[] data = BAllowWifiPacket.encodeReqRsp(allow);
		return executeWriteCommand(data, Packet.Type.BAllowWifiPacket).success();
	}

	/**
	 * The id and password are split into parts, each written with the tag wifiNetworkId * 100 + i,
	 * so network 3, part 1 gives 301; the compound &= still runs every write after a failure, and
	 * the result is true only if all writes succeeded.
	 */
	@Override
	public boolean sendConnectWifi(BWifiNetwork nw, String password) {
		L.i("sendConnectWifi",nw);
		
		boolean success = true;

		final int wifiNetworkId = nw.getId();
		
		final Array<byte[]> connectReqs = BConnectWifiCodec.encodeReqParts(wifiNetworkId, password);
		
		for (int i = 0; i < connectReqs.size(); i++) {
			final byte[] connectReq = connectReqs.get(i);
			
			success &= executeWriteCommand(connectReq, Packet.Type.BConnectWifiPacket, (wifiNetworkId * 100) + i).success();
		}
		
		return success;
	}

	@Override
	public boolean sendConnectHiddenWifi(int requestId, String ssid, String password) {
		L.i("sendConnectHiddenWifi",ssid);

		boolean success = true;

		// Part sizes for the hidden-network request follow the observer's maximum packet size.
		final int mtu = getCpObserver().getMaxPacketSize();

		final Array<byte[]> connectHiddenWifiReqs = BConnectHiddenWifiCodec.encodeReqParts(
				requestId,
				ssid,
				password,
				mtu);

		for (int i = 0; i < connectHiddenWifiReqs.size(); i++) {
			final byte[] req = connectHiddenWifiReqs.get(i);

			// Tags follow requestId * 100 + i, so request 7, part 2 gives 702.
			success &= executeWriteCommand(req, Packet.Type.BConnectHiddenWifiReqPart, (requestId * 100) + i).success();
		}

		// The SSID is recorded only after all parts were written, so a response to a partly sent
		// request is logged as an error instead of notified.
		if (success) {
			synchronized (ML) {
				ML.connectHiddenWifiReqs.put(requestId, ssid);
			}
		}

		return success;
	}

	@Override
	public boolean sendForgetWifi(BWifiNetwork nw) {
		L.i("sendForgetWifi",nw);
		final byte[] data = BForgetWifiPacket.encodeReq(nw.getId());
		return executeWriteCommand(data, Packet.Type.BForgetWifiPacket).success();
	}

	@Override
	public boolean sendGetWifiStatus() {
		L.i("sendGetWifiStatus");
		// The status, start-scan and stop-scan requests each encode to one byte.
		final byte data = BWifiStatusPacket.encodeReq();
		return executeWriteCommand(data, Packet.Type.BWifiStatusPacket).success();
	}

	@Override
	public boolean sendStartWifiScan() {
		L.i("sendStartWifiScan");
		final byte data = BStartWifiScanPacket.encodeReq();
		return executeWriteCommand(data, Packet.Type.BStartWifiScanPacket).success();
	}

	@Override
	public boolean sendStopWifiScan() {
		L.i("sendStopWifiScan");
		final byte data = BStopWifiScanPacket.encodeReq();
		return executeWriteCommand(data, Packet.Type.BStopWifiScanPacket).success();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ControlPointHelper
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	/**
	 * Only the status is reset here, so getWifiStatus returns null until a new status packet
	 * arrives; the scan cache and pending hidden-network requests stay.
	 */
	@Override
	protected void onDeviceNotConnected() {
		super.onDeviceNotConnected();
		
		synchronized (ML) {
			ML.wifiStatus.status = null;
			ML.wifiStatus.ssid = null;
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Listener Handling
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	private void notifyAllowedRsp(final boolean allowed) {
		L.v("notifyAllowedRsp", allowed);
		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onAllowWifiRsp(allowed);
				}
			}
		});
	}

	/**
	 * The network passed on is the live cached instance, so its fields reflect the latest packets
	 * at the time a listener reads them.
	 */
	private void notifyConnectRsp(final BWifiNetwork nw,
			final BConnectResult result) {
		L.v("notifyConnectRsp", result);
		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onConnectWifiRsp(nw, result);
				}
			}
		});
	}

	/**
	 * The SSID comes from the request map, not from the response.
	 */
	private void notifyConnectHiddenWifiRsp(final int reqId,
											final String ssid,
											final BConnectResult result) {
		L.v("notifyConnectHiddenWifiRsp", reqId,result);
		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onConnectHiddenWifiRsp(reqId,ssid,result);
				}
			}
		});
	}

	private void notifyForgetRsp(final BWifiNetwork nw,
			final BForgetResult result) {
		L.v("notifyForgetRsp", result);
		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onForgetWifiRsp(nw, result);
				}
			}
		});
	}

	private void notifyStartWifiScanRsp(final BStartScanResult result) {
		L.v("notifyStartWifiScanRsp", result);
		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onStartWifiScanRsp(result);
				}
			}
		});
	}

	private void notifyStopWifiScanRsp(final BStopScanResult result) {
		L.v("notifyStopWifiScanRsp", result);
		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onStopWifiScanRsp(result);
				}
			}
		});
	}

	/**
	 * Called only once a network has both packets, so listeners can read every getter.
	 */
	private void notifyUpdateWifiNetwork(final BWifiNetwork wifiNetwork) {
		L.v("notifyUpdateWifiNetwork", wifiNetwork);
		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onWifiScanResult(wifiNetwork);
				}
			}
		});
	}

	/**
	 * Posts the shared status object, so a listener may see values from a response newer than the
	 * one that triggered the call.
	 */
	private void notifyWifiStatus(final BWifiStatus status) {
		L.v("notifyWifiStatus", status);
		if (mListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onWifiStatus(status);
				}
			}
		});
	}

}
