/*
 * GPS capability in which each Data holds a latitude and longitude fix with accuracy, altitude,
 * speed, bearing, satellite count, fix time, and distance accumulated over a period. Listener
 * receives each fix and a separate notice when accuracy is lost, and isGpsAccurate lets callers
 * poll accuracy instead.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface Gps extends Capability {

	public interface Data extends Capability.Data {
		
		public Distance getAccuracy();

		public double getLatitude();

		public double getLongitude();
		
		public Distance getAltitude();

		public Speed getSpeed();

		public Angle getBearing();

		public int getNumSats();

		/**
		 * The fix time is a separate value from the inherited getTime of the Data record.
		 */
		public TimeInstant getFixTime();
		
        public TimePeriod getAccumulationPeriod();

		public Distance getAccumulatedDistance();

	}

	public interface Listener {

        public void onGpsAccuracyLost();
        
		public void onGpsData(Data data);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);
	
	public boolean isGpsAccurate();

	public Data getGpsData();

}
