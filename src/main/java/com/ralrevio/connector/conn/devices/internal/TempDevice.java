/*
 * Reads an on-device Android temperature sensor and feeds each reading into a TempHelper. The
 * helper reports capability changes back through this device to the BaseDevice observer. init must
 * run before any readings flow: it resolves the sensor from the type in TempConnectionParams,
 * registers the helper, then subscribes the listener at the configured sample period. disconnect
 * unregisters that same listener. The connection state is fixed at CONNECTED, so isConnected
 * always returns true.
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
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

import java.util.Arrays;

public class TempDevice 
	extends BaseDevice
	implements CharacteristicHelper.Observer {
	
	private static final Logger logger = new Logger("TempDevice");
	
    @Override
    protected Logger L() {
        return logger;
    }

	/**
	 * Held in a field so that init and disconnect use the same listener instance, and
	 * unregistering removes exactly what init added.
	 */
	private final SensorEventListener mSensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			logger.v("onSensorChanged", Arrays.toString(event.values));
			// Only the first value is used and is treated as degrees Celsius. The event timestamp
			// is passed through unchanged in Android sensor time (nanoseconds).
			double temperatureCelsius = event.values[0];
			mHelper.onTempChanged(temperatureCelsius, event.timestamp);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	private final TempHelper mHelper;

	public TempDevice(Context context, TempConnectionParams connectionParams, BaseDevice.Observer observer) {
		super(context, connectionParams, observer);
		
		// The helper is given this device as its observer, so capability notifications arrive in
		// onNewCapabilityDetected.
		mHelper = new TempHelper(this);
	}

	@Override
	public boolean isConnected() {
		return getConnectionState().isConnected();
	}

	@Override
	public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
		// Forwards the notification with this device added as its source.
		getObserver().onNewCapabilityDetected(this, capabilityType);
	}

	@Override
	public void init() {
		SensorManager sensorService = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		
		// If there is no sensor service, or no default sensor of the requested type, init stops
		// with an AssertionError before registering anything.
		if (sensorService == null) {
			throw new AssertionError();
		}
		
		Sensor tempSensor = sensorService.getDefaultSensor(((TempConnectionParams)getConnectionParams()).getTempSensorType());
		if (tempSensor == null) {
			throw new AssertionError();
		}
		
		// Runs before the listener is attached, so no reading reaches mHelper until it has been
		// registered.
		registerHelper(mHelper);

		TempConnectionParams connectionParams = (TempConnectionParams) getConnectionParams();
		
		// The sample period goes to Android as the sampling-period argument, which is either
		// microseconds or one of the SENSOR_DELAY constants.
		sensorService.registerListener(mSensorEventListener, tempSensor, connectionParams.getSamplePeriod());
	}
	
	@Override
	public void disconnect() {
		logger.i("disconnect");
		SensorManager sensorService = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorService.unregisterListener(mSensorEventListener);
		
	}
	
	@Override
	public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
		return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
	}

}
