/*
 * Each Type names one device string: sendReadDeviceInfo asks the device for it, the answer arrives
 * at onDeviceInfo, and getDeviceInfo serves the stored value without a request.
 */
package com.ralrevio.connector.capabilities;

/**
 * The device information strings (GATT Device Information service and device name).
 */
public interface DeviceInfo extends Capability {

    /**
     * Each constant selects one string for both getDeviceInfo and sendReadDeviceInfo.
     */
    public enum Type {
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        SERIAL_NUMBER,
        HARDWARE_REVISION,
        FIRMWARE_REVISION,
        SOFTWARE_REVISION,
        SYSTEM_ID,
        DEVICE_NAME;
    }

    public interface Listener {

        public void onDeviceInfo(Type type, String value);

    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * @return the last value read for the type, or null.
     */
    public String getDeviceInfo(Type type);

    /**
     * Reads the value from the device; it comes to Listener.onDeviceInfo.
     */
    public boolean sendReadDeviceInfo(Type type);

}
