/*
 * Speed-only sensor: passes speed enabled and cadence disabled to ANTDeviceBaseSpeedCadence, which
 * does all the work. It adds only a logger tagged with the ANT device number, so log lines
 * identify the sensor.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Support Bike Speed sensor (SPEED)
 */
class ANTDeviceSpeed extends ANTDeviceBaseSpeedCadence {
 
	private final Logger L;
	
	private static final boolean HAS_SPEED = true;
	private static final boolean HAS_CADENCE = false;

	public ANTDeviceSpeed(Context context, ANTSensorConnectionParams connParams, BaseDevice.Observer observer) {
		super(context, connParams, observer, HAS_SPEED, HAS_CADENCE);
		L = new Logger("ANTDeviceSpeed:" + connParams.getDeviceNumber());
	}

	@Override
	protected Logger L() {
		return L;
	}

}
