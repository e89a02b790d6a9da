package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;

/**
 * Deprecated; PressureCapability provides elevation and its calibration.
 */
@Deprecated
public interface Elevation extends Capability {

	public interface Data extends Capability.Data {

		public Distance getElevation();

	}

	public interface Listener {

		public void onElevationData(Data data);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public Data getElevationData();

	/***********************************************************
	 * Calibrate the reported elevation.
	 * <p>
	 * If the user enters in their altitude/elevation, use this method to calibrate the initial
	 * elevation offset during a ride.
	 * <p>
	 ***********************************************************/

	public boolean calibrateElevation(Distance altitude);

}
