/*
 * Turns DWE packets into temperature and pressure readings and, when a pressure is present, into
 * an elevation computed against a stored standard pressure. processPacket builds and caches
 * EnvironmentData, posts it to environment listeners and registers the Environment capability.
 * With a pressure it also derives the elevation through ElevationHelper, then caches, posts and
 * registers it. calibrateElevation takes the latest cached pressure and a known current elevation
 * and derives a new standard pressure. It keeps that value in memory and persists it, so later
 * elevations and later sessions use it. Cached readings and the standard pressure are shared under
 * the ML lock.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Elevation;
import com.ralrevio.connector.capabilities.Environment;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.util.threading.Handler;

import java.util.concurrent.CopyOnWriteArraySet;

public class DWE_Helper extends CharacteristicHelper implements Environment, Elevation {
    
	private static final Logger L = new Logger("DWE_Helper");
	
	private final CopyOnWriteArraySet<Elevation.Listener> mElevListeners = new CopyOnWriteArraySet<Elevation.Listener>();
	private final CopyOnWriteArraySet<Environment.Listener> mEnvListeners = new CopyOnWriteArraySet<Environment.Listener>();
    
    private final MustLock ML = new MustLock();
    
    /**
     * This class declares its own main-thread handler, and both notify methods here post through
     * it.
     */
    protected final Handler mCallbackHandler = Handler.main("DWE_Helper");
	
    /**
     * Implementation of {@link Environment.Data}
     *
     */
    private static class EnvironmentData extends CapabilityData implements Environment.Data {
    	
    	private final Temperature temperature;
    	private final Pressure pressure;

		public EnvironmentData(TimeInstant timestamp, Temperature tempe, Pressure pressure) {
			super(timestamp);
			this.temperature = tempe;
			this.pressure = pressure;			
		}

		@Override
		public Temperature getTemperature() {
			return temperature;
		}

		@Override
		public Pressure getPressure() {
			return pressure;
		}

		@Override public String toString() {
			return "EnvironmentData [tempe=" + temperature + " pressure=" + pressure + " " + getTimeMs() + "]";
		}
    	
    }
    
    /**
     * Implementation of {@link Elevation.Data}
     *
     */
    private static class ElevationData extends CapabilityData implements Elevation.Data {
    	
    	private final Distance elevation;

		public ElevationData(TimeInstant timestamp, Distance elevation) {
			super(timestamp);
			this.elevation = elevation;
		}
    	
		@Override
		public Distance getElevation() {
			return elevation;
		}

		@Override public String toString() {
			return "ElevationData [" + elevation + " " + getTimeMs() + "]";
		}
    	
    }
    
    
    /**
     * Every field is guarded by ML. savedStandardPressure stays null until it is loaded from
     * preferences or set by calibration.
     */
    private static class MustLock {
    	
    	Pressure savedStandardPressure;
		Environment.Data envData;
		Elevation.Data elevData;
    	
    }
    
    private final SharedPreferences mPrefs;
    
	public DWE_Helper(Context context, Observer observer) {
		super(observer);
		// The preference file name has no device part, so every instance reads and writes the same
		// stored standard pressure.
		mPrefs = context.getSharedPreferences("DWE_Helper", Context.MODE_PRIVATE);
	}

	// Interface Environment ///////////////////////////////////////////////////////////////////////
	
	@Override
	public void addListener(Environment.Listener listener) {
		mEnvListeners.add(listener);
	}

	@Override
	public void removeListener(Environment.Listener listener) {
		mEnvListeners.remove(listener);
	}

	@Override
	public Environment.Data getEnvironmentData() {
		synchronized (ML) {
			return ML.envData;
		}
	}
	
	// Interface Elevation /////////////////////////////////////////////////////////////////////////
	
	@Override
	public void addListener(Elevation.Listener listener) {
		mElevListeners.add(listener);
	}

	@Override
	public void removeListener(Elevation.Listener listener) {
		mElevListeners.remove(listener);
	}
	
	@Override
	public Elevation.Data getElevationData() {
		synchronized (ML) {
			return ML.elevData;
		}
	}
	
	@Override
	public boolean calibrateElevation(Distance currentElevation) {
		if (currentElevation == null) {
			// A null elevation is a caller error and throws, while missing sensor data is reported
			// by returning false.
			throw new IllegalArgumentException("currentElevation cannot be null");
		}
		
		L.i("calibrateElevation currentElevation=", currentElevation);
		
		// Fails until a DWE packet has arrived, or when the last one carried no pressure; nothing
		// is stored in that case.
		Environment.Data envData = getEnvironmentData();
		if (envData == null) {
			L.w("calibrateElevation cannot calibrate at this time (no env data)");
			return false;
		}
		
		Pressure currentPressure = envData.getPressure();
		if (currentPressure == null) {
			L.w("calibrateElevation cannot calibrate at this time (no pressure)");
			return false;
		}

		synchronized (ML) {
			// Set under ML, so the next packet's elevation uses the new value. It is also
			// persisted as a decimal string of newtons per square meter, which apply writes
			// asynchronously.
			ML.savedStandardPressure = ElevationHelper.calcStandardPressure(currentPressure, currentElevation);
			mPrefs.edit().putString("standardPressure", Double.toString(ML.savedStandardPressure.asNewtonPerMeterSquared())).apply();
			
			L.i("calibrateElevation new standardPressure=", ML.savedStandardPressure);
			
			return true;
		}
	}
	
	// Interface CharacteristicHelper //////////////////////////////////////////////////////////////

	@Override
	protected void clearListeners() {
		mEnvListeners.clear();
		mElevListeners.clear();
	}
	
	// Others //////////////////////////////////////////////////////////////////////////////////////
	
	private Pressure getSavedStandardPressure() {
		synchronized (ML) {
			// Lazy load: the first call reads the preference and falls back to the library default
			// written in the same unit. After that the in-memory value is used, and preferences
			// are read only once per instance.
			if (ML.savedStandardPressure == null) {
				// No savedStandardPressure - get it from prefs
				String savedStandardPressureStr = mPrefs.getString("standardPressure", Double.toString(ElevationHelper.DEFAULT_STD_PRESSURE.asNewtonPerMeterSquared()));
				double savedStandardPressure = Double.parseDouble(savedStandardPressureStr);
				ML.savedStandardPressure = Pressure.fromNewtonPerMeterSquared(savedStandardPressure);
			}
			return ML.savedStandardPressure;
		}
	}
	
	@Override
	public void processPacket(Packet p) {
		
		switch (p.getType()) {
		case DWE_Packet: {
			// The whole update runs under ML, so a getter never sees new environment data paired
			// with an elevation from an earlier packet. The nested getSavedStandardPressure call
			// re-enters the same monitor, which Java allows.
			synchronized (ML) {
				DWE_Packet dwePacket = (DWE_Packet) p;
				
				TimeInstant ti = p.getTime();
				
				Double tempeDC = dwePacket.getTemperature();
				// A missing temperature or pressure becomes a null field rather than skipping the
				// packet.
				Temperature tempe = tempeDC != null ? Temperature.fromDegreesCelcius(tempeDC.doubleValue()) : null;
				
				Double pressureNNNN = dwePacket.getPressure();
				Pressure pressure = pressureNNNN != null ? Pressure.fromNewtonPerMeterSquared(pressureNNNN) : null;
				
				ML.envData = new EnvironmentData(ti, tempe, pressure);
				notifyEnvironmentData(ML.envData);
				registerCapability(Capability.CapabilityType.Environment);
				
				// Without a pressure no elevation is computed, and the previously cached elevData
				// stays in place.
				if (pressure != null) {
					Distance elevation = ElevationHelper.calcElevationFromPresure(pressure, getSavedStandardPressure());
					ML.elevData = new ElevationData(ti, elevation);
					notifyElevationData(ML.elevData);
					registerCapability(Capability.CapabilityType.Elevation);
				}
			}
			break;
		}
		default: break;
		}
	}
	
	private void notifyElevationData(final Elevation.Data data) {
		L.v("notifyElevationData", data);
		
		if (mElevListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Elevation.Listener listener : mElevListeners) {
					listener.onElevationData(data);
				}
			}
		});
	}
	
	private void notifyEnvironmentData(final Environment.Data data) {
		L.v("notifyEnvironmentData", data);
		
		if (mEnvListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Environment.Listener listener : mEnvListeners) {
					listener.onEnvironmentData(data);
				}
			}
		});
	}
	
}
