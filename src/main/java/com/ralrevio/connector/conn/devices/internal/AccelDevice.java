/*
 * Turns the phone's built-in accelerometer into a device: init registers an Android sensor
 * listener, and each reading is split into the raw vector and a gravity-free part, which go with
 * the event timestamp to the AccelHelper. Capabilities the helper detects come back through
 * onNewCapabilityDetected and are relayed to the device's observer. The device always reports
 * itself connected, and disconnect removes the listener.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.AccelHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class AccelDevice extends BaseDevice implements CharacteristicHelper.Observer {

    private static final Logger logger = new Logger("AccelDevice");

    // LOW PASS FILTER
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        // Running gravity estimate, kept by the listener instance across events; it starts at
        // zero, so early readings only pull it up gradually.
        final float gravity[] = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            // alpha is calculated as t / (t + dT) with t : low-pass filter's time-constant, dT : event delivery rate
            final float alpha = 0.8f;

            // Isolate the force of gravity with the low-pass filter.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            // The raw reading is copied into a new array, so the helper gets values apart from the
            // event's own array.
            final float total[] = new float[3];
            total[0] = event.values[0];
            total[1] = event.values[1];
            total[2] = event.values[2];

            // Remove the gravity contribution with the high-pass filter.
            final float headWing[] = new float[3];
            // With alpha 0.8, a first event with z = 9.8 gives gravity[2] = 0.2 * 9.8 = 1.96 and
            // headWing[2] = 9.8 - 1.96 = 7.84; later events bring gravity closer to the steady
            // value.
            headWing[0] = event.values[0] - gravity[0];
            headWing[1] = event.values[1] - gravity[1];
            headWing[2] = event.values[2] - gravity[2];

            // mHelper is read from the outer instance when the event arrives, so it is set by then
            // even though it is declared below the listener.
            mHelper.onAccelerometerChanged(total, headWing, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    private final AccelHelper mHelper = new AccelHelper(this);

    public AccelDevice(Context context, AccelConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    //  Observer -------------------------------------------------------------------------------------------------------

    @Override
    public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
        // Relays the helper's callback to the device observer, adding this device as the source.
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    // BaseDevice ----------------------------------------------------------------------------------------------------

    @Override
    public void init() {
        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service or accelerometer ends init with an AssertionError instead of a
        // return.
        if (sm == null) {
            throw new AssertionError();
        }

        final Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel == null) {
            throw new AssertionError();
        }

        // The helper is registered before the listener, so it is in place when the first reading
        // arrives.
        registerHelper(mHelper);

        final AccelConnectionParams connectionParams = (AccelConnectionParams) getConnectionParams();
        // The value from the connection params is handed to Android as the sampling period.
        sm.registerListener(mSensorEventListener, accel, connectionParams.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        logger.i("disconnect");
        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(mSensorEventListener);
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Always CONNECTED, whatever init or disconnect did, so isConnected depends only on this
        // constant.
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    protected Logger L() {
        return logger;
    }

}
