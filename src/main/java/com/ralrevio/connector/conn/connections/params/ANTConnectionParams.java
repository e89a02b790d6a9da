/*
 * Base ConnectionParams for ANT links that adds an AntConnectionType to the fields kept by
 * ConnectionParams. That type takes part in equality, hashing and JSON output. The static create
 * reads the type back from JSON to choose the concrete subclass, which is
 * ANTSensorConnectionParams for the one constant. Restored params then pass through a migration
 * step that may rebuild them.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for ANT connections.
 */
public abstract class ANTConnectionParams extends ConnectionParams {

    public enum AntConnectionType {

        SENSOR("SENSOR");

        /**
         * Cached once because values() returns a fresh array copy on each call; fromKey scans this
         * array.
         */
        public static final AntConnectionType[] VALUES = values();

        private final String key;

        AntConnectionType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Linear match on the stored key string; an unknown or null key matches nothing and yields
         * null, which create turns into a JSONException.
         */
        public static AntConnectionType fromKey(String key) {
            for (AntConnectionType e : VALUES) {
                if (e.getKey().equals(key)) return e;
            }
            return null;
        }

    }

    private static final String KEY_ANT_CONNECTION_TYPE_ID = "antConnectionTypeId";

    //---------
    // Members
    //

    private final AntConnectionType mAntConnectionType;

    //-----------------
    // Constructor
    //

    protected ANTConnectionParams(AntConnectionType antConnectionType, JSONObject json) throws JSONException {
        super(json);
        mAntConnectionType = antConnectionType;
    }

    protected ANTConnectionParams(NetworkType networkType,
                                  SensorType sensorType,
                                  String name,
                                  AntConnectionType antConnectionType) {
        super(networkType, sensorType, name);
        mAntConnectionType = antConnectionType;
    }

    //----------
    // Methods
    //

    @Override
    public boolean equals(Object obj) {
        // Superclass fields are compared first, then the exact runtime class, so params of two
        // different subclasses never compare equal even when the shared fields and type match.
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        ANTConnectionParams other = (ANTConnectionParams) obj;
        if (mAntConnectionType != other.mAntConnectionType)
            return false;
        return true;
    }

    public AntConnectionType getAntConnectionType() {
        return mAntConnectionType;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Uses the same fields as equals, so equal params always hash alike.
        hash = 31 * hash + mAntConnectionType.hashCode();
        return hash;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Stores the enum's key, not its name; create reads this same key back through fromKey.
        json.put(KEY_ANT_CONNECTION_TYPE_ID, mAntConnectionType.getKey());
        return json;
    }

    //--------
    // Static
    //

    protected static ANTConnectionParams create(JSONObject json) throws JSONException {
        String antConnectionTypeId = json.getString(KEY_ANT_CONNECTION_TYPE_ID);
        if (antConnectionTypeId == null)
            throw new JSONException("Missing " + KEY_ANT_CONNECTION_TYPE_ID);

        AntConnectionType antConnectionType = AntConnectionType.fromKey(antConnectionTypeId);
        if (antConnectionType == null)
            throw new JSONException("Invalid " + KEY_ANT_CONNECTION_TYPE_ID + " " + antConnectionTypeId);

        // Each enum constant needs a case here; a constant added without one reaches the
        // AssertionError below instead of being silently ignored.
        switch (antConnectionType) {
            case SENSOR:
                return migrateConnectionParams(new ANTSensorConnectionParams(antConnectionType, json));
        }

        throw new AssertionError(antConnectionType.name());
    }

    /**
     * Recreates SHIMANO_DI2 connection params stored with the ANT network type.
     */
    private static ANTConnectionParams migrateConnectionParams(ANTSensorConnectionParams connectionParams) {
        // Only params with this one product type and a stored ANT network type are rebuilt. The
        // public constructor takes its network type from the ANT sensor type, so the result may
        // carry a different network type while device number, transmission type, name and both
        // sensor types are kept; all other params are returned unchanged.
        if (connectionParams.getProductType() == ProductType.SHIMANO_DI2 &&
                connectionParams.getNetworkType() == NetworkType.ANT) {
            // the new params take their network type from the ANTSensorType
            int deviceNumber = connectionParams.getDeviceNumber();
            int transmissionType = connectionParams.getTransmissionType();
            String name = connectionParams.getName();
            ANTSensorType antSensorType = connectionParams.getAntSensorType();
            final SensorType sensorType = connectionParams.getSensorType();
            return new ANTSensorConnectionParams(deviceNumber, transmissionType, name, antSensorType, sensorType);
        }
        return connectionParams;
    }

}
