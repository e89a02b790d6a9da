/*
 * Turns temperature readings from incoming DWE packets into timestamped temperature data, and
 * keeps at most one new reading every five seconds. processPacket pulls the temperature out of a
 * packet and passes it to onTempChanged. Holding the ML lock, onTempChanged replaces the cached
 * data only when there is none yet or the cached reading is at least five seconds old. It then
 * registers the temperature capability and notifies every listener. getTemperatureData returns the
 * last cached value under the same lock, or null before the first reading.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.TemperatureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TempHelper extends CharacteristicHelper implements TemperatureCapability {
	
	static private final Logger L = new Logger("TempHelper");
	
	/**
	 * A CopyOnWriteArraySet lets listeners be added or removed while notifyTemperatureData is
	 * iterating, and a listener added twice is stored once.
	 */
	final Set<TemperatureCapability.Listener> mListeners = new CopyOnWriteArraySet<TemperatureCapability.Listener>();
	
	public TempHelper(Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public Data getTemperatureData() {
		synchronized (ML) {
			return ML.data;
		}
	}

	@Override
	public void processPacket(Packet packet) {
		switch (packet.getType()) {
		case DWE_Packet:
			// A null temperature means the packet carries no reading, so it is dropped and the
			// cached data stays as it is.
			final Double tempDegreesCelsius = ((DWE_Packet) packet).getTemperature(); 
			
			if (tempDegreesCelsius != null) {
				// System.nanoTime gives a monotonic timestamp, which is stored next to the
				// wall-clock TimeInstant set in onTempChanged.
				onTempChanged(tempDegreesCelsius, System.nanoTime());
			}
			
			break;

		default:
			break;
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
	
	private void notifyTemperatureData(Data data) {
		L.v("notifyTemperatureData", data);
		for (Listener listener : mListeners) {
			listener.onTemperatureData(data);
		}
	}
    
	@Override
	protected void clearListeners() {
		mListeners.clear();
	}
	
	// ////////////////////////////////////////////////////////////////////
	// MUST LOCK all methods below this line
	// ////////////////////////////////////////////////////////////////////
	
	private static class MustLock {
		Data data = null;
	}
	
	private final MustLock ML = new MustLock();
	
	public void onTempChanged(double tempDegreesCelsius, long timeNs) {
		synchronized (ML) {
			// Example: readings arrive at 0 s, 3 s and 6 s. The first is stored. The second is
			// dropped because its age is 3 s. The third replaces the first because its age is 6 s,
			// which is at least 5.
			boolean dataExpired = ML.data == null || ML.data.getTime().getAge().asSeconds() >= 5;
			if (dataExpired) {
				ML.data = new TemperatureCapabilityData(TimeInstant.now(), Temperature.fromDegreesCelcius(tempDegreesCelsius), timeNs);
				registerCapability(Capability.CapabilityType.TemperatureCapability);
				// Listeners run while ML is held, so another thread calling getTemperatureData
				// waits until every listener has returned.
				notifyTemperatureData(ML.data);
			}
		}
	}
	
	/**
	 * Holds an immutable snapshot: both fields are final and set only in the constructor.
	 */
	private static class TemperatureCapabilityData extends CapabilityData implements Data {
		private final Temperature temperature;
		private final long timeNs;
		
		public TemperatureCapabilityData(TimeInstant timestamp, Temperature temp, long timeNs) {
			super(timestamp);
			this.temperature = temp;
			this.timeNs = timeNs;
		}
		
		@Override
		public String toString() {
			return "TemperatureCapabilityData [" + temperature + "]";
		}

		@Override
		public Temperature getTemperature() {
			return temperature;
		}

		@Override
		public long getTimeNs() {
			return timeNs;
		}
	}
}
