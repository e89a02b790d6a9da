/*
 * Generic speed capability in which each Data pairs instantaneous speed with the distance
 * accumulated over a stated period, polled with getSpeedData or pushed to Listener.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

public interface GenericSpeed extends Capability {

	public interface Data extends Capability.Data {

		Speed getSpeed();

        Distance getAccumulatedDistance();
	    
		TimePeriod getAccumulationPeriod();
	    
	}

	public interface Listener {

		public void onSpeedData(Data data);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public Data getSpeedData();

}
