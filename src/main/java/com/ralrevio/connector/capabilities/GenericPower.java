/*
 * Generic power capability in which each Data pairs instantaneous power with the work accumulated
 * over a stated period, polled with getPowerData or pushed to Listener.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;

public interface GenericPower extends Capability {

	public interface Data extends Capability.Data {

		Power getPower();

        Work getAccumulatedWork();
	    
        TimePeriod getAccumulationPeriod();
	}

	public interface Listener {

		public void onPowerData(Data data);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public Data getPowerData();

}
