/*
 * Discovers ANT+ and Shimano sensors by time-sharing two channel-manager discoverers under a small
 * state machine. Results from either discoverer go through one callback object, which dedupes
 * devices into a map and posts DISCOVERED, RSSI_CHANGED and LOST notifications to the abstract
 * hooks through a handler. A one-second poller expires devices that have gone quiet and gives the
 * current state its timing. refreshDiscoveryState and shutdown change the wanted network set and
 * send networks_changed. Every transition goes through setState, which sends state_exit to the old
 * state, starts or stops the poller, then sends state_entry to the new state; all of this runs
 * while holding the mustLock monitor.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 *	Switches between the two ANT channel managers to discover ANT+ / Shimano sensors.
 *  <p>
 *  ANTChannelManagers are started when running and stopped when not.
 */
public abstract class ANTDiscoveryManager2 {
	
	/**
	 * Discovery starts in State_Ready.
	 * <p>
	 * State changes are driven by...
	 * 1. networks_changed (when the wanted networks change)
	 * 2. poll (for lost detection, rest periods and network switching)
	 * <p>
	 * States ...
	 * <p>
	 * State_Ready - - - - - > State_AntPlus / State_Shimano (when a network is wanted)
	 * State_AntPlus - - - - - > State_Recovering (n secs - then the other or the same network)
	 * State_Shimano - - - - - > State_Recovering (n secs - then the other or the same network)
	 * State_Recovering - - - - - > State_AntPlus / State_Shimano / State_Ready
	 * any - - - - - > State_WaitForBind (when ANTService is not bound)
	 */
	
	private final Logger logger = new Logger("ANTDiscoveryManager2");
	
	/**
	 * Events delivered to the current state's handleEvent. Only setState sends state_entry and
	 * state_exit. discoveredCp carries the device id as its argument, and poll carries the
	 * poller's count.
	 */
	private static enum Event {
		
		/**
		 * The list of wanted networks changed.
		 */
		networks_changed,
		
		/**
		 * Check cps are still discovered / clean up.
		 */
		poll,
		
		/**
		 * Enter state.
		 */
		state_entry,
		
		/**
		 * Device discovered.
		 */
		discoveredCp,
		
		/**
		 * Exit state - used to support sensitivity tweaking.
		 */
		state_exit
	}
	
	/**
	 * Kinds of listener callback that notifyDiscoveryResult dispatches on the handler thread.
	 */
	private static enum NotifyType {
		DISCOVERED, RSSI_CHANGED, LOST
	}
	
	/**
	 * Groups the discovered map and the current state, which must only be touched while
	 * synchronized on the mustLock instance, so the state machine and the device list change
	 * together.
	 */
	private class MustLock {
		/**
		 * Keyed by createDeviceName, so repeated reports of the same sensor type and device number
		 * update one entry instead of adding duplicates.
		 */
		final Map<String, ANTSensorConnectionParams> discoveredCps = new HashMap<>();
		State state = new State_Ready(); // Start off idle
	}
	
	private final Context mContext;
	private final MustLock mustLock = new MustLock();
	
	/**
	 * Copy-on-write, so isWanted and isDiscovering can read it without taking mustLock.
	 */
	final CopyOnWriteArraySet<ANTNetworkType> mNetworkTypes = new CopyOnWriteArraySet<>();
	
	/**
	 * Posting here means the abstract hooks run on the handler's thread, never inside the mustLock
	 * block that produced them.
	 */
	private final Handler mHandler = new Handler("ANTDiscoveryManager2");
	
	private final ANTChannelManagerDiscovery mANTDiscovererAntPlus;
	
	private final ANTChannelManagerDiscovery mANTDiscovererShim;
	
