/*
 * Registers for GPS location updates with the platform LocationManager and turns each fix into two
 * snapshots: a speed reading and a full location record. Both are stored under the mMustLock lock,
 * so the getters return the latest values. They are then delivered to two separate listener sets
 * through Runnables posted to mCallbackHandler rather than called inline. start and stop bracket
 * the registration, with the stored context serving as the started flag, and stop also drops every
 * registered listener.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.util.threading.Handler;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A simple device connector for the embedded GPS device.
 * 
 * Knows nothing of Wahoo device capabilities, hence just provides basic GPS data.
 * 
 */
public class GpsConnector implements SpeedProvider {

	private static final Logger L = new Logger("GpsConnector");

	// **********************************************************************
	// Public Listener API
	// **********************************************************************

	public interface Listener {
		void onGpsData(GpsConnector.Data data);
	}

	public void addListener(GpsConnector.Listener listener) {
		mGpsDataListeners.add(listener);
	}

	public void removeListener(GpsConnector.Listener listener) {
		mGpsDataListeners.remove(listener);
	}

	/**
	 * Copy-on-write, so listeners can be added or removed while a posted Runnable iterates. Each
	 * delivery walks the set as it is when the Runnable runs, not as it was when the fix arrived.
	 */
	private final CopyOnWriteArraySet<Listener> mGpsDataListeners = new CopyOnWriteArraySet<Listener>();

	private void notifyGpsData(final GpsConnector.Data data) {
		L.v("notifyGpsData", data);

		// Skips posting when nobody listens. A listener added after this check misses this fix but
		// can still read it through the getter.
		if (mGpsDataListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			public void run() {
				for (Listener listener : mGpsDataListeners) {
					listener.onGpsData(data);
				}
			}
		});
	}

	public GpsConnector.Data getGpsData() {
		synchronized (mMustLock) {
			// Null until the first fix arrives, and stop does not clear it, so it keeps the last
			// fix.
			return mMustLock.gpsData;
		}
	}

	// **********************************************************************
	// Public SpeedProvider API
	// **********************************************************************

	@Override
	public void addListener(SpeedProvider.Listener listener) {
		mSpeedProviderListeners.add(listener);
	}

	@Override
	public void removeListener(SpeedProvider.Listener listener) {
		mSpeedProviderListeners.remove(listener);
	}

	@Override
	public SpeedProvider.Data getSpeedData() {
		synchronized (mMustLock) {
			return mMustLock.gpsSpeedData;
		}
	}

	private final CopyOnWriteArraySet<SpeedProvider.Listener> mSpeedProviderListeners = new CopyOnWriteArraySet<SpeedProvider.Listener>();

	private void notifyGpsSpeedData(final SpeedProvider.Data data) {
		L.v("notifyGpsSpeedData", data);

		if (mSpeedProviderListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			public void run() {
				for (SpeedProvider.Listener listener : mSpeedProviderListeners) {
					listener.onSpeedData(data);
				}
			}
		});
	}

	// **********************************************************************
	// Private Member Data
	// **********************************************************************

	private final Handler mCallbackHandler = new Handler(L.getTag());

	/**
	 * Holds the started flag and the latest snapshots, and every access shown goes through a
	 * synchronized block on this instance.
	 */
	private static class MustLock {
		Context context;
		GpsConnector.Data gpsData;
		SpeedProvider.Data gpsSpeedData;
	}

	private final MustLock mMustLock = new MustLock();

	// **********************************************************************
	// Public API
	// **********************************************************************

	/**
	 * Start tracking GPS.
	 */
	public void start(Context context) {
		L.i("start");

		// A second start while already started does nothing, even with a different context. The
		// listener is registered inside the lock, and the context is kept only once it is.
		synchronized (mMustLock) {
			if (mMustLock.context != null)
				return;

			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// A minimum time and distance of 0 ask for every update the GPS provider produces.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
			mMustLock.context = context;
		}
	}

	/**
	 * Stop tracking GPS.
	 */
	public void stop() {
		L.i("stop");

		synchronized (mMustLock) {
			if (mMustLock.context == null)
				return;

			// Uses the context stored by start, not a new one from the caller.
			LocationManager lm = (LocationManager) mMustLock.context.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(mLocationListener);

			mMustLock.context = null;
			// Listeners are cleared on stop, so callers must register again after a later start.
			mGpsDataListeners.clear();
			mSpeedProviderListeners.clear();
		}
	}

	// **********************************************************************
	// Private GPS Logic
	// **********************************************************************

	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			synchronized (mMustLock) {
				final Speed speed = Speed.fromMetersPerSecond(location.getSpeed());
				L.d("onLocationChanged", location, speed);

				// Both snapshots share one timestamp taken when the callback runs, not the fix
				// time carried by the Location.
				final TimeInstant timestamp = TimeInstant.now();

				mMustLock.gpsSpeedData = new SpeedProvider.Data(timestamp, speed);
				// Listeners are called later from the posted Runnable, so they run outside this
				// synchronized block.
				notifyGpsSpeedData(mMustLock.gpsSpeedData);

				mMustLock.gpsData = new GpsConnector.Data(timestamp, location);
				notifyGpsData(mMustLock.gpsData);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	// **********************************************************************
	// Public GPS DATA
	// **********************************************************************

	public static class Data extends CapabilityData {
		private final Location location;
		private final GeoLocation geoLocation;

		/**
		 * geoLocation is converted once here, while accuracy and speed are read from the Location
		 * on each call.
		 */
		public Data(TimeInstant timestamp, Location location) {
			super(timestamp);
			this.location = location;
			this.geoLocation = GeoLocation.fromAndroidLocation(location);
		}

		public Location getLocation() {
			return this.location;
		}

		public Distance getAccuracy() {
			return Distance.fromMeters(this.location.getAccuracy());
		}

		public Speed getSpeed() {
			return Speed.fromMps(this.location.getSpeed());
		}

		public GeoLocation getGeoLocation() {
			return geoLocation;
		}

		/**
		 * Compares in meters and counts equality as accurate: an accuracy of 10 m passes a limit
		 * of 10 m.
		 */
		public boolean isAccurate(Distance value) {
			return this.location.getAccuracy() <= value.asMeters();
		}
	}
}
