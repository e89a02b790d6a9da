/*
 * Builds one Stack per network type when constructed, choosing a real stack or a StubStack from
 * hardware checks and feature flags, and routes the stacks' callbacks to discovery listeners and
 * to the app's Listener. Discovery is tracked as a set of (listener, network type) requests. Each
 * start or stop call edits that set and then calls refreshDiscoveryStates, which hands every stack
 * the union of requested types and drops requests whose stack reports failure. Hardware-state and
 * firmware callbacks reach the Listener through a dedicated Handler, while discovery callbacks are
 * called directly on the stack's calling thread. A non-null lock.context means initialized;
 * shutdown clears the stacks and that context, after which most calls log and return early.
 */
package com.ralrevio.connector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECmdQueue;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.btle.BTLEStack;
import com.ralrevio.connector.conn.stacks.internal.GPSStack;
import com.ralrevio.connector.conn.stacks.internal.InternalStack;
import com.ralrevio.connector.conn.stacks.internal.SIMStack;
import com.ralrevio.connector.conn.stacks.internal.StubStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.ant.AppInstallStatus;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.btle.BTLEChecker.BTLEStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Entry point for discovering and connecting to sensors.
 * Creates one {@link Stack} per {@link NetworkType} (BTLE, ANT, ANT_SHIMANO, GPS, INTERNAL, SIM), using a
 * {@link StubStack} where the hardware is not supported or the stack is disabled, and reports hardware state
 * changes and firmware update requirements to its {@link Listener}.
 */
public class HardwareConnector {

    /**
     * Single logger shared by every instance and by the anonymous observer.
     */
    private static final Logger logger = new Logger("HardwareConnector");

    private static final String VERSION = "1.7.3.0";

	/**
	 * Holder object that is both the monitor and the initialized flag: a non-null context means
	 * live, null means shut down. isInitialized, getApiVersion and shutdown all synchronize on it.
	 */
	private static class MustLock {
		Context context = null;

		MustLock() {
		}
	}

	/**
	 * One client's interest in one network type; a listener that asks for three types is held as
	 * three requests.
	 */
	private static class DiscoveryRequest {
		final DiscoveryListener listener;

		final NetworkType networkType;

		/**
		 * Ids this request's listener has already been sent onDeviceDiscovered for; Set.add
		 * returning false on a repeat id is what lets the RSSI path announce a device only once
		 * per request.
		 */
		final CopyOnWriteArraySet<String> onDeviceDiscoveredSent = new CopyOnWriteArraySet<>();

		private DiscoveryRequest(DiscoveryListener listener, NetworkType networkType) {
			this.listener = listener;
			this.networkType = networkType;
		}

		@Override
		public String toString() {
			return "DiscoveryRequest [" + networkType + " " + listener + "]";
		}

		/**
		 * Equality uses only listener and network type, so starting the same pair twice leaves the
		 * existing request, with its sent-id history, in the set.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			DiscoveryRequest that = (DiscoveryRequest) o;

			if (!listener.equals(that.listener))
				return false;
			return networkType == that.networkType;
		}

		@Override
		public int hashCode() {
			// Hash built from the same two fields as equals, keeping set lookups consistent with
			// it.
			int result = listener.hashCode();
			result = 31 * result + networkType.hashCode();
			return result;
		}
	}

	/**
	 * Copy-on-write set, so observer loops iterate a snapshot and a stopDiscovery made from inside
	 * a listener callback does not break the loop in progress.
	 */
	private final CopyOnWriteArraySet<DiscoveryRequest> mDiscoveryRequests = new CopyOnWriteArraySet<>();

    /**
     * Receives {@link HardwareConnectorEnums.HardwareConnectorState} changes and firmware update requirements.
     */
	public interface Listener {

		void onHardwareConnectorStateChanged(NetworkType network, HardwareConnectorEnums.HardwareConnectorState data);

        /**
         * ie: 1.1.0
         *
         */
        void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String recommendedVersion);

    }

    /**
     * Receives state and firmware callbacks, always posted through mCallbackHandler rather than
     * called inline.
     */
    private final Listener mListener;

    private final Handler mCallbackHandler = new Handler("HardwareConnector");

