/*
 * Reads the phone's pressure sensor: init registers an Android sensor listener, and each reading,
 * in hPa, is written with its timestamp to a DataLogger and then handed to the BaromHelper.
 * Capabilities the helper detects are relayed to the device's observer with this device as the
 * source. The device always reports itself connected; disconnect removes the listener and
 * unregisters the data logger.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralrevio.common.log.DataLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class BaromDevice extends BaseDevice implements CharacteristicHelper.Observer {

    private static final Logger logger = new Logger("BaromDevice");

    /**
     * Registered when the device is built, with a time and an hPa column; disconnect unregisters
     * it.
     */
    private final DataLogger dataLogger = DataLogger.register("BaromDevice", "time", "hPa");

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // For a pressure sensor, Android puts atmospheric pressure in hPa in values[0].
            final float hPa = event.values[0];
            // Each sample is logged before the helper sees it.
            dataLogger.write(event.timestamp, hPa);
            mHelper.onPressureChanged(hPa, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    private final BaromHelper mHelper = new BaromHelper(this);

    public BaromDevice(Context context, BaromConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public void init() {
        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) {
            throw new AssertionError();
        }

        // The helper is registered before the sensor lookup, so it stays registered even if the
        // lookup below ends init with an AssertionError.
        registerHelper(mHelper);

        final Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (sensor == null) {
            throw new AssertionError();
        }
        final BaromConnectionParams connectionParams = (BaromConnectionParams) getConnectionParams();
        // The value from the connection params is handed to Android as the sampling period.
        sm.registerListener(mSensorEventListener, sensor, connectionParams.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        logger.i("disconnect");
        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(mSensorEventListener);
        // Unlike the listener, the DataLogger was registered at construction, not in init.
        DataLogger.unregister(dataLogger);
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Always CONNECTED, so isConnected below never varies.
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    //  Observer -------------------------------------------------------------------------------------------------------

    @Override
    public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    // BaseDevice ----------------------------------------------------------------------------------------------------

    @Override
    protected Logger L() {
        return logger;
    }

}
