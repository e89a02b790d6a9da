/*
 * Converts instantaneous power readings from the BikePower capability into whole watts on the
 * sensor model and notifies the listener.
 */
package com.qualario.jetblackpro.utils.sensor.wahoodatacalculation;

import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.Capability;

/**
 * Instantaneous power in watts, rounded.
 */
public class PowerDataCalculation extends WahooDataCalculation implements BikePower.Listener {

    public PowerDataCalculation(WahooSensorModel sensor, WahooDataListener listener) {
        super(sensor, listener);
    }

    @Override
    protected Capability.CapabilityType getCapabilityType() {
        return Capability.CapabilityType.BikePower;
    }

    @Override
    protected void subscribe(Capability capability) {
        ((BikePower) capability).addListener(this);
    }

    @Override
    public void onBikePowerData(BikePower.Data data) {
        // The value is rounded and then cast to int, e.g. 249.6 W becomes 250 and 249.4 W becomes
        // 249. Nothing is applied on subscribe, so the power is first set by an event.
        sensor.setPower((int) Math.round(data.getInstantaneousPower().asWatts()));
        notifyDataChanged();
    }
}
