/*
 * Heart-rate capability in which each Data gives the current rate, the average rate, an integer
 * bpm and accumulated beats over a period. Beat counts and periods come in two forms, and
 * resetHeartrateData is matched by the onHeartrateDataReset callback.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

public interface Heartrate extends Capability {

	public interface Data extends Capability.Data {

		public Rate getHeartrate();

		public int getHeartrateBpm();

		public Rate getAvgHeartrate();

		public double getAccumulatedBeats();

		public float getAccumBeatCount();
		
        public TimePeriod getAccumulationPeriod();
        
		public TimePeriod getAccumBeatCountPeriod();

	}

	public interface Listener {

		public void onHeartrateData(Data data);

		public void onHeartrateDataReset();
		
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public Data getHeartrateData();

	public void resetHeartrateData();

}
