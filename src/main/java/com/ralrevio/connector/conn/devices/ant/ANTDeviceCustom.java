/*
 * Adds nothing to ANTDevice beyond a separate base type; the constructor passes its arguments
 * straight through.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Base for ANT devices served by the connector's own profiles (ANTCustomPcc) over a raw ANT
 * channel rather than by an ANT+ plugin.
 */
public abstract class ANTDeviceCustom extends ANTDevice {

    /**
     * Protected, so only subclasses build it.
     */
    protected ANTDeviceCustom(Context context, ANTSensorConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

}