	/**
	 * Implements deduping, sensitivity tweaking and lost detection.
	 */
	private final ANTChannelManagerDiscovery.Parent mANTDiscovererParent = new ANTChannelManagerDiscovery.Parent() {
		
		// A discovery report carries no signal strength, so it is passed on with a null rssi.
		@Override
		public void onDeviceDiscovered(ANTSensorType antSensorType, int deviceNumber, int tType, boolean ignore) {
			handleResult(antSensorType, deviceNumber, tType, null);
		}
		
		@Override
		public void onRssiUpdate(ANTSensorType antSensorType, int deviceNumber, int tType, int rssi) {
			handleResult(antSensorType, deviceNumber, tType, rssi);
		}
		
		@Override
		public Context getContext() {
			return mContext;
		}
		
		// Builds the device name, then either updates an existing entry or creates, stores and
		// announces a new one. For device number 12345 the name is the sensor type's key followed
		// by ":12345".
		void handleResult(ANTSensorType antSensorType, int deviceNumber, int tType, Integer rssi) {
			HardwareConnectorTypes.SensorType sensorType = antSensorType.getSensorType();
			// Sensor types with no SensorType mapping are dropped before the map or any state sees
			// them.
			if (sensorType == null) {
				logger.w("handleResult unsupported antSensorType", antSensorType);
				return;
			}
			
			final String deviceName = createDeviceName(antSensorType, deviceNumber);
			
			synchronized (mustLock) {
				ANTSensorConnectionParams cp = mustLock.discoveredCps.get(deviceName);
				
				if (cp != null) {
					// For a known device, a notification is posted only when setRssi returns true.
					// A null-rssi rediscovery posts nothing and only feeds the discoveredCp event
					// below.
					if (rssi != null && cp.setRssi(ANTService.fixRssi(rssi))) {
						notifyDiscoveryResult(NotifyType.RSSI_CHANGED, cp);
					}
				} else {
					// A new device is announced as DISCOVERED even when no rssi has arrived yet.
					cp = new ANTSensorConnectionParams(deviceNumber, tType, deviceName, antSensorType, sensorType);
					if (rssi != null) {
						cp.setRssi(ANTService.fixRssi(rssi));
					}
					logger.i("handleResult new", cp);
					mustLock.discoveredCps.put(deviceName, cp);
					notifyDiscoveryResult(NotifyType.DISCOVERED, cp);
				}
				// Reported for known and new devices alike, so a discovering state can count
				// distinct ids seen during its visit.
				handleEvent(Event.discoveredCp, cp.getId());
			}
		}
	};
	
	private final Poller mPoller = new Poller(1000, "ANTDiscoveryManager2") { // 1000ms

		@Override
		protected void onPoll() {
			synchronized (mustLock) {
				// An explicit iterator lets lost entries be removed during the walk without a
				// ConcurrentModificationException.
				final Iterator<Map.Entry<String, ANTSensorConnectionParams>> iterator = mustLock.discoveredCps.entrySet().iterator();
				
				while (iterator.hasNext()) {
					ANTSensorConnectionParams mLostCandidate = iterator.next().getValue();
					final long lastReported = mLostCandidate.getRssiTime().getAgeMs();
					// An entry whose rssi timestamp is 20000 ms or older is removed and reported
					// LOST. One last updated 19999 ms ago stays for at least another poll.
					if (lastReported >= 20000) // 20s
					{
						logger.w("onPoll lost", mLostCandidate);
						iterator.remove();
						notifyDiscoveryResult(NotifyType.LOST, mLostCandidate);
					}
				}
				
				// Dumps the device list when the poll count is a multiple of ten.
				if ((mPoller.getPollCountSec() % 10) == 0) {
					for (ANTSensorConnectionParams cp : mustLock.discoveredCps.values()) {
						logger.d("onPoll DISC", cp);
					}
				}
			}
			
			// Sent after the lock is released; handleEvent takes it again to dispatch.
			handleEvent(Event.poll, mPoller.getPollCountSec());
		}
		
	};
	
