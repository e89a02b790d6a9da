/*
 * Identifies one ANT sensor by its ANT sensor type and device number, and also keeps a
 * transmission type. Params are built either directly, with the network type coming from the ANT
 * sensor type, or from JSON written by toJson. The ANT sensor type then drives the id, expected
 * capabilities and product type, while the transmission type feeds product detection, JSON and
 * toString.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ConnectionParams} for an ANT connection to an ANT sensor.
 */
public class ANTSensorConnectionParams extends ANTConnectionParams {

    private static final String KEY_ANT_SENSOR_TYPE_ID = "antSensorTypeSerialized";
    private static final String KEY_DEVICE_NUMBER = "deviceNumber";
    private static final String KEY_TRANSMISSION_TYPE = "transmissionType";

    /**
     * Transmission type which, combined with GENERIC_BIKE_POWER, indicates a KICKR.
     */
    private static final int KICKR_TRANSMISSION_TYPE = 0xA5;

    /**
     * Wildcard transmission type.
     */
    public static final int TRANSMISSION_TYPE_WILDCARD = 0;

    //---------
    // Members
    //

    private final ANTSensorType mAntSensorType;
    private final int mDeviceNumber;
    private final int mTransmissionType;

    //-----------------
    // Constructor
    //

    public ANTSensorConnectionParams(int deviceNumber,
                                     int transmissionType,
                                     String name,
                                     ANTSensorType antSensorType,
                                     SensorType sensorType) {
        // The network type passed up is read from the ANT sensor type, so callers cannot choose it
        // separately.
        super(antSensorType.getNetworkType(), sensorType, name, AntConnectionType.SENSOR);
        mAntSensorType = antSensorType;
        mDeviceNumber = deviceNumber;
        mTransmissionType = transmissionType;
    }

    @SuppressWarnings("ConstantConditions")
    protected ANTSensorConnectionParams(AntConnectionType antConnectionType,
                                        JSONObject json) throws JSONException {
        super(antConnectionType, json);
        final String antSensorTypeId = json.getString(KEY_ANT_SENSOR_TYPE_ID);
        // An unknown key maps to null and aborts the restore with a JSONException.
        final ANTSensorType antSensorType = ANTSensorType.fromKey(antSensorTypeId);
        if (antSensorType == null)
            throw new JSONException("Invalid antSensorTypeKey " + antSensorTypeId);
        mAntSensorType = antSensorType;
        // Required: org.json's getInt throws JSONException when the key is missing or not a
        // number, failing the whole restore.
        mDeviceNumber = json.getInt(KEY_DEVICE_NUMBER);

        int transmissionType = 0;
        try { // the transmission type may be missing, default to 0
            // A value that is present but not numeric also lands in the catch and becomes 0, the
            // wildcard value.
            transmissionType = json.getInt(KEY_TRANSMISSION_TYPE);
        } catch (JSONException ignore) {
        }
        mTransmissionType = transmissionType;
    }

    //----------
    // Methods
    //

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        ANTSensorConnectionParams other = (ANTSensorConnectionParams) obj;
        // Only sensor type and device number are compared, and hashCode uses the same fields;
        // transmission type is left out, so params that differ only in it are equal.
        if (mAntSensorType != other.mAntSensorType)
            return false;
        return mDeviceNumber == other.mDeviceNumber;
    }

    public ANTSensorType getAntSensorType() {
        return mAntSensorType;
    }

    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        return mAntSensorType.getRequiredCapabilityTypes();
    }

    public int getDeviceNumber() {
        return mDeviceNumber;
    }

    public int getTransmissionType() {
        return mTransmissionType;
    }

    private boolean isLikelyKickr() {
        // Both conditions must hold: the particular transmission type and a generic bike-power
        // product type for the ANT sensor type.
        return mTransmissionType == KICKR_TRANSMISSION_TYPE &&
                mAntSensorType.getGenericProductType() == ProductType.GENERIC_BIKE_POWER;
    }

    @Override
    public String getId() {
        // Network key, ANT sensor key and device number are joined by dashes, so device number
        // 12345 gives an id ending in -12345.
        return getNetworkType().getKey() + "-" + mAntSensorType.getKey() + "-" + getDeviceNumber();
    }

    @Override
    public int getAntId() {
        return getDeviceNumber();
    }

    @Override
    public ProductType getProductType() {
        // When both checks in isLikelyKickr hold, a special product type replaces the generic one;
        // otherwise the ANT sensor type decides.
        if (isLikelyKickr())
            return ProductType.WAHOO_KICKR;
        else
            return mAntSensorType.getGenericProductType();
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(KEY_ANT_SENSOR_TYPE_ID, mAntSensorType.getKey());
        json.put(KEY_DEVICE_NUMBER, mDeviceNumber);
        // Transmission type is written even though equality ignores it, so restored params keep
        // the value that the JSON constructor reads back.
        json.put(KEY_TRANSMISSION_TYPE, mTransmissionType);
        return json;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 31 * hash + mAntSensorType.hashCode();
        hash = 31 * hash + mDeviceNumber;
        return hash;
    }

    @Override
    public String toString() {
        return "ANTSensorConnectionParams [" +
                super.toString() +
                " devNum=" + mDeviceNumber +
                " trans=" + mTransmissionType +
                "]";
    }

}
