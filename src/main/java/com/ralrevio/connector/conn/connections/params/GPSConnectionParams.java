/*
 * Describes the device's own GPS as a connection entry carrying the thresholds a location listener
 * is fed: minimum time, distance, accuracy and satellite count. Instances come only from create(),
 * which first checks GPSStack's hardware state, or from the JSON constructor. Both derive the id
 * from the four thresholds, so entries with equal settings share an id. toJson extends the
 * superclass object with the same keys the JSON constructor reads.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.stacks.internal.GPSStack;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSConnectionParams extends ConnectionParams {

    private final String id;
    private final long minTimeMs;
    private final float minDistanceMeters;
    private final float minAccuracyMeters;
    private final int minNumberOfSatellites;

    /**
     * @param minTimeMs The minimum time interval for notifications, in milliseconds. 
     * @param minDistanceMeters The minimum distance interval for notifications, in meters. 
     */
    private GPSConnectionParams(long minTimeMs, float minDistanceMeters,
                               float minAccuracyMeters, int minNumberOfSatellites) {
        super(HardwareConnectorTypes.NetworkType.GPS, HardwareConnectorTypes.SensorType.GPS, "GPS");
        
        this.minTimeMs = minTimeMs;
        this.minDistanceMeters = minDistanceMeters;
        this.minAccuracyMeters = minAccuracyMeters;
        this.minNumberOfSatellites = minNumberOfSatellites;
        // For example, 1000 ms, 5 m, 20 m accuracy and 4 satellites give "GPS:1000:5.0:20.0:4";
        // the float fields print with a decimal point.
        id = "GPS:" + minTimeMs + ":" + minDistanceMeters + ":" + minAccuracyMeters + ":" + minNumberOfSatellites;
    }
    
    /**
     * Floats are read back through getDouble and narrowed, so values written by toJson rebuild the
     * same fields and therefore the same id.
     */
    public GPSConnectionParams(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        
        minTimeMs = jsonObject.getLong("minTimeMs");
        minDistanceMeters = (float) jsonObject.getDouble("minDistanceMeters");
        minAccuracyMeters = (float) jsonObject.getDouble("minAccuracyMeters");
        minNumberOfSatellites = jsonObject.getInt("minNumberOfSatellites");
            
        id = "GPS:" + minTimeMs + ":" + minDistanceMeters + ":" + minAccuracyMeters + ":" + minNumberOfSatellites;
    }

    @Override
    public String getId() {
        return id;
    }
    
    public float getMinAccuracyMeters() {
        return minAccuracyMeters;
    }
    
    public float getMinDistanceMeters() {
        return minDistanceMeters;
    }

    public int getMinNumberOfSatellites() {
        return minNumberOfSatellites;
    }

    public long getMinTimeMs() {
        return minTimeMs;
    }

    /**
     * GPS is never on ANT; -1 is the value ConnectionParamsSet treats as no ANT id, so these
     * entries never merge by ANT id.
     */
    @Override
    public int getAntId() {
        return -1;
    }

    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_GPS;
    }

    @Override
    public String toString() {
        return "GPSConnectionParams [" + super.toString() +
                                                        " id=" + id +
                                                        " minAccM=" + minAccuracyMeters +
                                                        " minDistM=" + minDistanceMeters +
                                                        " minSats=" + minNumberOfSatellites +
                                                        " minTimeMs=" + minTimeMs +
                                                        "]";
    }
    
    /**
     * One fixed list shared by every instance; each call returns this same object.
     */
    private static final Collection<Capability.CapabilityType> CAPS = Arrays.asList(Capability.CapabilityType.Gps);
    
    @Override
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }
    
    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        
        jsonObject.put("minTimeMs", minTimeMs);
        jsonObject.put("minDistanceMeters", minDistanceMeters);
        jsonObject.put("minAccuracyMeters", minAccuracyMeters);
        jsonObject.put("minNumberOfSatellites", minNumberOfSatellites);

        return jsonObject;
    }
    
    /**
     * Returns null when GPSStack reports the hardware as unsupported, so callers must check the
     * result before use.
     */
    public static GPSConnectionParams create(Context context, long minTimeMs, float minDistanceMeters,
            float minAccuracyMeters, int minNumberOfSatellites) {
        
        if (GPSStack.getHardwareState(context).isSupported()) {
            return new GPSConnectionParams(minTimeMs, minDistanceMeters, minAccuracyMeters, 
                                                  minNumberOfSatellites);
        }
        
        return null;
    }
}
