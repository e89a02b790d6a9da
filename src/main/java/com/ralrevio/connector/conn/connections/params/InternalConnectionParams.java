/*
 * Base for entries that describe sensors built into the device: it fixes the network to INTERNAL,
 * adds a sample period that can be changed after creation, and writes and reads that period under
 * the "samplePeriod" key alongside the superclass fields.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.HardwareConnectorTypes;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InternalConnectionParams extends ConnectionParams {
    
    private int samplePeriod;

    /**
     * Throws JSONException when the stored object has no integer samplePeriod.
     */
    protected InternalConnectionParams(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        samplePeriod = jsonObject.getInt("samplePeriod");
    }
    
    InternalConnectionParams(HardwareConnectorTypes.SensorType sensorType, String name, int samplePeriod) {
        super(HardwareConnectorTypes.NetworkType.INTERNAL, sensorType, name);
        this.samplePeriod = samplePeriod;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        jsonObject.put("samplePeriod", samplePeriod);        
        
        return jsonObject;
    }

    public int getSamplePeriod() {
        return samplePeriod;
    }

    public void setSamplePeriod(int value) {
        samplePeriod = value;
    }
    
    @Override
    public String toString() {
        return super.toString() + "samplePeriod=" + samplePeriod;
    }
    
    /**
     * Internal sensors are never on ANT, so ConnectionParamsSet.getAntId passes over them and
     * merge never matches them by ANT id.
     */
    @Override
    public int getAntId() {
        return -1;
    }
}
