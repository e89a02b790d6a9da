/*
 * Fakes GPS fixes for testing by moving along a fixed latitude at roughly constant speed from a
 * fixed start point, through an Android test location provider. start() registers and enables the
 * provider under the given name and queues the first tick on mHandler. Each tick rebuilds the
 * position from the time since start, then derives speed and a climbing, falling and level
 * elevation profile from the step since the previous tick, pushes the fix, and reschedules itself.
 * stop() removes the provider and cancels the tick. mContext doubles as the started flag, so every
 * other step checks it before touching the system service.
 */
package com.ralrevio.common.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.lang.reflect.Method;

/**
 *  Mocks following a race along a straight road
 */
public class MockLocationProvider {
	
	private static final Logger L = new Logger("MockLocationProvider");
	
	private static final String MOCK_LOCATION = "MOCK_LOCATION"; 

	private static final double LAT0 = -27.47468;
	private static final double LON0 = 153.030163;
	
	/**
	 * Nominal speed of the fake runner, turned into degrees of longitude per second by
	 * deltaLonDegPerSec.
	 */
	protected static final Speed APPROX_SPEED = Speed.fromKilometersPerHour(10);
	/**
	 * Interval between ticks of the runnable, in milliseconds when posted.
	 */
	protected static final TimePeriod POLL = TimePeriod.fromMilliseconds(1000);
	
	private String providerName;
	/**
	 * Non-null exactly between start() and stop(); pushLocation logs an error and does nothing
	 * while it is null.
	 */
	private Context mContext; // also used as started
	
	/**
	 * Only the first call after construction or stop() does anything, and it must run after
	 * mContext is set because release() and the tick both read it. The name becomes the provider
	 * that every pushed Location is tagged with.
	 */
	public void start(Context context, String name) {
		if (mContext == null) { 
			providerName= name; 
			L.i("start");
			mContext = context;
			
			// Removes any provider left under the same name before addTestProvider, with
			// missing-provider errors swallowed inside release().
			release();
						
			// ----------------------------------------------------------------
			// Enable the mock location provider for this application.
			// ----------------------------------------------------------------
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			final boolean requiresNetwork = false;
	        final boolean requiresSatellite = false;
	        final boolean requiresCell = false;
	        final boolean hasMonetaryCost = false;
	        final boolean supportsAltitude = false;
	        // Speed is advertised because each tick sets a computed speed; altitude is not
	        // advertised even though an elevation is pushed.
	        final boolean supportsSpeed = true;
	        final boolean supportsBearing = true;
	        final int powerRequirement = Criteria.POWER_LOW;
	        final int accuracy = Criteria.ACCURACY_FINE;
	        locationManager.addTestProvider(providerName, 
					                        requiresNetwork,
					                        requiresSatellite, 
					                        requiresCell, 
					                        hasMonetaryCost,
					                        supportsAltitude, 
					                        supportsSpeed, 
					                        supportsBearing,
					                        powerRequirement, 
					                        accuracy);
		    
			locationManager.setTestProviderEnabled(providerName, true);
		
			// startTimeMs anchors the longitude formula, while lastTimeMs and lastLocation seed
			// the first speed and elevation step.
			startTimeMs = System.currentTimeMillis();
			lastTimeMs = startTimeMs;
			lastLocation = newLocation(LAT0, LON0);
			mHandler.postDelayed(runnable, POLL.asMilliseconds());
		} else {
			L.e("start already started");
		}
	}


