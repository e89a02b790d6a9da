/*
 * Copies battery level readings from the Battery capability into the sensor model and notifies the
 * listener after each reading.
 */
package com.qualario.jetblackpro.utils.sensor.wahoodatacalculation;

import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;

/**
 * Battery level (good, low, critical). A level already known is applied at once.
 */
public class BatteryDataCalculation extends WahooDataCalculation implements Battery.Listener {

    public BatteryDataCalculation(WahooSensorModel sensor, WahooDataListener listener) {
        super(sensor, listener);
    }

    @Override
    protected Capability.CapabilityType getCapabilityType() {
        return Capability.CapabilityType.Battery;
    }

    @Override
    protected void subscribe(Capability capability) {
        Battery battery = (Battery) capability;
        battery.addListener(this);
        // getBatteryData is null until the capability has a reading; in that case nothing is
        // applied now and the first level arrives through onBatteryData.
        if (battery.getBatteryData() != null)
            onBatteryData(battery.getBatteryData());
    }

    @Override
    public void onBatteryData(Battery.Data data) {
        sensor.setBatteryLevel(data.getBatteryLevel());
        notifyDataChanged();
    }
}
