/*
 * Extends ANTDevice for sensors that may report speed, cadence or both, and records which in two
 * flags that appear only in the error log. Every access request fails straight away with a null
 * controller, so this class never receives one.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Base for ANT+ bike speed and speed/cadence sensors. The ANT+ plugin library used here has no
 * speed or cadence profile, so every access request is reported as failed and ANTDevice keeps
 * retrying through its recovering state.
 */
abstract class ANTDeviceBaseSpeedCadence extends ANTDevice {

    private final boolean mHasSpeed;

    private final boolean mHasCadence;

    protected ANTDeviceBaseSpeedCadence(Context context, ANTSensorConnectionParams connParams, BaseDevice.Observer observer,
                                        boolean hasSpeed, boolean hasCadence) {
        super(context, connParams, observer);
        mHasSpeed = hasSpeed;
        mHasCadence = hasCadence;
    }

    @Override
    protected void requestAccess(Context context) {
        L().e("requestAccess no ANT+ profile for speed", mHasSpeed, "cadence", mHasCadence);
        // Reports the outcome synchronously from inside requestAccess, with
        // DEPENDENCY_NOT_INSTALLED and DEAD as the result and state handed to ANTDevice.
        onRequestAccessResult(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
    }

}