    /**
     * Single observer passed to every stack; it filters each event by the ConnectionParams network
     * type so listeners only hear about types they asked for.
     */
    private final Stack.Observer mStackObserver = new Stack.Observer() {

        @Override
        public void onDeviceDiscovered(ConnectionParams connectionParams) {
            logger.i("<< onDeviceDiscovered", connectionParams, mDiscoveryRequests.size(), "clients");

            // Only requests of the matching type are notified; a listener registered for BTLE and
            // ANT hears about a BTLE device once, through its BTLE request.
            for (DiscoveryRequest dr : mDiscoveryRequests) {
                if (dr.networkType != connectionParams.getNetworkType()) {
                    continue;
                }

                dr.listener.onDeviceDiscovered(connectionParams);
                // The id is recorded after notifying, so later RSSI updates for the same device do
                // not send a second onDeviceDiscovered.
                dr.onDeviceDiscoveredSent.add(connectionParams.getId());
            }
        }

        @Override
        public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
            logger.i("<< onDiscoveredDeviceLost", connectionParams, mDiscoveryRequests.size(), "clients");

            for (DiscoveryRequest dr : mDiscoveryRequests) {
                if (dr.networkType != connectionParams.getNetworkType()) {
                    continue;
                }

                dr.listener.onDiscoveredDeviceLost(connectionParams);
            }
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {
            for (DiscoveryRequest dr : mDiscoveryRequests) {
                if (dr.networkType != connectionParams.getNetworkType()) {
                    continue;
                }

                {   // First time through send the onDeviceDiscovered
                    String id = connectionParams.getId();
                    if (dr.onDeviceDiscoveredSent.add(id)) {
                        dr.listener.onDeviceDiscovered(connectionParams);
                    }
                }

                dr.listener.onDiscoveredDeviceRssiChanged(connectionParams, rssi);
            }
        }

        @Override
        public void onFirmwareUpdateRequired(Stack stack, final SensorConnection sensorConnection, final String currentVersion, final String recommendedVersion) {
            // Device has a firmware which is lower than recommended.
            // Let the caller decide what to do in response to that.
            logger.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);

            // Posted so the app's Listener runs on the connector's handler thread, not on
            // whichever stack thread reported the firmware.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onFirmwareUpdateRequired(sensorConnection, currentVersion, recommendedVersion);
                }
            });
        }

        // Lets a stack start or stop discovery itself through the same request tracking the public
        // methods use.
        @Override
        public DiscoveryResult startDiscovery(DiscoveryListener listener, NetworkType... networkTypes) {
            return HardwareConnector.this.startDiscovery(listener, networkTypes);
        }

        @Override
        public void stopDiscovery(DiscoveryListener listener) {
            HardwareConnector.this.stopDiscovery(listener);
        }

        @Override
        public void onHardwareStateChanged(Stack stack, final HardwareConnectorEnums.HardwareConnectorState hardwareState) {
            final NetworkType networkType = stack.getNetworkType();

            // Only NOT_SUPPORTED and NOT_ENABLED change discovery; any other state is just passed
            // on to the Listener.
            switch (hardwareState) {

                case HARDWARE_READY:
                    logger.i("<< onHardwareStateChanged", networkType, hardwareState);
                    break;

                case HARDWARE_NOT_SUPPORTED:
                case HARDWARE_NOT_ENABLED:
                    logger.e("<< onHardwareStateChanged", networkType, hardwareState, "clearing clients with stopDiscovery");
                    // Removes every request of this type and refreshes discovery, so clients are
                    // dropped rather than left waiting on a stack that cannot scan.
                    HardwareConnector.this.stopDiscovery(networkType);
                    break;

            }

            // Posted for every state, HARDWARE_READY included, after any discovery cleanup above
            // has run.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onHardwareConnectorStateChanged(networkType, hardwareState);
                }
            });
        }
    };

    /**
     * Network type to stack. ANT and ANT_SHIMANO may map to the same ANTStack instance, so loops
     * over values() can visit that instance twice. Emptied by shutdown, after which lookups return
     * null.
     */
    private final Map<NetworkType, Stack> mStacks = new HashMap<>();

	private final MustLock lock = new MustLock();

	public HardwareConnector(Context context, Listener listener) {
		// Started before any stack is built; shutdown stops it again.
		BTLECmdQueue.start();

		// The application context lives as long as the process, so holding it does not keep the
		// caller's Activity alive.
		context = context.getApplicationContext();
		lock.context = context;

		logger.i("construct SDK:          ", Build.VERSION.SDK_INT);
		logger.i("construct MANUFACTURER: ", Build.MANUFACTURER);
        logger.i("construct MODEL:        ", Build.MODEL);
		logger.i("construct API           ", getVersion());
		logger.i("construct APP:          ", context.getPackageName());
		// Package info is only logged; a missing package is logged and construction carries on.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			logger.i("construct APP.VER.NAME: ", packageInfo.versionName);
			logger.i("construct APP.VER.CODE: ", packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			logger.e("construct NameNotFoundException", e.getMessage());
			e.printStackTrace();
		}

		// Missing permissions are only logged, never thrown.
		checkPermissions(context);

		// Assigned before any stack exists, since stack callbacks post runnables that call it.
		mListener = listener;

		// BTLE checks
		BTLEStatus btleStatus = BTLEChecker.checkStatus(context);
		logger.i("construct BTLE Status", btleStatus);

		// ANT checks - status, library versions, then required and add-on services
		logger.i("construct ANT+ Status", ANTChecker.checkStatus(context));
		logger.v("construct ANT Library", "4.14.0");
		logger.v("construct ANT+ Library", "3.6.0");
		for (AppInstallStatus status : ANTChecker.getRequiredServicesStatus(context)) {
			logger.i("construct Required:", status.getName(context), status.getStoreId(), status.getVersion(context));
		}
		for (AppInstallStatus status : ANTChecker.getAddOnServicesStatus(context)) {
			logger.i("construct Optional Add-on:", status.getName(context), status.getStoreId(), status.getVersion(context));
		}

        //
        // BTLE
        //
        if (btleStatus.isSupported()) {
            // A real BTLE stack only when BTLEChecker reports support; otherwise a StubStack keeps
            // the map entry non-null.
            mStacks.put(NetworkType.BTLE, new BTLEStack(context, mStackObserver));
        } else {
            logger.e("construct creating StubStack for BTLE");
            mStacks.put(NetworkType.BTLE, new StubStack(context, NetworkType.BTLE, mStackObserver));
        }

        //
        // ANT
        //
		if (Features.isEnabled(Features.Type.DISABLE_ANT_STACK)) {
			logger.e("construct creating StubStack for ANT");
			mStacks.put(NetworkType.ANT, new StubStack(context, NetworkType.ANT, mStackObserver));

			logger.e("construct creating StubStack for ANT_SHIMANO");
			mStacks.put(NetworkType.ANT_SHIMANO, new StubStack(context, NetworkType.ANT_SHIMANO, mStackObserver));
		} else {
            ANTStack antStack = new ANTStack(context, mStackObserver);

			mStacks.put(NetworkType.ANT, antStack);

			if (Features.isEnabled(Features.Type.ENABLE_SHIMANO)) {
				// With Shimano enabled both entries share one ANTStack, so one stack serves both
				// network types.
				mStacks.put(NetworkType.ANT_SHIMANO, antStack);
			} else {
				logger.e("construct creating StubStack for ANT_SHIMANO");
				mStacks.put(NetworkType.ANT_SHIMANO, new StubStack(context, NetworkType.ANT_SHIMANO, mStackObserver));
			}
		}

        //
        // GPS
        //
        HardwareConnectorEnums.HardwareConnectorState gpsState = GPSStack.getHardwareState(context);
        // GPS support is checked statically before any GPSStack is created.
        if (gpsState.isSupported()) {
            mStacks.put(NetworkType.GPS, new GPSStack(context, mStackObserver));
        } else {
            logger.e("construct creating StubStack for GPS");
            mStacks.put(NetworkType.GPS, new StubStack(context, NetworkType.GPS, mStackObserver));
        }

        //
        // INTERNAL
        //
        mStacks.put(NetworkType.INTERNAL, new InternalStack(context, mStackObserver));

        //
        // SIM
        //
        mStacks.put(NetworkType.SIM, new SIMStack(context, mStackObserver));

		// Once construction finishes, reports each map entry's current state through the observer,
		// so the Listener gets an initial state and unusable stacks get their requests cleared.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Stack stack : mStacks.values()) {
					mStackObserver.onHardwareStateChanged(stack, stack.getHardwareState());
				}
			}
		});
	}

	/**
	 * Disconnects from all currently connected sensors
     */
	public void disconnectAllSensors() {
		// After shutdown mStacks is empty anyway, but the check gives a clear log line.
		if (!isInitialized()) {
			logger.e("disconnectAllSensors HardwareConnector is shutdown");
			return;
		}

        logger.i("disconnectAllSensors");

        for (Stack stack: mStacks.values()) {
            stack.disconnectAll();
        }
	}

	/**
	 * @return the version name of the application package.  If the HardwareConnector has been
	 * shutdown this method returns null.
	 */
	public String getApiVersion() {

		// Returns the host app's package versionName, not VERSION; holding the lock keeps shutdown
		// from nulling the context between the check and its use.
		try {
			synchronized (lock) {
				if (lock.context == null) { return null; }
				PackageInfo pInfo = lock.context.getPackageManager().getPackageInfo(lock.context.getPackageName(), 0);
				return pInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			logger.e("getApiVersion NameNotFoundException", e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Gets the set of connectionParams that this API is aware of from discovery
	 *
	 * @param connectionParams populates the set with all the connection params for all the sensors discovered so far
     */
	public void getDiscoveredConnectionParams(Set<ConnectionParams> connectionParams) {
        // Adds into the caller's set without clearing it, so entries already there stay; after
        // shutdown nothing is added.
        for (Stack stack : mStacks.values()) {
            stack.getDiscoveredConnectionParams(connectionParams);
        }
    }

    /**
     * Gets the set of connectionParams that this API is aware of from discovery
     *
     * @return the discovered connectionParams
     */
    public Collection<ConnectionParams> getDiscoveredConnectionParams() {
        // A fresh set per call, so callers may change the result freely.
        final Set<ConnectionParams> sensorsFound = new HashSet<>();
        getDiscoveredConnectionParams(sensorsFound);
        return sensorsFound;
    }

    /**
     * Gets the hardware state for a given network type sensor.
     * <p>
     * The hardware state could change at any time in response to another application or the OS itself.
     *
     * @param networkType
     * @return state in response to it hardware state
     */
	public HardwareConnectorEnums.HardwareConnectorState getHardwareConnectorState(NetworkType networkType) {
        // An unknown type, or any type after shutdown, reports NOT_SUPPORTED rather than null.
        Stack stack = mStacks.get(networkType);
        if (stack == null) {
            logger.e("getHardwareConnectorState no stack", networkType);
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        }

        return stack.getHardwareState();
    }

    public SensorConnection getSensorConnection(final ConnectionParams connectionParams) {
        NetworkType networkType = connectionParams.getNetworkType();
        // Returns null after shutdown or for a type with no stack.
        Stack stack = mStacks.get(networkType);

        if (stack == null) {
            logger.e("getSensorConnection no stack", networkType);
            return null;
        }

        return stack.getSensorConnection(connectionParams);
    }

    public SensorConnection getSensorConnection(String sensor_id) {
        // Returns the first match in HashMap iteration order, which is not fixed.
        for (Stack stack : mStacks.values()) {
            SensorConnection sensorConnection = stack.getSensorConnection(sensor_id);

            if (sensorConnection != null) return sensorConnection;
        }

        return null;
    }

    public Collection<SensorConnection> getSensorConnections() {
        // A new list per call, holding each stack entry's connections in map order.
        Collection<SensorConnection> sensorConnections = new ArrayList<>();

        for (Stack stack : mStacks.values()) {
            sensorConnections.addAll(stack.getSensorConnections());
        }

        return sensorConnections;
    }

    public boolean isDiscovering() {
        // True while any request is held, whatever state the stacks are in.
        return !mDiscoveryRequests.isEmpty();
    }

    public boolean isDiscovering(DiscoveryListener listener) {
        for (DiscoveryRequest dr : mDiscoveryRequests) {
            if (dr.listener.equals(listener)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDiscovering(NetworkType networkType) {
        for (DiscoveryRequest dr : mDiscoveryRequests) {
            if (dr.networkType.equals(networkType)) {
                return true;
            }
        }
        return false;
    }

	public boolean isDiscovering(DiscoveryListener listener, NetworkType networkType) {
		for (DiscoveryRequest dr : mDiscoveryRequests) {
			// Needs both the listener and the type to match one request.
			if (dr.listener.equals(listener) && dr.networkType == networkType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized so it agrees with shutdown's update of the same field.
	 */
	public boolean isInitialized() {
		synchronized (lock) {
			return lock.context != null;
		}
	}

	/**
	 * Use a receivers connection parameters to initialize a connection to a sensor.
	 *
	 * @param cp                                  the connection parameters of the sensor to connect to
	 * @param sensorConnectionListener the sensor's listener for handling connection events
	 * @return The wrapper class for handling the sensor's measurements and setting commands
	 */
	public SensorConnection requestSensorConnection(ConnectionParams cp, SensorConnection.Listener sensorConnectionListener) {
		logger.i("requestSensorConnection", cp);

        NetworkType networkType = cp.getNetworkType();
        Stack stack = mStacks.get(networkType);

        // Any missing stack is treated as shut down, since shutdown is what empties the map.
        if (stack == null) {
            throw new IllegalStateException("HardwareConnector is shutdown");
        }

        return stack.requestSensorConnection(cp, sensorConnectionListener);
	}

	public void shutdown() {
        // The whole teardown runs under the lock; a second call finds the context null, warns, and
        // returns.
        synchronized (lock) {
            if (lock.context == null) {
                logger.w("shutdown already shutdown");
                return;
            }

            logger.i("shutdown");

			for (Stack stack : mStacks.values()) {
                stack.shutdown();
            }

            // After clearing, lookups return null and the loops over stacks do nothing.
            mStacks.clear();

			lock.context = null;
		}

		// Reached only by the call that actually shut down, because a repeat call returns early.
		BTLECmdQueue.stop();
	}

	/**
	 * Initiate discovery for appropriate receivers on all network types.
	 *
	 * @param discoveryListener listen for discovered receivers based off the connection params found
	 */
	public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener) {
		// Asks for every network type; the feature-flag filter below decides which ones really get
		// requests.
		return startDiscovery(discoveryListener, NetworkType.VALUES);
	}

	/**
	 * Given a network type, initiate discovery for appropriate receivers.
	 *
	 * @param networkTypes   networkTypes to search for and receive notifications for.
	 * @param discoveryListener listen for discovered receivers based off the connection params found
	 */
	public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener, NetworkType... networkTypes) {
		// An empty type list makes no request and returns a default DiscoveryResult.
		if (networkTypes.length == 0) {
			logger.e("startDiscovery no networkTypes", discoveryListener);
			return new DiscoveryResult();
		}

        if (!isInitialized()) {
            logger.e("startDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString(networkTypes));
            return new DiscoveryResult();
        }

        logger.i("startDiscovery", discoveryListener, Arrays.toString(networkTypes));

        // Each type is checked against feature flags. For example, startDiscovery(l, BTLE, SIM)
        // with ENABLE_SIM_STACK off adds only the BTLE request.
        for (NetworkType networkType : networkTypes) {
			if (networkType.isSim() && !Features.isEnabled(Features.Type.ENABLE_SIM_STACK)) {
	            logger.i("startDiscovery SIM stack disabled");
			} else if (networkType.isAnt() && Features.isEnabled(Features.Type.DISABLE_ANT_STACK)) {
				logger.i("startDiscovery ANT stack disabled", networkType);
			} else if (networkType.isAntShimano() && !Features.isEnabled(Features.Type.ENABLE_SHIMANO)) {
				logger.i("startDiscovery SHIMANO disabled", networkType);
			} else if (networkType.isBtle() && Features.isEnabled(Features.Type.DISABLE_BTLE_STACK)) {
				logger.i("startDiscovery BTLE stack disabled");
            } else {
                // A request equal to one already held is not added again.
                mDiscoveryRequests.add(new DiscoveryRequest(discoveryListener, networkType));
            }
        }

        // The result is built from every stack's codes, not only those for the types just asked
        // for.
        return refreshDiscoveryStates();
	}

	public void stopDiscovery(NetworkType... networkTypes) {
        if (!isInitialized()) {
            logger.e("stopDiscovery HardwareConnector is shutdown", ToString.obj(networkTypes));
            return;
        }

        logger.i("stopDiscovery", ToString.obj(networkTypes));

        List<DiscoveryRequest> toRemove = new ArrayList<>();

        // Removes the requests of every listener for these types, not one listener's.
        for (NetworkType networkType : networkTypes) {
            for (DiscoveryRequest dr : mDiscoveryRequests) {
                if (dr.networkType == networkType) {
                    toRemove.add(dr);
                }
            }
        }

        for (DiscoveryRequest dr : toRemove) {
            logger.i("stopDiscovery removing discovery client", dr);
            mDiscoveryRequests.remove(dr);
        }

		refreshDiscoveryStates();
	}

	/**
	 * Gathers the union of requested types, lets every stack start or stop scanning from it, then
	 * drops the requests for any type whose code is a failure.
	 */
	private DiscoveryResult refreshDiscoveryStates() {
		Set<NetworkType> requestedNetworkTypes = new HashSet<>();

       	for (DiscoveryRequest dr : mDiscoveryRequests) {
            logger.d("refreshDiscoveryStates", dr);
       		requestedNetworkTypes.add(dr.networkType);
       	}

        Map<NetworkType, DiscoveryResultCode> resultCodes = new HashMap<>();

        for (Stack stack : mStacks.values()) {
            // Each stack sees the full requested set and writes its own codes into the shared map.
            stack.refreshDiscoveryState(requestedNetworkTypes, resultCodes);
        }

        for (Map.Entry<NetworkType, DiscoveryResultCode> entry : resultCodes.entrySet()) {
            NetworkType networkType = entry.getKey();
            DiscoveryResultCode discoveryResultCode = entry.getValue();
            if (!discoveryResultCode.success()) {
                logger.e("refreshDiscoveryStates", networkType, discoveryResultCode, "clearing clients with stopDiscovery");
                // This stopDiscovery calls refreshDiscoveryStates again, so stacks are refreshed
                // with the smaller set first. For example, with BTLE and ANT requested and ANT
                // failing, ANT's requests go, the nested pass runs with {BTLE}, and the result
                // returned still holds ANT's failure code.
                stopDiscovery(networkType);
            }
        }

        // Built from the first pass's codes, before any nested refresh.
        return new DiscoveryResult(resultCodes);
	}

	/**
	 * Destroy an active discovery
	 *
	 * @param discoveryListener The discovery listener to search to destroy.
	 */
	public void stopDiscovery(DiscoveryListener discoveryListener, NetworkType... networkTypes) {
		if (!isInitialized()) {
			logger.e("stopDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString(networkTypes));
			return;
		}

		logger.i("stopDiscovery", discoveryListener, Arrays.toString(networkTypes));

        List<DiscoveryRequest> toRemove = new ArrayList<>();

        // Removes only this listener's requests for the given types; with no types nothing is
        // removed, but discovery is still refreshed.
        for (NetworkType networkType : networkTypes) {
            for (DiscoveryRequest dr : mDiscoveryRequests) {
                if (dr.listener.equals(discoveryListener) && dr.networkType == networkType) {
                    toRemove.add(dr);
                }
            }
        }

        for (DiscoveryRequest dr : toRemove) {
            mDiscoveryRequests.remove(dr);
        }

		refreshDiscoveryStates();
	}

    public void stopDiscovery() {
        if (!isInitialized()) {
            logger.e("stopDiscovery HardwareConnector is shutdown");
            return;
        }

        logger.i("stopDiscovery");

        // Every client is dropped, and the refresh below gives stacks an empty requested set.
        mDiscoveryRequests.clear();

        refreshDiscoveryStates();
    }

    public void stopDiscovery(DiscoveryListener discoveryListener) {
        if (!isInitialized()) {
            logger.e("stopDiscovery HardwareConnector is shutdown", discoveryListener);
            return;
        }

        logger.i("stopDiscovery", discoveryListener);

        List<DiscoveryRequest> toRemove = new ArrayList<>();

        // Removes this listener's requests for every network type.
        for (DiscoveryRequest dr : mDiscoveryRequests) {
            if (dr.listener.equals(discoveryListener)) {
                toRemove.add(dr);
            }
        }

        for (DiscoveryRequest dr : toRemove) {
            mDiscoveryRequests.remove(dr);
        }

        refreshDiscoveryStates();
    }

	private static void checkPermissions(Context context) {
		// The list depends on SDK_INT: at 23 and above five permissions are checked, below it six,
		// adding ACCESS_FINE_LOCATION.
		String permissions[] = Build.VERSION.SDK_INT >= 23 ?
				new String[]{
						Manifest.permission.BLUETOOTH,
						Manifest.permission.BLUETOOTH_ADMIN,
						Manifest.permission.WAKE_LOCK,
						Manifest.permission.INTERNET,
						Manifest.permission.ACCESS_NETWORK_STATE,
				} :
				new String[]{
						Manifest.permission.BLUETOOTH,
						Manifest.permission.BLUETOOTH_ADMIN,
						Manifest.permission.WAKE_LOCK,
						Manifest.permission.INTERNET,
						Manifest.permission.ACCESS_NETWORK_STATE,
						Manifest.permission.ACCESS_FINE_LOCATION,
				};

        for (String permission : permissions) {
            // Each missing permission is only logged as a warning.
            if (AppEnv.hasPermission(context, permission)) {
                logger.v("checkPermissions", permission, "OK");
            } else {
                logger.e("checkPermissions WARNING missing permission", permission, "some features may not work correctly!");
            }
        }
    }

    /**
     * @return a string that represents the full API version number.
     */
    public String getVersion() {
        // A constant that still works after shutdown, unlike getApiVersion.
        return VERSION;
    }
}
