/*
 * Turns ConnectionParams into a concrete BaseDevice by switching on the network type and, for
 * internal sensors, also on the sensor type. Each branch casts the params to the subclass its
 * device expects, so params whose class does not match their network type fail with
 * ClassCastException. Both ANT variants are handed to ANTDeviceFactory. Unknown types are reported
 * through Logger.assert_ and then produce a StubDevice that does nothing and reports itself
 * disconnected.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceFactory;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.internal.AccelDevice;
import com.ralrevio.connector.conn.devices.internal.BaromDevice;
import com.ralrevio.connector.conn.devices.internal.GPSDevice;
import com.ralrevio.connector.conn.devices.internal.SIMDevice;
import com.ralrevio.connector.conn.devices.internal.TempDevice;

public abstract class BaseDeviceFactory {
    private static final Logger L = new Logger("BaseDeviceFactory");

    public static BaseDevice create(Context context, ConnectionParams connectionParams, BaseDevice.Observer observer) {
        switch (connectionParams.getNetworkType()) {
        case BTLE:
            return new BTLEDevice(context, (BTLEConnectionParams) connectionParams, observer);

        case ANT:
        // ANT and ANT_SHIMANO share one path; ANTDeviceFactory picks the device class.
        case ANT_SHIMANO:
            return ANTDeviceFactory.create(context, (ANTConnectionParams) connectionParams, observer);

        case INTERNAL:
            // All internal sensors share one network type, so the sensor type chooses the device
            // class.
            switch (connectionParams.getSensorType()) {
            case TEMP:
                return new TempDevice(context, (TempConnectionParams) connectionParams, observer);

            case BAROM:
                return new BaromDevice(context, (BaromConnectionParams) connectionParams, observer);

            case ACCEL:
                return new AccelDevice(context, (AccelConnectionParams) connectionParams, observer);
                
            default:
                // Reached, for example, by internal params whose sensor type is not TEMP, BAROM or
                // ACCEL.
                Logger.assert_("Invalid sensorType", connectionParams.getSensorType());
                return new StubDevice(context, connectionParams, observer);
            }

        case SIM:
            return new SIMDevice(context, (SIMConnectionParams) connectionParams, observer);

        case GPS:
            return new GPSDevice(context, (GPSConnectionParams) connectionParams, observer);

        default:
            // Reached by any network type not listed above.
            Logger.assert_("Invalid networkType", connectionParams.getNetworkType());
            return new StubDevice(context, connectionParams, observer);
        }
    }

    /**
     * A placeholder device that registers no helpers. It therefore reports no capabilities, and
     * the packets passed to it go nowhere.
     */
    private static class StubDevice extends BaseDevice {
        protected StubDevice(Context context, ConnectionParams connectionParams, BaseDevice.Observer observer) {
            super(context, connectionParams, observer);
        }

        @Override
        protected Logger L() {
            // Has no logger of its own and reuses the factory's logger.
            return BaseDeviceFactory.L;
        }

        @Override
        public void init() {
        }

        @Override
        public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
            // Always disconnected, so getRssi on a stub always returns 0.
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        }

        @Override
        public void disconnect() {
        }
    }
}
