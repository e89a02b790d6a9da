/*
 * Combined speed and cadence sensor: enables both flags in ANTDeviceBaseSpeedCadence, which
 * handles the data. It supplies a logger tagged with the device number, so log lines show which
 * paired sensor they come from.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Support Speed and Cadence (combined) sensor (SPEED_CADENCE)
 */
class ANTDeviceSpeedCadence extends ANTDeviceBaseSpeedCadence {
 
	private final Logger L;
	
	private static final boolean HAS_SPEED = true;
	private static final boolean HAS_CADENCE = true;

	public ANTDeviceSpeedCadence(Context context, ANTSensorConnectionParams connParams, BaseDevice.Observer observer) {
		super(context, connParams, observer, HAS_SPEED, HAS_CADENCE);
		L = new Logger("ANTDeviceSpeedCadence:" + connParams.getDeviceNumber());
	}

	@Override
	protected Logger L() {
		return L;
	}
}
