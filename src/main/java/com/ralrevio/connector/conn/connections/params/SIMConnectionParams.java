/*
 * Describes a simulated sensor by its sensor type, product type and id, and writes itself to and
 * reads itself from JSON. The public constructor passes the SIM network type and the id to the
 * superclass and fixes the signal strength at -55. The JSON constructor reads back the two keys
 * that toJson adds on top of the superclass fields. Expected capabilities are looked up in
 * BTLEProductCapabilityLookup, keyed by the product type.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection params to abstract sensor simulators.
 */
public class SIMConnectionParams extends ConnectionParams {
    
    private static final Logger L = new Logger("SIMConnectionParams");

    /**
     * Key under which toJson stores the product type's enum constant name.
     */
    protected static final String KEY_PRODUCT_TYPE_NAME = "ProductType";
    
    private static final String KEY_ID = "ID";

    private final ProductType mProductType;

    private final String mID;

    public SIMConnectionParams(HardwareConnectorTypes.SensorType sensorType, ProductType productType, String id) {
        super(HardwareConnectorTypes.NetworkType.SIM, sensorType, id);

        mProductType = productType;
        mID = id;
        
        // A fixed RSSI. BaseDevice.getRssi passes it on only while the device reports itself
        // connected.
        setRssi(-55);
    }

    @Override
    public int getAntId() {
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Superclass equality is checked first. Only then are the id and product type compared,
        // and two null ids count as equal.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SIMConnectionParams other = (SIMConnectionParams) obj;
        if (mID == null) {
            if (other.mID != null)
                return false;
        } else if (!mID.equals(other.mID))
            return false;
        // Enum constants are singletons, so comparing references is enough here.
        if (mProductType != other.mProductType)
            return false;
        return true;
    }

    @Override
    public String getId() {
        return mID;
    }

    @Override
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return BTLEProductCapabilityLookup.getCapabilities(mProductType);
    }

    @Override
    public ProductType getProductType() {
        return mProductType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Uses the same fields as equals, so equal params give equal hashes. A null field
        // contributes 0.
        result = prime * result + ((mID == null) ? 0 : mID.hashCode());
        result = prime * result + ((mProductType == null) ? 0 : mProductType.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SIMConnectionParams [" + mProductType + " id=" + mID + "]";
    }
    
    //
    // JSON
    //

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject jCP = super.toJson();

        // name() throws NullPointerException if the product type is null. The JSON constructor
        // reverses this step with Enum.valueOf.
        jCP.put(KEY_PRODUCT_TYPE_NAME, mProductType.name());
        jCP.put(KEY_ID, mID);

        return jCP;
    }

    protected SIMConnectionParams(JSONObject jCP) throws JSONException {
        super(jCP);
        
        // valueOf throws IllegalArgumentException for a name that is not a ProductType constant.
        // getString throws JSONException if the key is missing.
        mProductType = Enum.valueOf(ProductType.class, jCP.getString(KEY_PRODUCT_TYPE_NAME));

        mID = jCP.getString(KEY_ID);
    }

}
