/*
 * Describes the device's built-in temperature sensor as an internal connection, keyed by the
 * Android Sensor type constant it reads. The factory methods create and createAmbient ask
 * SensorManager for a default sensor of the plain or ambient temperature type. They return null
 * when either the service or the sensor is absent; otherwise they build params with that type and
 * 3 as txbytes. The id is derived from the sensor type, temperature is the only expected
 * capability, and the type round-trips through JSON under its own key.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class TempConnectionParams extends InternalConnectionParams {

    /**
     * An Android Sensor type constant, either Sensor.TYPE_TEMPERATURE or
     * Sensor.TYPE_AMBIENT_TEMPERATURE when built by the factory methods.
     */
    private final int tempSensorType;

    public TempConnectionParams(int tempSensorType, int txbytes) {
        super(HardwareConnectorTypes.SensorType.TEMP, "TEMPERATURE SENSOR", txbytes);
        this.tempSensorType = tempSensorType;

    }

    @Override
    public String getId() {
        // The id embeds the sensor type constant, so plain and ambient params get different ids
        // even though they share one product type. For example, Sensor.TYPE_AMBIENT_TEMPERATURE
        // (13) gives "INTERNAL_TEMPERATURE_13".
        return "INTERNAL_TEMPERATURE_" + tempSensorType;
    }

    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_TEMPERATURE;
    }

    public int getTempSensorType() {
        return tempSensorType;
    }

    @Override
    public String toString() {
        return "TempConnectionParams [" + super.toString() + "]";
    }

    /**
     * A fixed-size list shared by all instances. Calling add or remove on it throws
     * UnsupportedOperationException.
     */
    private static final Collection<Capability.CapabilityType> CAPS = Arrays.asList(new Capability.CapabilityType[]{Capability.CapabilityType.TemperatureCapability});

    @Override
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    //
    // JSON
    // 

    private static final String tempSensorTypeFN = "tempSensorType";

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject jCP = super.toJson();

        // Stored as a plain int so the JSON constructor can read it back with getInt.
        jCP.put(tempSensorTypeFN, tempSensorType);

        return jCP;
    }

    protected TempConnectionParams(JSONObject jsonRoot) throws JSONException {
        super(jsonRoot);

        // Throws JSONException if the key is missing or not numeric.
        tempSensorType = jsonRoot.getInt(tempSensorTypeFN);
    }

    /**
     * @return {@link TempConnectionParams} or null if not supported
     */
    public static TempConnectionParams create(Context context) {
        // getSystemService can return null, and that case is reported as "not supported".
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return null;
        }

        // The Sensor object only gates creation. The params keep the type constant, not the
        // Sensor.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        if (sensor == null) {
            return null;
        }

        return new TempConnectionParams(Sensor.TYPE_TEMPERATURE, 3);
    }

    /**
     * Does the same as create, but for the ambient temperature sensor type.
     */
    public static TempConnectionParams createAmbient(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return null;
        }

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (sensor == null) {
            return null;
        }

        return new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE, 3);
    }

}
