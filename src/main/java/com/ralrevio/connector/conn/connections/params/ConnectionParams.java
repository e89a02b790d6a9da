/*
 * Abstract description of one sensor connection. It holds a fixed network type and sensor type,
 * plus a device name, the product type derived from that name and the last RSSI reading; these
 * last three sit in a private state object guarded by its own lock. Subclasses supply the id,
 * product type, ANT id and expected capabilities, and getCapabilities merges the expected ones
 * with those registered in CapabilityStore. toJson and the JSON constructor form a round trip, and
 * the static deserialize picks the subclass from the stored network type, or for internal sensors
 * from the sensor type.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes how to connect to a sensor.
 * <p>
 * Two ConnectionParams are {@link #equals equal} when they share the same
 * {@link NetworkType} and {@link SensorType}.
 */
public abstract class ConnectionParams {

    public static final int RSSI_UNKNOWN = 0;

    private final static Logger logger = new Logger("ConnectionParams");

    private final static String KEY_NETWORK_TYPE = "networkType";

    private final static String KEY_SENSOR_TYPE = "sensorType";

    private final static String KEY_DEVICE_NAME = "deviceName";

    @NonNull
    private final NetworkType mNetworkType;

    @NonNull
    protected final SensorType mSensorType;

    /**
     * A null name is stored as an empty string with no product type, so getName never returns
     * null. A non-null name is matched once here, and the result is kept for
     * getProductTypeFromName.
     */
    protected ConnectionParams(@NonNull NetworkType networkType, @NonNull SensorType sensorType, @Nullable String name) {
        mNetworkType = networkType;

        mSensorType = sensorType;

        if (name != null) {
            this.state.name = name;
            this.state.productTypeFromName = ProductType.fromName(state.name);
        } else {
            this.state.name = "";
            this.state.productTypeFromName = null;
        }
    }

    /**
     * A missing key throws JSONException, while an unrecognized enum name throws
     * IllegalArgumentException from Enum.valueOf. deserialize catches both and returns null.
     */
    protected ConnectionParams(@NonNull JSONObject jsonObject) throws JSONException {
        mNetworkType = Enum.valueOf(NetworkType.class, jsonObject.getString(KEY_NETWORK_TYPE));
        mSensorType = Enum.valueOf(SensorType.class, jsonObject.getString(KEY_SENSOR_TYPE));

        this.state.name = jsonObject.getString(KEY_DEVICE_NAME);
        this.state.productTypeFromName = ProductType.fromName(state.name);
    }

    /**
     * Mutable per-connection state. The shown accessors read and write it only while holding its
     * monitor, and the constructors fill it before the object is shared.
     */
    private static class MustLock {
        String name = "";
        int rssi = RSSI_UNKNOWN;
        /**
         * Starts at construction time, so getRssiTime has a value before any RSSI arrives.
         */
        TimeInstant rssiTime = TimeInstant.now();
        ProductType productTypeFromName;      // based on name
    }

    private final MustLock state = new MustLock();

