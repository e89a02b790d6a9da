/*
 * Maps each ANT sensor type to a concrete device and falls back to an inert stub, so create never
 * returns null. The stub shares the factory's logger, so its messages carry the factory's tag.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Picks the ANT device class for a sensor's ANT type.
 */
public class ANTDeviceFactory {

    private static final Logger L = new Logger("ANTDeviceFactory");

    /**
     * SENSOR is the only ANT connection type. ANT types with no device class here (heart rate,
     * fitness equipment, cadence only, ...) get a device that never connects.
     */
    public static BaseDevice create(Context context, ANTConnectionParams connectionParams, BaseDevice.Observer observer) {
        // The cast throws ClassCastException for any other ANTConnectionParams subtype.
        final ANTSensorConnectionParams params = (ANTSensorConnectionParams) connectionParams;
        switch (params.getAntSensorType()) {
            // Each listed type gets its own class; a type with no case here ends up with the stub.
            case ANTPLUS_BIKE_POWER:
                return new ANTDevicePower(context, params, observer);
            case ANTPLUS_STRIDE:
                return new ANTDeviceStride(context, params, observer);
            case ANTPLUS_BIKE_SPEED:
                return new ANTDeviceSpeed(context, params, observer);
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return new ANTDeviceSpeedCadence(context, params, observer);
            case ANTPLUS_MUSCLE_OXYGEN:
                return new ANTDeviceMuscleOxygen(context, params, observer);
            case ANTPLUS_SHIFTING:
                return new ANTDeviceShifting(context, params, observer);
            case SHIMANO_DI2:
                return new ANTDeviceShimanoDi2(context, params, observer);
            default:
                // Unlisted types are logged as errors and still get a device, so callers need no
                // null check; that device reports DISCONNECTED permanently.
                L.e("create no device for", params.getAntSensorType());
                return new StubDevice(context, params, observer);
        }
    }

    /**
     * Has no helpers, does nothing on init or disconnect and always reports DISCONNECTED.
     */
    private static class StubDevice extends BaseDevice {
        StubDevice(Context context, ANTSensorConnectionParams connectionParams, BaseDevice.Observer observer) {
            super(context, connectionParams, observer);
        }

        @Override
        protected Logger L() {
            // Reuses the factory's static logger rather than creating one per stub.
            return ANTDeviceFactory.L;
        }

        /**
         * Does no work, so the stub never starts a connection.
         */
        @Override
        public void init() {
        }

        @Override
        public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        }

        @Override
        public void disconnect() {
        }
    }
}
