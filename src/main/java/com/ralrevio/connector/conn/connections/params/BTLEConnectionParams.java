/*
 * Identifies a Bluetooth LE sensor by its BluetoothDevice, which drives equality, hashing, the id
 * and the address written to JSON. The product type is read from the name when possible, otherwise
 * from the sensor type. It decides the expected capabilities and how an ANT id is parsed from the
 * last word of the name, and asANTConnectionParams uses that id to build matching ANT params.
 * Advertising data is the only mutable field and is guarded by the MustLock instance.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConnectionParams for a BTLE connection.
 */
public class BTLEConnectionParams extends ConnectionParams {

    private static final Logger logger = new Logger("BTLEConnectionParams");

    private static final String KEY_BLUETOOTHDEVICE = "bluetoothDevice";

    //---------
    // Members
    //

    private final MustLock state = new MustLock();

    private final BluetoothDevice mBluetoothDevice;

    public BTLEConnectionParams(String name,
                                BluetoothDevice bluetoothDevice,
                                SensorType sensorType) {
        super(NetworkType.BTLE, sensorType, name);
        mBluetoothDevice = bluetoothDevice;
    }

    protected BTLEConnectionParams(JSONObject json) throws JSONException {
        super(json);
        // Only the address is stored in JSON; the device object is rebuilt from it through the
        // default adapter at restore time.
        final String bluetoothAddress = json.getString(KEY_BLUETOOTHDEVICE);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothDevice = adapter.getRemoteDevice(bluetoothAddress);
    }

    public BTLEConnectionParams(BluetoothDevice bluetoothDevice,
                                SensorType sensorType) {
        this(bluetoothDevice.getName(), bluetoothDevice, sensorType);
    }

    //----------
    // Methods
    //

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        BTLEConnectionParams other = (BTLEConnectionParams) obj;
        // BluetoothDevice equality is by address, and advertising data plays no part; hashCode
        // uses the same device.
        if (!mBluetoothDevice.equals(other.mBluetoothDevice))
            return false;
        return true;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public BTLEAdvData getBTLEAdvData() {
        // Reads and writes take the same lock, so a value set on one thread is seen by readers on
        // another.
        synchronized (state) {
            return state.advData;
        }
    }

    public void setAdvData(BTLEAdvData advData) {
        logger.i("setAdvData", advData);
        synchronized (state) {
            state.advData = advData;
        }
    }

    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        return BTLEProductCapabilityLookup.getCapabilities(getProductType());
    }

    @Override
    public String getId() {
        return "BTLE-" + mBluetoothDevice.getAddress();
    }

    @Override
    public int getAntId() {
        try {
            // the last word of the Bluetooth Device Name holds the ANT ID
            String[] btName = getName().split(" ");
            // A name without spaces yields the whole name as its last word.
            String antIdHex = btName[btName.length - 1];
            int antId;

            if (getProductType() == ProductType.STAGES_POWER) {
                // Decimal parse for this one product type: a last word of 12345 gives 12345, and a
                // non-numeric word throws NumberFormatException, which is caught below and returns
                // -1.
                antId = Integer.parseInt(antIdHex);
            } else {
                // matches needs the whole word to be exactly four hex digits: 1A2B gives 0x1A2B =
                // 6699, while 12345 or 1A2 gives -1.
                if (antIdHex.matches("[0-9a-fA-F]{4}$"))
                    antId = Integer.parseInt(antIdHex, 16);
                else
                    antId = -1;
            }
            return antId;
        } catch (NumberFormatException nfe) {
            logger.e("getAntId NumberFormatException", nfe);
            nfe.printStackTrace();
            return -1;
        }
    }

    @Override
    public ProductType getProductType() {
        ProductType productTypeFromName = getProductTypeFromName();
        if (productTypeFromName != null)
            return productTypeFromName;

        // Otherwise fall back to the SensorType.
        return ProductType.fromSensorType(mSensorType);
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(KEY_BLUETOOTHDEVICE, mBluetoothDevice.getAddress());
        return json;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 31 * hash + mBluetoothDevice.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        String address;
        try {
            // Any exception from getAddress is caught and shown as ERR, so building the string
            // does not fail on it.
            address = mBluetoothDevice.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
            address = "ERR";
        }
        return "BTLEConnectionParams [" +
                super.toString() +
                " " + address +
                "]";
    }

    public ANTConnectionParams asANTConnectionParams() {
        int antId = getAntId();
        // -1 means the name held no usable ANT id; a sensor type with no ANT counterpart also
        // gives null.
        if (antId == -1)
            return null;

        final SensorType sensorType = getSensorType();

        ANTSensorType antSensorType = ANTSensorType.fromSensorType(sensorType);
        if (antSensorType == null)
            return null;

        // Transmission type 0 is the wildcard value in ANTSensorConnectionParams; the new params
        // keep this name and take their network type from the ANT sensor type.
        return new ANTSensorConnectionParams(antId, 0, getName(), antSensorType, sensorType);
    }

    //--------------
    // inner classes
    //

    private static class MustLock {
        /**
         * Null until setAdvData runs; it is not part of equals, hashCode or JSON.
         */
        BTLEAdvData advData;
    }

}
