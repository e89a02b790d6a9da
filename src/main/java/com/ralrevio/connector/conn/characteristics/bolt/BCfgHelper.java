/*
 * Caches configuration values that a connected device reports over a control-point characteristic,
 * and hands each one to registered listeners. It also encodes the get and set requests that are
 * sent back to the device. processPacket sorts incoming packets by type. Value packets are stored
 * in the lock-guarded ML holder before listeners are notified. Display configuration arrives in
 * chunks, which a receiver for each blob gathers until one whole blob decodes. Send methods encode
 * a request and pass it to executeWriteCommand, some with an identifier built from the setting
 * code. Listener callbacks are posted to mCallbackHandler, and tile pack statuses are kept only
 * between startCapturingMapTilePackStatus and endCapturingMapTilePackStatus.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCompCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BDisplayCfgCodec;
import com.ralrevio.connector.packets.bolt.cfg.BDisplayCfgResetPacket;
import com.ralrevio.connector.packets.bolt.cfg.BMapActionCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BMapStatusCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BPartitionInfoCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BSensorCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BUpgradeActionPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

public class BCfgHelper extends ControlPointHelper implements BoltCfg {

	private static final Logger LOG = new Logger("BCfgHelper");

	/**
	 * Guards all mutable cached state. Every read and write of its fields in this class happens
	 * inside synchronized (ML), including those made from the display receivers.
	 */
	private final MustLock ML = new MustLock();

	private static class MustLock {
		/**
		 * Holds the last complete display configuration blob and stays null until one arrives.
		 * getDisplayCfg returns this same array, and notifyDisplayCfg passes the same array to
		 * listeners.
		 */
		byte[] cfg;
		final Map<BBoltCfg, Object> boltValues = new HashMap<>();
		final Map<BCompCfg, Object> compValues = new HashMap<>();
		/**
		 * Keyed by tile pack ID. It is filled only while captureTilePackStatus is true and emptied
		 * when capture ends.
		 */
		final LongSparseArray<BTilePackStatus> tileStatuses = new LongSparseArray<>();
		boolean captureTilePackStatus;
		final Map<SensorCfgKey, Object> deviceValues = new HashMap<>();
		/**
		 * Keyed by blob ID, with one receiver per blob that is still being gathered. The entry is
		 * removed in done() when that receiver finishes or fails.
		 */
		final SparseArray<DisplayCfgReciever> displayReceivers = new SparseArray<>();
	}

	/**
	 * A composite map key, because the same sensor setting type is cached separately for each
	 * sensor ID.
	 */
	private static class SensorCfgKey {
		final BSensorCfg type;
		final int sensorId;

		public SensorCfgKey(BSensorCfg type, int sensorId) {
			this.type = type;
			this.sensorId = sensorId;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null) {
				return false;
			}
			// An exact class comparison, so only another SensorCfgKey can be equal. Equality needs
			// both sensorId and type to match, which lets a key built fresh at lookup time find
			// the stored entry.
			if (getClass() != obj.getClass())
				return false;
			SensorCfgKey other = (SensorCfgKey) obj;
			if (sensorId != other.sensorId)
				return false;
			if (type != other.type)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Combines both fields in the same way equals compares them, so equal keys always hash
			// alike.
			result = prime * result + sensorId;
			result = prime * result + type.hashCode();
			return result;
		}
	}

	/**
	 * Copy-on-write, so a posted callback can iterate over listeners while other threads add or
	 * remove them. Adding the same listener twice keeps only one entry.
	 */
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

	public BCfgHelper(Observer observer, BTLECharacteristic.Type type) {
		super(observer, type);
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// BoltCfg
	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public Object getBoltCfg(BBoltCfg type) {
		synchronized (ML) {
			// Returns null when no value has arrived for this type. processPacket never stores
			// null, and nothing in this class clears the maps.
			return ML.boltValues.get(type);
		}
	}

	@Override
	public Object getCompCfg(BCompCfg type) {
		synchronized (ML) {
			return ML.compValues.get(type);
		}
	}

	@Override
	public byte[] getDisplayCfg() {
		synchronized (ML) {
			return ML.cfg;
		}
	}

	@Override
	public Object getSensorCfg(BSensorCfg type, int sensorId) {
		synchronized (ML) {
			// Builds a fresh key for each lookup. It matches stored entries through
			// SensorCfgKey.equals and hashCode.
			return ML.deviceValues.get(new SensorCfgKey(type, sensorId));
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Packet receiver
	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void processPacket(Packet packet) {
		final Packet.Type ptype = packet.getType();
		// Each case casts to the concrete packet class that matches the reported type. Types not
		// listed here are ignored.
		switch (ptype) {
		case BBoltCfgPacket:
			final BBoltCfgPacket boltCfgPacket = (BBoltCfgPacket) packet;
			final BBoltCfg boltCfgType = boltCfgPacket.getCfgType();
			final Object value = boltCfgPacket.getValue();
			// Null values are logged and dropped, so a null from getBoltCfg can only mean that
			// nothing has been received.
			if (value != null) {
				// Stores the value before notifying, so a listener that calls getBoltCfg from its
				// callback sees this value or a newer one.
				synchronized (ML) {
					ML.boltValues.put(boltCfgType, value);
				}
				notifyBoltCfg(boltCfgType, value);
			} else {
				LOG.e("processPacket unexpected null value", boltCfgType);
			}
			break;
		case BCompCfgPacket:
			final BCompCfgPacket compCfgPacket = (BCompCfgPacket) packet;
			final BCompCfg compCfgType = compCfgPacket.getCfgType();
			final Object value2 = compCfgPacket.getValue();
			if (value2 != null) {
				synchronized (ML) {
					ML.compValues.put(compCfgType, value2);
				}
				notifyCompCfg(compCfgType, value2);
			} else {
				LOG.e("processPacket unexpected null value", compCfgType);
			}
			break;
		case BDisplayCfgPacket:
			// Incoming requests carry display configuration chunks. The first chunk seen for a
			// blob ID creates a receiver that starts at that chunk's sequence number.
			if (packet instanceof BDisplayCfgCodec.SendPacketReq) {
				BDisplayCfgCodec.SendPacketReq sendPacketReq = (BDisplayCfgCodec.SendPacketReq) packet;
				synchronized (ML) {
					Integer blobId = sendPacketReq.getBlobId();
					if (blobId == null) {
						LOG.e("processPacket", ptype, "missing blob ID");
						// Returning here leaves processPacket entirely, and the monitor is
						// released on the way out.
						return;
					}
					DisplayCfgReciever receiver = ML.displayReceivers.get(blobId);
					if (receiver == null) {
						receiver = new DisplayCfgReciever(blobId, sendPacketReq.getSequence());
						ML.displayReceivers.put(blobId, receiver);
					}
					// Runs while holding ML. If this chunk completes the blob on the same thread,
					// the synchronized blocks in onBlob and done re-enter the same monitor, which
					// Java allows.
					receiver.addPacket(sendPacketReq);
				}
			} else if (packet instanceof BDisplayCfgCodec.SendPacketRsp) {
				BDisplayCfgCodec.SendPacketRsp sendPacketRsp = (BDisplayCfgCodec.SendPacketRsp) packet;
				BDisplayCfgResult result = sendPacketRsp.getResult();
				// Only these three results reach listeners. Any other result is ignored without
				// logging.
				switch (result) {
				case DECODING_ERROR:
				case OK:
				case OUT_OF_SEQUENCE:
					notifySetDisplayCfgRsp(sendPacketRsp.getRequestId(), result);
					break;
				default:
					// NOP
					break;
				}
			}
			break;
		case BSensorCfgPacket:
			final BSensorCfgPacket sensorCfgPacket = (BSensorCfgPacket) packet;
			final BSensorCfg sensorCfgType = sensorCfgPacket.getCfgType();
			final int sensorId = sensorCfgPacket.getSensorId();
			final Object value3 = sensorCfgPacket.getValue();
			if (value3 != null) {
				synchronized (ML) {
					ML.deviceValues.put(new SensorCfgKey(sensorCfgType, sensorId), value3);
				}
				notifySensorCfg(sensorCfgType, sensorId, value3);
			} else {
				LOG.e("processPacket unexpected null value", sensorCfgType);
			}
			break;
		case BDisplayCfgResetPacket:
			final BDisplayCfgResetPacket displayCfgResetPacket = (BDisplayCfgResetPacket) packet;
			final BDisplayCfgResult displayCfgResetResult = displayCfgResetPacket.getResult();
			notifyDisplayCfgReset(displayCfgResetResult);
			break;
		case BMapActionCfgPacket:
			// This case expects only the response form of the packet to arrive with this type.
			final BMapActionCfgPacket.Rsp mapRspPacket = (BMapActionCfgPacket.Rsp) packet;
			final BMapAction mapAction = mapRspPacket.getAction();
			final long tileId = mapRspPacket.getTilePackId();
			final Object result = mapRspPacket.result();
			notifyMapActionRsp(mapAction, tileId, result);
			break;
		case BMapStatusCfgPacket:
			final BTilePackStatus tileStatus = ((BMapStatusCfgPacket) packet).getStatus();
			synchronized (ML) {
				// Every status is sent to listeners, but it is stored for getMapTilePackStatus
				// only while capture is on. A later status for the same pack replaces the earlier
				// one.
				if (ML.captureTilePackStatus) {
					ML.tileStatuses.put(tileStatus.getTilePackId(), tileStatus);
				}
			}
			notifyMapTilePackStatusRsp(tileStatus);
			break;
		case BPartitionInfoCfgPacket:
			final BPartitionInfoCfgPacket infoPacket = (BPartitionInfoCfgPacket) packet;
			notifyPartitionInfoRsp(infoPacket.getPartition(), infoPacket.getFreeSpaceBytes(),
					infoPacket.getTotalSpaceBytes());
			break;
		case BUpgradeActionPacket:
			final BUpgradeActionPacket.Rsp upgradeActionRspPacket = (BUpgradeActionPacket.Rsp) packet;
			notifyUpgradeActionRsp(upgradeActionRspPacket.getUpgradeAction(), upgradeActionRspPacket.isSuccess());
			break;
		default:
			break;
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public boolean sendUpgradeAction(BUpgradeAction upgradeAction) {
		LOG.i("sendUpgradeAction");
		final byte[] req = BUpgradeActionPacket.encodeReq(upgradeAction);
		// The result only reports whether the write command succeeded. The device's answer arrives
		// later through processPacket and reaches listeners as onUpgradeActionRsp.
		return executeWriteCommand(req, Packet.Type.BUpgradeActionPacket).success();
	}

	@Override
	public boolean sendDisplayCfgReset() {
		LOG.i("sendResetDisplayCfg");
		final byte req = BDisplayCfgResetPacket.encodeReq();
		return executeWriteCommand(req, Packet.Type.BDisplayCfgResetPacket).success();
	}

	@Override
	public boolean sendGetBoltCfg(BBoltCfg type) {
		LOG.i("sendGetBoltCfg", type);
		final byte[] req = BBoltCfgPacket.encodeReqRsp(type, null);
		// A null encoding fails at once without writing anything.
		if (req == null) {
			LOG.e("sendGetBoltCfg encodeReqRsp FAILED", type);
			return false;
		} else {
			// A get passes the setting code as its identifier, while the set in sendSetBoltCfg
			// passes the negated code. For code 5 that gives 5 for a get and -5 for a set.
			final int uniqueIdentifier = type.getCode();
			return executeWriteCommand(req, Packet.Type.BBoltCfgPacket, uniqueIdentifier).success();
		}
	}

	@Override
	public boolean sendGetCompCfg(BCompCfg type) {
		LOG.i("sendGetCompCfg", type);
		final byte[] req = BCompCfgPacket.encodeReqRsp(type, null);
		if (req == null) {
			LOG.e("sendGetCompCfg encodeReqRsp FAILED", type);
			return false;
		} else {
			final int uniqueIdentifier = type.getCode();
			return executeWriteCommand(req, Packet.Type.BCompCfgPacket, uniqueIdentifier).success();
		}
	}

	@Override
	public boolean sendGetDisplayCfg(int requestId) {
		LOG.i("sendGetDisplayCfg", requestId);
		final byte[] req = BDisplayCfgCodec.encodeGetCfgReq(requestId);
		// Only the request ID is encoded here. The configuration itself returns as chunked
		// SendPacketReq packets that the display receivers gather.
		return executeWriteCommand(req, Packet.Type.BDisplayCfgPacket).success();
	}

	@Override
	public boolean sendGetSensorCfg(BSensorCfg type, int sensorId) {
		LOG.i("sendGetDeviceCfg", type);
		final byte[] req = BSensorCfgPacket.encodeReqRsp(type, sensorId, null);
		if (req == null) {
			LOG.e("sendGetSensorCfg encodeReqRsp FAILED", type, sensorId);
			return false;
		} else {
			// Combines the sensor and the setting into one identifier. Sensor 2 with code 7 gives
			// 2007, and sendSetSensorCfg negates that to -2007. Different sensors give different
			// values as long as codes stay below 1000.
			final int uniqueIdentifier = (sensorId * 1000) + type.getCode();
			return executeWriteCommand(req, Packet.Type.BSensorCfgPacket, uniqueIdentifier).success();
		}
	}

	@Override
	public boolean sendSetBoltCfg(BBoltCfg type, Object value) {
		LOG.i("sendSetBoltCfg", type, value);
		final byte[] req = BBoltCfgPacket.encodeReqRsp(type, value);
		if (req == null) {
			LOG.e("sendSetBoltCfg failed to encode request", type, value);
			return false;
		} else {
			final int uniqueIdentifier = type.getCode() * -1;
			return executeWriteCommand(req, Packet.Type.BBoltCfgPacket, uniqueIdentifier).success();
		}
	}

	@Override
	public boolean sendSetCompCfg(BCompCfg type, Object value) {
		LOG.i("sendSetCompCfg", type, value);
		final byte[] req = BCompCfgPacket.encodeReqRsp(type, value);
		if (req == null) {
			LOG.e("sendSetCompCfg failed to encode request", type, value);
			return false;
		} else {
			final int uniqueIdentifier = type.getCode() * -1;
			return executeWriteCommand(req, Packet.Type.BCompCfgPacket, uniqueIdentifier).success();
		}
	}

	@Override
	public boolean sendSetDisplayCfg(int id, byte[] cfg) {
		LOG.i("sendSetDisplayCfg", id);
		boolean success = true;
		// The configuration is split into several request packets, and each is written with
		// identifier id * 100 + index. For id 3, the third packet uses 302.
		final Array<byte[]> reqs = BDisplayCfgCodec.encodeSendCfgReqPackets(id, cfg);
		for (int index = 0; index < reqs.size(); index++) {
			final byte[] req = reqs.get(index);
			// The non-short-circuit &= means every chunk is still written after one fails. The
			// method returns true only if all writes succeeded, and also when the list is empty.
			success &= executeWriteCommand(req, Packet.Type.BDisplayCfgPacket, (id * 100) + index).success();
		}
		return success;
	}

	@Override
	public boolean sendSetSensorCfg(BSensorCfg type, int sensorId, Object value) {
		LOG.i("sendSetDeviceCfg", type, value);
		final byte[] req = BSensorCfgPacket.encodeReqRsp(type, sensorId, value);
		if (req == null) {
			LOG.e("sendSetDeviceCfg failed to encode request", type, value);
			return false;
		} else {
			final int uniqueIdentifier = ((sensorId * 1000) + type.getCode()) * -1;
			return executeWriteCommand(req, Packet.Type.BSensorCfgPacket, uniqueIdentifier).success();
		}
	}

	@Override
	public boolean sendMapAction(BMapAction mapAction, long tileId) {
		LOG.i("sendMapAction", mapAction, tileId);
		final byte[] req = BMapActionCfgPacket.encodeReq(mapAction, tileId);
		return executeWriteCommand(req, Packet.Type.BMapActionCfgPacket).success();
	}

	@Override
	public boolean sendGetPartitionInfo(BPartitionInfoCfg partition) {
		LOG.i("sendGetPartitionInfo", partition);
		final byte[] req = BPartitionInfoCfgPacket.encodeReq(partition);
		return executeWriteCommand(req, Packet.Type.BPartitionInfoCfgPacket).success();
	}

	@Override
	public void startCapturingMapTilePackStatus() {
		synchronized (ML) {
			// Only statuses that arrive from now on are kept, because earlier ones were never
			// stored.
			ML.captureTilePackStatus = true;
		}
	}

	@Override
	public void endCapturingMapTilePackStatus() {
		synchronized (ML) {
			ML.captureTilePackStatus = false;
			// Clears the map together with the flag, so the next capture starts empty.
			ML.tileStatuses.clear();
		}
	}

	@Override
	public BTilePackStatus getMapTilePackStatus(long tilePackId) {
		final BTilePackStatus status;
		synchronized (ML) {
			status = ML.tileStatuses.get(tilePackId);
		}
		// When no status was captured, returns a new NONE status with zero values, so callers
		// never get null.
		if (status == null) {
			return new BTilePackStatus(tilePackId, BTilePackStatus.State.NONE, 0, (byte) 0);
		}
		return status;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Misc
	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	@Override			
	protected void onDeviceConnected() {
		super.onDeviceConnected();

		// The capability is registered and the device clock is set only when the DEVICE_BOLT
		// feature is enabled.
		if (Features.isEnabled(Features.Type.DEVICE_BOLT)) {
			registerCapability(Capability.CapabilityType.BoltCfg);

			LOG.i("onDeviceConnected setting Bolt times");
			// The time zone is sent before the time. Neither call's boolean result is checked.
			sendSetCompCfg(BCompCfg.BOLT_TIME_ZONE, TimeZone.getDefault());
			sendSetCompCfg(BCompCfg.BOLT_TIME, TimeInstant.now());
		} else {
			LOG.e("onDeviceConnected Feature DEVICE_BOLT not enabled");
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Notify
	// ////////////////////////////////////////////////////////////////////////////////////

	private void notifyBoltCfg(final BBoltCfg type, final Object value) {
		LOG.v("notifyBoltCfg", type, value);
		// Skips posting when nobody is listening, so a listener added later misses this value
		// unless it reads the cache.
		if (mListeners.isEmpty())
			return;
		// Delivered on the callback handler's thread. The loop sees the listener set as it is when
		// the runnable runs, not when it was posted.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onBoltCfg(type, value);
				}
			}
		});
	}

	private void notifyCompCfg(final BCompCfg type, final Object value) {
		LOG.v("notifyCompCfg", type, value);
		if (mListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onCompCfg(type, value);
				}
			}
		});
	}

	private void notifyDisplayCfg(final int requestId, final byte[] cfg) {
		// cfg must not be null, because its length is logged before anything else.
		LOG.v("notifyDisplayCfg", requestId, cfg.length);
		if (mListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onDisplayCfg(requestId, cfg);
				}
			}
		});
	}

	private void notifyDisplayCfgReset(final BDisplayCfgResult result) {
		LOG.v("notifyDisplayCfgReset", result);
		if (mListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onDisplayCfgResetRsp(result);
				}
			}
		});
	}

	private void notifyMapActionRsp(final BMapAction mapAction, final long tilePackId, final Object result) {
		LOG.v("notifyMapActionRsp", mapAction, tilePackId, result);
		if (mListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onMapActionRsp(mapAction, tilePackId, result);
				}
			}
		});
	}

	private void notifyPartitionInfoRsp(final BPartitionInfoCfg partition, final long freeSpaceBytes,
			final long totalSpaceBytes) {
		LOG.v("notifyPartitionInfoRsp", partition, freeSpaceBytes, totalSpaceBytes);
		if (mListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onPartitionInfoRsp(partition, freeSpaceBytes, totalSpaceBytes);
				}
			}
		});
	}

	private void notifyMapTilePackStatusRsp(final BTilePackStatus tilePackStatus) {
		LOG.v("notifyMapTilePackStatusRsp", tilePackStatus);
		if (mListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onMapPackStatus(tilePackStatus);
				}
			}
		});
	}

	private void notifyUpgradeActionRsp(final BUpgradeAction upgradeAction, final boolean success) {
		LOG.v("notifyUpgradeActionRsp", upgradeAction, success);
		if (mListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onUpgradeActionRsp(upgradeAction, success);
				}
			}
		});
	}

	private void notifySensorCfg(final BSensorCfg type, final int sensorId, final Object value) {
		LOG.v("notifySensorCfg", type, value);
		if (mListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onSensorCfg(type, sensorId, value);
				}
			}
		});
	}

	private void notifySetDisplayCfgRsp(final int requestId, final BDisplayCfgResult result) {
		LOG.v("notifySetDisplayCfgRsp", requestId, result);
		if (mListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onSetDisplayCfgRsp(requestId, result);
				}
			}
		});
	}

	/**
	 * Gathers the chunks of one display configuration blob. Each of the three overridden outcomes
	 * ends in done(), so a later chunk with the same blob ID starts a fresh receiver.
	 */
	private class DisplayCfgReciever extends BlobReceiver {

		private final Logger LOG = new Logger("BCfgHelper-DisplayCfgReciever");
		/**
		 * Set from the blob ID in processPacket, and reported to listeners as the request ID of
		 * the configuration.
		 */
		final int requestId;

		public DisplayCfgReciever(int requestId, int startSeq) {
			super(startSeq);
			this.requestId = requestId;
		}

		@Override
		protected Logger L() {
			return LOG;
		}

		@Override
		protected void onBlob(IBlob blob) {
			final byte[] cfg = blob.getData();
			synchronized (ML) {
				// Caches the blob before notifying, so getDisplayCfg already returns it when the
				// listener runs.
				ML.cfg = cfg;
			}
			notifyDisplayCfg(requestId, cfg);
			done();
		}

		@Override
		protected void onBlobDecodeFailed() {
			LOG.e("onBlobDecodeFailed", requestId);
			// A failed decode only logs and discards the receiver. Listeners get no notification,
			// so the caller sees no result for this request ID.
			done();
		}

		@Override
		protected void onOutOfSequence(IBlobPacket blobPacket, int expectedSeq) {
			LOG.e("onOutOfSequence", requestId);
			// An out-of-sequence chunk drops the whole blob. A new receiver is needed, starting at
			// a new first chunk.
			done();
		}

		void done() {
			synchronized (ML) {
				// Removing a key that is not there is a no-op on SparseArray, so done can safely
				// run more than once.
				ML.displayReceivers.remove(requestId);
			}
		}
	}

}