    //******************************************************************
    // Object Overrides
    //******************************************************************

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means two different subclasses are never equal, even with
        // matching network and sensor types.
        if (getClass() != obj.getClass())
            return false;
        ConnectionParams other = (ConnectionParams) obj;
        // Name, RSSI and product type are ignored, so two devices with the same network and sensor
        // type compare equal.
        if (mNetworkType != other.mNetworkType)
            return false;
        if (mSensorType != other.mSensorType)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return getName() + " " + mSensorType;
    }

    //******************************************************************
    // For HardwareConnectorService
    //******************************************************************

    /**
     * Returns list of {@link CapabilityType} this sensor might be capable of.
     */
    @NonNull
    protected abstract Collection<CapabilityType> getExpectedCapabilities();

    /**
     * @return list of expected {@link CapabilityType} for this connection params
     * PLUS any additional capabilities that have been registered in the {@link CapabilityStore}
     */
    @NonNull
    public Collection<CapabilityType> getCapabilities(@NonNull Context context) {
        // A new set is built on each call, so callers may modify it. An entry that is both
        // expected and stored appears once.
        Set<CapabilityType> returnThis = new HashSet<>();
        returnThis.addAll(this.getExpectedCapabilities());
        CapabilityStore.populate(context, this, returnThis);
        return returnThis;
    }

    //******************************************************************
    // For SDK CLients
    //******************************************************************

    @NonNull
    public abstract String getId();

    @Nullable
    public abstract ProductType getProductType();

    public abstract int getAntId();

    @NonNull
    public final String getName() {
        synchronized (this.state) {
            return this.state.name;
        }
    }

    /**
     * The product type derived from the device name, or null if none matched.
     */
    @Nullable
    protected final ProductType getProductTypeFromName() {
        synchronized (this.state) {
            return this.state.productTypeFromName;
        }
    }

    @NonNull
    public final NetworkType getNetworkType() {
        return mNetworkType;
    }

    /**
     * Returns {@link #RSSI_UNKNOWN} until an RSSI value has been set.
     */
    public final int getRssi() {
        synchronized (this.state) {
            return this.state.rssi;
        }
    }

    @NonNull
    public final TimeInstant getRssiTime() {
        synchronized (this.state) {
            return this.state.rssiTime;
        }
    }

    @NonNull
    public final SensorType getSensorType() {
        return mSensorType;
    }

    public final boolean hasCapability(@NonNull Context context, @NonNull CapabilityType capabilityType) {
        // Builds the full set and reads the preferences file on every call.
        Collection<CapabilityType> capTypes = this.getCapabilities(context);
        return capTypes.contains(capabilityType);
    }

    //******************************************************************
    // Java boilerplate
    //******************************************************************

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields that equals compares, so equal objects get equal hashes:
        // result is 31 * (31 + networkHash) + sensorHash.
        result = prime * result + mNetworkType.hashCode();
        result = prime * result + mSensorType.hashCode();
        return result;
    }

    //******************************************************************
    // Serialize / Deserialize
    //******************************************************************

    /**
     * Used to serialize this {@link ConnectionParams} to a string
     * for storage and retrieval later ie by APP settings.
     *
     * @return a String or null if the object could not be serialized
     */
    @Nullable
    public final String serialize() {
        // toJson runs the subclass override when one exists, so the string carries subclass keys
        // as well as the three base keys.
        try {
            JSONObject jsonObject = toJson();
            String serializeThis = jsonObject.toString();
            logger.i("serialize", serializeThis);
            return serializeThis;
        } catch (JSONException e) {
            logger.es("serialize", e.getMessage());
        }
        return null;
    }

    /**
     * @return true if updated RSSI was different
     */
    public final boolean setRssi(int rssi) {
        logger.v("setRssi", rssi);

        synchronized (this.state) {
            // Compared before overwriting. The timestamp is refreshed even when the value is
            // unchanged, so getRssiTime marks the latest report, not the latest change.
            boolean changed = this.state.rssi != rssi;
            this.state.rssi = rssi;
            this.state.rssiTime = TimeInstant.now();
            return changed;
        }
    }

    /**
     * Subclasses must extend the object returned from this method, because these three keys are
     * what the JSON constructor and deserialize read back.
     */
    @CallSuper
    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_NETWORK_TYPE, getNetworkType().name());
        jsonObject.put(KEY_SENSOR_TYPE, getSensorType().name());
        jsonObject.put(KEY_DEVICE_NAME, getName());
        return jsonObject;
    }

    /**
     * Used to reconstitute a {@link ConnectionParams} object from the String
     * generated by {@link #serialize()}.
     *
     * @return the object, or null if it could not be deserialized
     */
    @Nullable
    public static ConnectionParams deserialize(@NonNull String serialized) {
        ConnectionParams deserialized = null;

        try {
            // A malformed string throws here, and this path also ends in null.
            JSONObject json = new JSONObject(serialized);
            deserialized = deserialize(json);
        } catch (JSONException e) {
            logger.es("deserialize", e.getMessage());
        }
        return deserialized;
    }

    @Nullable
    static ConnectionParams deserialize(JSONObject jsonObject) {
        try {
            // An unknown network name throws IllegalArgumentException, which the catch below turns
            // into null.
            final NetworkType networkType = Enum.valueOf(NetworkType.class, jsonObject.getString(KEY_NETWORK_TYPE));
            switch (networkType) {
                case ANT:
                case ANT_SHIMANO:
                    // ANT entries go through a static factory rather than a constructor, unlike
                    // the other network types.
                    return ANTConnectionParams.create(jsonObject);

                case BTLE:
                    return new BTLEConnectionParams(jsonObject);

                case GPS:
                    return new GPSConnectionParams(jsonObject);

                case SIM:
                    return new SIMConnectionParams(jsonObject);

                case INTERNAL:
                    SensorType sensorType = Enum.valueOf(SensorType.class, jsonObject.getString(KEY_SENSOR_TYPE));
                    // Internal sensor types other than these three fall out to the AssertionError
                    // below. It is caught at the end, so the result is null.
                    switch (sensorType) {
                        case BAROM:
                            return new BaromConnectionParams(jsonObject);
                        case TEMP:
                            return new TempConnectionParams(jsonObject);
                        case ACCEL:
                            return new AccelConnectionParams(jsonObject);
                    }
                    throw new AssertionError();

            }

            // Reached only if networkType matches no case. throw null raises a
            // NullPointerException, which the catch below also turns into null.
            Logger.assert_("Invalid networkType", networkType);
            throw null;
        } catch (Exception | AssertionError e) {
            logger.es("deserialize", e.getMessage());
        }
        return null;
    }

}