	/**
	 * Both discoverers share mANTDiscovererParent, so devices from either network end up in the
	 * same map.
	 */
	ANTDiscoveryManager2(Context context) {
		mContext = context;
		mANTDiscovererAntPlus = ANTChannelManagerDiscovery.createAntPlus(mANTDiscovererParent);
		mANTDiscovererShim = ANTChannelManagerDiscovery.createShimano(mANTDiscovererParent);
	}
	
	/**
	 * Add all currently discovered devices to the given set.
	 */
	public void getDiscoveredConnectionParams(Set<ConnectionParams> connectionParams) {
		// Copies under the lock so the caller never iterates the live map. The caller's set
		// receives the same parameter objects the map holds.
		synchronized (mustLock) {
			connectionParams.addAll(mustLock.discoveredCps.values());
		}
	}
	
	/**
	 * @return True if any network is wanted.
	 */
	public boolean isDiscovering() {
		// Reads the wanted set rather than the state, so this is true even while waiting for a
		// bind or resting.
		return ! mNetworkTypes.isEmpty();
	}

	/**
	 * Updates the wanted networks and puts a result code for each ANT network type into the given map.
	 */
	public void refreshDiscoveryState(Set<HardwareConnectorTypes.NetworkType> networkTypes,
			Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> discoveryResults) {
		// Non-ANT network types get no entry in discoveryResults. If ANT is unsupported, each ANT
		// type is marked HARDWARE_NOT_SUPPORTED and the wanted set ends up empty.
		final boolean antAvailable = ANTChecker.checkStatus(mContext).isSupported();
		
		// Clearing first means any network missing from the new request stops being wanted.
		mNetworkTypes.clear();
		
		for (HardwareConnectorTypes.NetworkType networkType : networkTypes) {
			final ANTNetworkType antNetworkType = ANTNetworkType.fromNetworkType(networkType);
			if (antNetworkType == null)
				continue;
			
			if (antAvailable) {
				mNetworkTypes.add(antNetworkType);
				discoveryResults.put(networkType, DiscoveryResult.DiscoveryResultCode.SUCCESS);
			} else {
				discoveryResults.put(networkType, DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED);
			}
		}
		
		final String nts = toString(mNetworkTypes);
		
		logger.i("refreshDiscoveryState ", nts);
		
		// Lets the current state start, switch or stop discovery for the new set before the
		// failure check below inspects the resulting state.
		handleEvent(Event.networks_changed);
		
		if (mNetworkTypes.size() > 0) {
			synchronized (mustLock) {
				// ANT scanning failed to start
				if (mustLock.state instanceof State_WaitForBind || (mustLock.state instanceof State_Recovering
						&& ((State_Recovering) mustLock.state).restTimeSec == 10)) {
					logger.e("refreshDiscoveryState start discovery failed");
					
					for (HardwareConnectorTypes.NetworkType networkType : networkTypes) {
						final ANTNetworkType antNetworkType = ANTNetworkType.fromNetworkType(networkType);
						if (antNetworkType == null)
							continue;
						
						discoveryResults.put(networkType, DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_ENABLED);
					}
					mNetworkTypes.clear();
					handleEvent(Event.networks_changed);
				}
			}
		}
	}
	
	/**
	 * Stops ANT discovery.
	 */
	public void shutdown() {
		// With the set emptied, Recovering and discovering states move to Ready. WaitForBind moves
		// to Ready once bound and finds nothing wanted.
		logger.i("shutdown");
		mNetworkTypes.clear();
		handleEvent(Event.networks_changed);
	}
	
	/**
	 * Called on mHandler's thread for each newly stored device.
	 */
	protected abstract void onDeviceDiscovered(ConnectionParams connectionParams);
	
