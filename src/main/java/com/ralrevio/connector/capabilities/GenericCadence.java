/*
 * Generic cadence capability in which each Data gives an instantaneous cadence rate and an integer
 * movement count accumulated over a reported period, polled or pushed to Listener.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

public interface GenericCadence extends Capability {

	public interface Data extends Capability.Data {

		public Rate getCadence();

		public int getAccumulatedMovements();
		
	    public TimePeriod getAccumulationPeriod();

	}

	public interface Listener {

		public void onCadenceData(Data data);

	}
	
	public void addListener(Listener listener);

	public void removeListener(Listener listener);


	public Data getCadenceData();

}