    /**
     * Builds a full fix stamped with the current wall-clock time and a fixed 30 m accuracy, then
     * hands it to the system as this provider's current location.
     */
    private void pushLocation(double lat, double lon, double elevMeters, double speedMps) {
    	if (mContext != null) {
	    	L.i("pushLocation", lat, lon, elevMeters, speedMps);
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	
	    	Location location = new Location(providerName);
	    	location.setLatitude(lat);
	    	location.setLongitude(lon);
	    	location.setAltitude(elevMeters);
	    	location.setTime(System.currentTimeMillis());
	    	location.setAccuracy(30);
	    	location.setSpeed((float) speedMps);
	    	
	    	// Call Location.makeComplete() via reflection where it exists
	    	try {
			    // getMethod throws NoSuchMethodException where makeComplete is absent; the catch
			    // below prints it and the fix is still pushed.
			    Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
			    if (locationJellyBeanFixMethod != null) {
		            locationJellyBeanFixMethod.invoke(location);
		        }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    	
			lm.setTestProviderLocation(providerName, location);
    	} else {
    		L.e("pushLocation not started", lat, lon);
    	}
	}
	
	/**
	 * Both steps tolerate there being nothing to remove, since each IllegalArgumentException is
	 * swallowed, so it is called before every start as well as on stop. It needs mContext to be
	 * non-null.
	 */
	private void release() {
		// ------------------------------------------------------------------------
		// Make sure to disconnect the mock location provider.
		// ------------------------------------------------------------------------
		try {
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			lm.removeTestProvider(providerName);
		} catch (IllegalArgumentException e) { }
		
		try {
			mContext.unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException e) { }
	}
	
	public void stop() {
		if (mContext != null) {
			L.i("stop");
			// release() runs before mContext is cleared because it uses mContext to reach the
			// LocationManager.
			release();
			mContext = null;
			// Cancels any tick already queued; a tick that runs anyway would still post, but
			// pushLocation drops the fix once mContext is null.
			mHandler.removeCallbacks(runnable);
		} else {
			L.i("stop already stopped");
		}
	}
	
	/**
	 * The no-argument android.os.Handler binds to the Looper of the thread that constructs this
	 * object, so ticks run on that thread, and construction needs a prepared Looper.
	 */
	private final Handler mHandler = new Handler();
	 
	Location lastLocation = null;
	
	long lastTimeMs;
	long startTimeMs;
	boolean elevationUp = false;
	double elevationMeters = 0;
	
	// Delta longitude in degrees over 1s at given speed.
	private double deltaLonDegPerSec(Speed speed) {
		// Scales metres per second by a fixed factor to give degrees per second; at 10 km/h, about
		// 2.78 m/s × 8.98e-6 ≈ 2.5e-5 degrees per second.
		return speed.asMetersPerSecond() * 8.98e-6;
	}
	
	private final Runnable runnable = new Runnable() {
		
		long pollCount = 0;
		
		@Override
		public void run() {
			// Longitude is computed from total time since start, not added to the previous value,
			// so late or skipped ticks do not accumulate drift.
			double deltaMs = System.currentTimeMillis() - startTimeMs;
			double lon = LON0 + (deltaMs/1000) * deltaLonDegPerSec(APPROX_SPEED);
			Location location = newLocation(LAT0, lon);
			Distance dist = Distance.fromMeters(Math.abs(location.distanceTo(lastLocation)));
			long currentTimeMs = System.currentTimeMillis();
			// Speed is the measured step distance over the real elapsed time, so it follows timer
			// jitter rather than exactly matching APPROX_SPEED.
			Speed speed = Speed.fromDistance(dist, TimePeriod.fromMilliseconds(currentTimeMs - lastTimeMs));
			
			Angle angle;
			
			// A 180-tick cycle: ticks 0–59 climb at +5°, 60–119 descend at −5°, and 120–179 are
			// level.
			final long modnPollCount = pollCount % 180;
			
			if (modnPollCount < 60) {
				angle = Angle.fromDegrees(+5);
			} else if (modnPollCount < 120) {
				angle = Angle.fromDegrees(-5);
			} else {
				angle = Angle.fromDegrees(0);
			}

			// Rise equals tan(angle) times the horizontal step; a 2.78 m step at +5° adds about
			// 0.0875 × 2.78 ≈ 0.24 m.
			double deltaElev = Math.tan(angle.asRadians()) * dist.asMeters();
			elevationMeters += deltaElev;
			
			pushLocation(LAT0, lon, elevationMeters, speed.asMps());
	    	
			mHandler.postDelayed(this, POLL.asMilliseconds());
			
			pollCount++;
			// Saved after pushing, so the next tick measures its distance and time from this fix.
			lastLocation = location;
			lastTimeMs = currentTimeMs;
		}
	};

	/**
	 * Builds a bare Location carrying only coordinates, used here for distanceTo; its provider
	 * string is just the two constants concatenated.
	 */
	static Location newLocation(double lat,double lon) {
		Location location = new Location("" + LAT0 + LON0);
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}
     
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	      String action = intent.getAction();
	      // Takes coordinates, speed and elevation from float extras, using 0 for any extra that
	      // is absent, and pushes them unchanged.
	      if (action.equals(MOCK_LOCATION)) {
	    	  float lon = intent.getFloatExtra("lon", 0);
	    	  float lat = intent.getFloatExtra("lat", 0);
	    	  float speedMps = intent.getFloatExtra("speed", 0);
	    	  float elevMeters = intent.getFloatExtra("elevation", 0); 
	    	  L.i("onReceive", MOCK_LOCATION, lat, lon, elevMeters, speedMps);
	          pushLocation(lat, lon, elevMeters, speedMps);
	      }
	    }
    };
	    
}
