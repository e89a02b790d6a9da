/*
 * Copies the firmware revision and the model number reported by the DeviceInfo capability into the
 * sensor model. subscribe pushes the values already read through the same onDeviceInfo path that
 * the listener uses.
 */
package com.qualario.jetblackpro.utils.sensor.wahoodatacalculation;

import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;

/**
 * Firmware revision and model number. Values already read are applied at once, since device
 * information is reported only when it is read.
 */
public class DeviceInfoDataCalculation extends WahooDataCalculation implements DeviceInfo.Listener {

    public DeviceInfoDataCalculation(WahooSensorModel sensor, WahooDataListener listener) {
        super(sensor, listener);
    }

    @Override
    protected Capability.CapabilityType getCapabilityType() {
        return Capability.CapabilityType.DeviceInfo;
    }

    @Override
    protected void subscribe(Capability capability) {
        DeviceInfo deviceInfo = (DeviceInfo) capability;
        deviceInfo.addListener(this);
        // Each type is pushed separately, so the listener can be notified up to twice here; a
        // value not yet read comes back null and is skipped below.
        onDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION, deviceInfo.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION));
        onDeviceInfo(DeviceInfo.Type.MODEL_NUMBER, deviceInfo.getDeviceInfo(DeviceInfo.Type.MODEL_NUMBER));
    }

    @Override
    public void onDeviceInfo(DeviceInfo.Type type, String value) {
        // A null value changes nothing and notifies nobody.
        if (value == null)
            return;
        switch (type) {
            case FIRMWARE_REVISION:
                sensor.setFirmwareRevision(value);
                break;
            case MODEL_NUMBER:
                // The model number is stored as the firmware-supported device.
                sensor.setFirmwareSupportedDevice(value);
                break;
            // Any other info type returns before the notification, so the listener hears only of
            // values that were stored.
            default:
                return;
        }
        notifyDataChanged();
    }
}
