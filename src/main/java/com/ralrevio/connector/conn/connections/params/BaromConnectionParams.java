/*
 * Connection parameters for the device's built-in pressure sensor, reporting only the pressure
 * capability under a fixed product type and id. create asks the system sensor service whether a
 * pressure sensor exists before building an instance. The JSON constructor is the path
 * ConnectionParams.deserialize takes for internal barometer entries.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BaromConnectionParams extends InternalConnectionParams {

    /**
     * Fixed-size single-entry list. ConnectionParams.getCapabilities copies it into a new set
     * before adding stored capabilities, so the shared list is not changed there.
     */
    private static final Collection<CapabilityType> CAPS = Arrays.asList(
            CapabilityType.PressureCapability
    );

    protected BaromConnectionParams(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public BaromConnectionParams(int antId) {
        super(SensorType.BAROM, "BAROMETER", antId);
    }

    //******************************************************************
    // InternalConnectionParams Implementation
    //******************************************************************

    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_BAROMETER;
    }

    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    /**
     * Returns null when the sensor service is unavailable or reports no default pressure sensor,
     * so callers must check the result.
     */
    @Nullable
    public static BaromConnectionParams create(Context context, int antId) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            return new BaromConnectionParams(antId);
        } else {
            return null;
        }
    }

    //******************************************************************
    // Object Overrides
    //******************************************************************

    @Override
    public String toString() {
        return "BaromConnectionParams [" + super.toString() + "]";
    }

    /**
     * A constant id means every barometer instance reads and writes the same CapabilityStore
     * preferences file, which is named from this id.
     */
    @Override
    public String getId() {
        return "INTERNAL_BAROMETER";
    }

}
