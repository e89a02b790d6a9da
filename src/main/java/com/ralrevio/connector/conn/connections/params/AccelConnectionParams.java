/*
 * Describes the device's built-in accelerometer as a connection with a fixed product type, one
 * Accelerometer capability and a constant id. The create method uses the Android SensorManager to
 * check that a default accelerometer exists before it builds params. The JSON constructor restores
 * params with nothing beyond the InternalConnectionParams fields.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ConnectionParams} for the internal accelerometer
 */
public class AccelConnectionParams extends InternalConnectionParams {

    /**
     * Arrays.asList gives a fixed-size list, so this shared collection cannot grow or shrink.
     */
    private static final Collection<CapabilityType> CAPS = Arrays.asList(CapabilityType.Accelerometer);

    //-----------------
    // Constructor
    //

    public AccelConnectionParams(int instance) {
        // ID is always INTERNAL_ACCELEROMETER, see getId()
        super(SensorType.ACCEL, "ACCELEROMETER", instance);
    }

    protected AccelConnectionParams(JSONObject json) throws JSONException {
        super(json);
    }

    //----------
    // Methods
    //

    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_ACCELEROMETER;
    }

    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        return json;
    }

    //--------
    // Static
    //

    public static AccelConnectionParams create(Context context) {
        // Returns null when the sensor service or a default accelerometer is unavailable, so
        // callers must check the result; otherwise the instance passed is always 3.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null)
                return new AccelConnectionParams(3);
        }
        return null;
    }

    @Override
    public String toString() {
        return "AccelConnectionParams [" + super.toString() + "]";
    }

    @Override
    public String getId() {
        // The instance number plays no part in the id.
        return "INTERNAL_ACCELEROMETER";
    }

}
