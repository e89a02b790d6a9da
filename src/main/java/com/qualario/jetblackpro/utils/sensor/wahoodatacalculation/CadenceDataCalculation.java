/*
 * Turns crank revolution readings from the CrankRevs capability into a rounded cadence on the
 * sensor model and notifies the listener.
 */
package com.qualario.jetblackpro.utils.sensor.wahoodatacalculation;

import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;

/**
 * Cadence in crank revolutions per minute, rounded.
 */
public class CadenceDataCalculation extends WahooDataCalculation implements CrankRevs.Listener {

    public CadenceDataCalculation(WahooSensorModel sensor, WahooDataListener listener) {
        super(sensor, listener);
    }

    @Override
    protected Capability.CapabilityType getCapabilityType() {
        return Capability.CapabilityType.CrankRevs;
    }

    @Override
    protected void subscribe(Capability capability) {
        ((CrankRevs) capability).addListener(this);
    }

    @Override
    public void onCrankRevsData(CrankRevs.Data data) {
        // asRpm gives a fractional rate, which is rounded and then cast, e.g. 89.5 rpm becomes 90.
        // Nothing is applied on subscribe, so the cadence stays as it was until the first event.
        sensor.setCadence((int) Math.round(data.getCrankSpeed().asRpm()));
        notifyDataChanged();
    }
}