	protected abstract void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi);
	
	protected abstract void onDiscoveredDeviceLost(ConnectionParams connectionParams);
	
	// ===========================================================================================
	// State
	// ===========================================================================================
	private abstract class State {
		
		/**
		 * Event handler which can switch states by calling other gotoXxx methods.
		 * 
		 * @return True if handled.
		 */
		abstract boolean handleEvent(Event event, Object... args);
		
		/**
		 * @return True if this state polls.
		 */
		abstract boolean polls();
		
		/**
		 * String explaining what state we're in.
		 */
		@Override
		public abstract String toString();
		
		/**
		 * Checks the service binding first, otherwise it parks in WaitForBind. If a discoverer
		 * fails to start, a 10-second rest follows, and the same network is retried afterwards.
		 * Always reports the event as handled.
		 */
		final boolean gotoNetworkNow(ANTNetworkType networkType) {
			if (!ANTService.isBound()) {
				logger.w("gotoNetworkNow", networkType, "ANTService not bound");
				return setState(new State_WaitForBind());
			}
			
			switch (networkType) {
			case ANT_PLUS:
				logger.i(">> DISC start AntPlus");
				if (mANTDiscovererAntPlus.start()) {
					setState(new State_AntPlus());
				} else {
					logger.e("gotoAntPlus start AntPlus FAILED");
					setState(new State_Recovering(10, ANTNetworkType.ANT_PLUS));
				}
				break;
			case SHIMANO:
				logger.i(">> DISC start Shim");
				if (mANTDiscovererShim.start()) {
					setState(new State_Shimano());
				} else {
					logger.e("gotoShim start Shim FAILED");
					setState(new State_Recovering(10, ANTNetworkType.SHIMANO));
				}
				break;
			default:
				Logger.assert_("Unexpected network type", networkType);
				break;
			}
			return true;
		}
		
		/**
		 * Goes through a 2-second Recovering rest, whose entry stops both discoverers, before the
		 * named network is started.
		 */
		final void gotoNetworkWithRest(ANTNetworkType networkType) {
			switch (networkType) {
			case ANT_PLUS:
				setState(new State_Recovering(2, ANTNetworkType.ANT_PLUS));
				break;
			case SHIMANO:
				setState(new State_Recovering(2, ANTNetworkType.SHIMANO));
				break;
			default:
				Logger.assert_("Unexpected network type", networkType);
				break;
			}
		}
		
		final boolean gotoReady() {
			return setState(new State_Ready());
		}
		
		/**
		 * Counts as handled; unexpected below returns false so the caller sees the event was not
		 * handled.
		 */
		final boolean ignore(Event event) {
			logger.v("handleEvent ignore", event);
			return true;
		}
		
		final boolean unexpected(Event event) {
			logger.i("handleEvent unexpected", event);
			return false;
		}
	}
	
	/**
	 * Idle state.
	 */
	private class State_Ready extends State {
		
		/**
		 * Ready does not poll, so a poll or discoveredCp here is unexpected.
		 */
		@Override
		boolean handleEvent(Event event, Object... args) {
			switch (event) {
			case state_entry:
				logger.i("handleEvent", event, "cleaning up"); // ensures off
				// Clears the device list without sending LOST for the removed entries.
				mustLock.discoveredCps.clear();
				mANTDiscovererAntPlus.stop();
				mANTDiscovererShim.stop();
				return true;
			case state_exit:
				return ignore(event);
			case networks_changed:
				// ANT+ is preferred when both networks are wanted; Shimano is reached later
				// through the discovering states' rotation.
				if (ANTDiscoveryManager2.this.isWanted(ANTNetworkType.ANT_PLUS)) {
					logger.i("handleEvent", event, "ant wanted");
					return gotoNetworkNow(ANTNetworkType.ANT_PLUS);
				} else if (ANTDiscoveryManager2.this.isWanted(ANTNetworkType.SHIMANO)) {
					logger.i("handleEvent", event, "shim wanted");
					return gotoNetworkNow(ANTNetworkType.SHIMANO);
				} else {
					// no networks wanted
					return ignore(event);
				}
			case discoveredCp:
			case poll:
				return unexpected(event);
			default:
				Logger.assert_("Unhandled event " + event + "in state", this);
				return false;
			}
		}
		
		@Override
		boolean polls() {
			return false;
		}
		
		@Override
		public String toString() {
			return "Ready";
		}
		
	}
	
	/**
	 * Recovering state - channel managers are stopped for a rest period before (re)starting.
	 * <p>
	 * Ends when <br>
	 * - restTimeSec passes <br>
	 * - networks_changed event with no networks wanted <br>
	 */
	private class State_Recovering extends State {
		
		/**
		 * Number of poll counts to wait. 10 marks a failed start, which refreshDiscoveryState
		 * checks for, and 2 marks a planned switch.
		 */
		final int restTimeSec;
		/**
		 * The network to start when the rest ends, checked before the wanted set.
		 */
		final ANTNetworkType networkType;
		
		private State_Recovering(int restTimeSec, ANTNetworkType networkType) {
			this.restTimeSec = restTimeSec;
			this.networkType = networkType;
		}

		
		@Override
		boolean handleEvent(Event event, Object... args) {
			switch (event) {
			case state_entry:
				logger.i("handleEvent", event, "cleaning up"); // ensures off
				mANTDiscovererAntPlus.stop();
				mANTDiscovererShim.stop();
				return true;
			case state_exit:
				return ignore(event);
			case networks_changed:
				// Wait on recovery
				if (mNetworkTypes.isEmpty()) {
					logger.i("handleEvent", event, "no networks got to ready");
					return gotoReady();
				} else {
					return ignore(event);
				}
			case discoveredCp:
				return unexpected(event);
			case poll:
				// For example, Recovering(2, SHIMANO) starts the Shimano discoverer on the poll
				// whose count reaches 2.
				if (mPoller.getPollCountSec() >= restTimeSec) {
					if (networkType != null) {
						logger.i("handleEvent", event, "networkType specified", networkType);
						return gotoNetworkNow(networkType);
					} else if (isWanted(ANTNetworkType.ANT_PLUS)) {
						logger.i("handleEvent", event, "networkType not specified - ant wanted");
						return gotoNetworkNow(ANTNetworkType.ANT_PLUS);
					} else if (isWanted(ANTNetworkType.SHIMANO)) {
						logger.i("handleEvent", event, "networkType not specified - shim wanted");
						return gotoNetworkNow(ANTNetworkType.SHIMANO);
					} else {
						logger.i("handleEvent", event, "networkType not specified - nothing wanted");
						return setState(new State_Ready());
					}
				}
				return true;
			default:
				Logger.assert_("Unhandled event " + event + "in state", this);
				return false;
			}
		}
		
		@Override
		boolean polls() {
			return true;
		}
		
		@Override
		public String toString() {
			return "Recovering";
		}
		
	}
	
	private abstract class State_Discovering extends State {
		
		/**
		 * Ids of distinct devices reported during this visit. A new state object is created on
		 * each entry, so the count starts from zero every time.
		 */
		final Set<String> cps = new HashSet<>();
				
		@Override
		boolean handleEvent(Event event, Object... args) {
			switch (event) {
			
			case state_entry:
				break;
			case state_exit:
				// Tweak sensitivity according to how many devices were discovered in this state.
				int cpCount = cps.size();
				if (cpCount < 10) {
					int newSensitivity = getDiscoverer().increaseSensitivity();
					logger.i("handleEvent", event, "cpCount", cpCount, "increaseSensitivity", newSensitivity);
				}
				else {
					int newSensitivity = getDiscoverer().decreaseSensitivity();
					logger.i("handleEvent", event, "cpCount", cpCount, "decreaseSensitivity", newSensitivity);
				}
				break;
			case discoveredCp:
				// args[0] is the cp.getId() passed by handleResult.
				cps.add((String)args[0]); // Used to tweak sensitivity on exit.
				return true;
			case networks_changed:
			case poll:
				
				// Once the poll count reaches getMaxTimeSec, the state moves on to the other
				// wanted network, restarts its own, or goes Ready. For example, with both networks
				// wanted, AntPlus switches to Shimano after 10 polls and Shimano switches back
				// after 4. If this network stops being wanted, it leaves at once whatever the
				// count.
				final boolean longEnough = mPoller.getPollCountSec() >= getMaxTimeSec();
				final ANTNetworkType thisNetworkType = getNetworkType();
				final boolean thisWanted = isWanted(thisNetworkType); // can switch this off anytime
				final ANTNetworkType otherNetworkType = getNextNetworkType(thisNetworkType);
				final boolean otherExists = otherNetworkType != null;
				
				logger.v("handleEvent", event, "longEnough=" + longEnough, "thisWanted=" + thisWanted, "otherNetworkType=" + otherNetworkType);
				
				if (longEnough && otherExists && thisWanted) {
					gotoNetworkWithRest(otherNetworkType);
				} else if (longEnough && otherExists && !thisWanted) {
					gotoNetworkWithRest(otherNetworkType); // skip this one
				} else if (longEnough && !otherExists && thisWanted) {
					// With only this network wanted, each lap ends in a 2-second rest and a
					// restart, which also applies a sensitivity step on exit.
					gotoNetworkWithRest(thisNetworkType); // carry on
				} else if (longEnough && !otherExists && !thisWanted) {
					gotoReady();
				} else if (!longEnough && otherExists && thisWanted)
				{ /* keep discovering */
				} else if (!longEnough && otherExists && !thisWanted) {
					gotoNetworkWithRest(otherNetworkType); // skip this one
				} else if (!longEnough && !otherExists && thisWanted)
				{ /* keep discovering */
				} else if (!longEnough && !otherExists && !thisWanted) {
					gotoReady();
				} else {
					Logger.assert_("Unexpected state combination", longEnough, thisWanted, otherExists);
				}
				
				return true;
				
			default:
				Logger.assert_("Unhandled event " + event + "in state", this);
				return false;
			}
			// state_entry and state_exit reach here after their breaks.
			return true;
		}
		
		@Override
		boolean polls() {
			return true;
		}
		
		/**
		 * How long MUST we remain in this state.
		 * 
		 * @return time in seconds.
		 */
		protected abstract long getMaxTimeSec();
		
		protected abstract ANTNetworkType getNetworkType();
		
		abstract ANTChannelManagerDiscovery getDiscoverer();
		
	}
	
	/**
	 * ANT+ network only for up to 10s.
	 * <p>
	 * Ends when 10s passes.
	 */
	private class State_AntPlus extends State_Discovering {
		
		@Override
		protected ANTNetworkType getNetworkType() {
			return ANTNetworkType.ANT_PLUS;
		}
		
		@Override
		ANTChannelManagerDiscovery getDiscoverer() {
			return mANTDiscovererAntPlus;
		}
		
		/**
		 * Ten poll counts before this state rotates away.
		 */
		@Override
		protected long getMaxTimeSec() {
			return 10;
		}
		
		@Override
		public String toString() {
			return "AntPlus";
		}
		
	}
	
	/**
	 * Shim network only for up to 4s.
	 * <p>
	 * Ends when 4s passes.
	 */
	private class State_Shimano extends State_Discovering {
		
		@Override
		protected ANTNetworkType getNetworkType() {
			return ANTNetworkType.SHIMANO;
		}
		
		@Override
		ANTChannelManagerDiscovery getDiscoverer() {
			return mANTDiscovererShim;
		}
		
		@Override
		protected long getMaxTimeSec() {
			// Four poll counts before this state rotates away.
			return 4;
		}
		
		@Override
		public String toString() {
			return "Shimano";
		}
		
	}
	
	/**
	 * Order matters: the old state's exit runs first so a discovering state adjusts its own
	 * discoverer with its own count. The poller is restarted or stopped before the new state's
	 * entry. Called from inside handleEvent while the lock is already held, which Java's reentrant
	 * monitors allow.
	 */
	private boolean setState(State state) {
		synchronized (mustLock) {
			mustLock.state.handleEvent(Event.state_exit);
			
			logger.i("setState", mustLock.state, "to", state);
			
			mustLock.state = state;
			
			logger.setPrefix(state.toString());
			
			if (state.polls()) {
				mPoller.restart();
			} else {
				mPoller.stop();
			}
			
			mustLock.state.handleEvent(Event.state_entry);
			
			return true;
		}
	}
	
	private class State_WaitForBind extends State {
		
		@Override
		boolean handleEvent(Event event, Object... args) {
			switch (event) {
			case state_entry:
			case state_exit:
			case networks_changed:
				return ignore(event);
			case discoveredCp:
				return unexpected(event);
			case poll:
				// Once bound, moves to Ready and replays networks_changed so networks requested
				// while waiting start now.
				if (ANTService.isBound()) {
					gotoReady(); // ready to start discovering
					ANTDiscoveryManager2.this.handleEvent(Event.networks_changed); // playing catch-up
				} else if ((mPoller.getPollCountSec() % 5) == 0) {
					logger.w("handleEvent", event, "still", this);
				}
				return true;
				
			default:
				Logger.assert_("Unhandled event " + event + "in state", this);
				return false;
			}
		}
		
		@Override
		boolean polls() {
			return true;
		}
		
		@Override
		public String toString() {
			return "WaitForBind";
		}
		
	}
	
	/**
	 * Including the sensor type's key keeps equal device numbers under different sensor types as
	 * separate entries.
	 */
	private static String createDeviceName(ANTSensorType antSensorType, int antDeviceNumber) {
		return antSensorType.getKey() + ":" + antDeviceNumber;
	}
	
	boolean isWanted(ANTNetworkType networkType) {
		return mNetworkTypes.contains(networkType);
	}
	
	/**
	 * Returns the other network only when it is wanted. Null tells the discovering states that
	 * there is nothing to rotate to.
	 */
	private ANTNetworkType getNextNetworkType(ANTNetworkType currentNetworkType) {
		switch (currentNetworkType) {
		case ANT_PLUS:
			return isWanted(ANTNetworkType.SHIMANO) ? ANTNetworkType.SHIMANO : null;
		case SHIMANO:
			return isWanted(ANTNetworkType.ANT_PLUS) ? ANTNetworkType.ANT_PLUS : null;
		default:
			return null;
		}
	}
	
	/**
	 * Every dispatch holds mustLock, so state handlers can read and write the map and call
	 * setState without further locking.
	 */
	private boolean handleEvent(Event event, Object... args) {
		synchronized (mustLock) {
			return mustLock.state.handleEvent(event, args);
		}
	}
	
	/**
	 * cp is the shared map object, so RSSI_CHANGED reads its rssi when the runnable runs, which
	 * may be newer than when it was posted.
	 */
	private void notifyDiscoveryResult(final NotifyType notifyType, final ANTSensorConnectionParams cp) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				switch (notifyType) {
				case DISCOVERED:
					onDeviceDiscovered(cp);
					break;
				case LOST:
					onDiscoveredDeviceLost(cp);
					break;
				case RSSI_CHANGED:
					onDiscoveredDeviceRssiChanged(cp, cp.getRssi());
					break;
				default:
					break;
				
				}
			}
			
		});
	}
	
	/**
	 * Joins each element's string form with single spaces and trims the trailing one. An empty set
	 * gives "[]".
	 */
	private static String toString(CopyOnWriteArraySet<ANTNetworkType> set) {
		String s = "[";
		for (ANTNetworkType networkType : set) {
			s += networkType + " ";
		}
		return s.trim() + "]";
	}

}
