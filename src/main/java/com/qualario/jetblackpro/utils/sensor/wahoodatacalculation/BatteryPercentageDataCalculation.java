/*
 * Copies battery percentage readings from the BatteryPercent capability into the sensor model, and
 * notifies the listener after each one, including the value already held at subscribe time.
 */
package com.qualario.jetblackpro.utils.sensor.wahoodatacalculation;

import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability;

/**
 * Battery charge in percent. A value already known is applied at once.
 */
public class BatteryPercentageDataCalculation extends WahooDataCalculation implements BatteryPercent.Listener {

    public BatteryPercentageDataCalculation(WahooSensorModel sensor, WahooDataListener listener) {
        super(sensor, listener);
    }

    @Override
    protected Capability.CapabilityType getCapabilityType() {
        return Capability.CapabilityType.BatteryPercent;
    }

    @Override
    protected void subscribe(Capability capability) {
        BatteryPercent batteryPercent = (BatteryPercent) capability;
        batteryPercent.addListener(this);
        // Null means no percentage has been received yet; the value then comes only through the
        // listener.
        if (batteryPercent.getBatteryPercentData() != null)
            onBatteryPercentData(batteryPercent.getBatteryPercentData());
    }

    @Override
    public void onBatteryPercentData(BatteryPercent.Data data) {
        // The model is written before notifying, so the listener always sees the new value.
        sensor.setBatteryPercentage(data.getBatteryPercent());
        notifyDataChanged();
    }
}
