/*
 * Copies heart rate readings from the Heartrate capability into the sensor model and notifies the
 * listener after each one.
 */
package com.qualario.jetblackpro.utils.sensor.wahoodatacalculation;

import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;

/**
 * Heart rate in beats per minute.
 */
public class HeartRateDataCalculation extends WahooDataCalculation implements Heartrate.Listener {

    public HeartRateDataCalculation(WahooSensorModel sensor, WahooDataListener listener) {
        super(sensor, listener);
    }

    @Override
    protected Capability.CapabilityType getCapabilityType() {
        return Capability.CapabilityType.Heartrate;
    }

    /**
     * No current value is applied on subscribe; the rate is first set by the first event.
     */
    @Override
    protected void subscribe(Capability capability) {
        ((Heartrate) capability).addListener(this);
    }

    @Override
    public void onHeartrateData(Heartrate.Data data) {
        sensor.setHeartRate(data.getHeartrateBpm());
        notifyDataChanged();
    }

    @Override
    public void onHeartrateDataReset() {
        // A reset from the capability shows as 0 bpm, so no earlier rate is left on the model.
        sensor.setHeartRate(0);
        notifyDataChanged();
    }
}
