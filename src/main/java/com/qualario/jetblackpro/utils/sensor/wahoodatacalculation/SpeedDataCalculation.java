/*
 * Turns wheel revolution data from the WheelRevs capability into speed in metres per second and
 * distance in metres on the sensor model, notifying the listener after each reading.
 */
package com.qualario.jetblackpro.utils.sensor.wahoodatacalculation;

import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.JBUserConfiguration;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.WheelRevs;

/**
 * Speed and distance from wheel revolutions, using the wheel circumference of the wheel size
 * setting as it was when the capability was found.
 */
public class SpeedDataCalculation extends WahooDataCalculation implements WheelRevs.Listener {

    /**
     * Read once in the constructor, so a later change of the wheel size setting takes effect only
     * for a newly created calculation.
     */
    private final double wheelCircumferenceMet;

    public SpeedDataCalculation(WahooSensorModel sensor, WahooDataListener listener) {
        super(sensor, listener);
        wheelCircumferenceMet = JBUserConfiguration.createFromSetting().getBicycleWheelCircumferenceOnMet();
    }

    @Override
    protected Capability.CapabilityType getCapabilityType() {
        return Capability.CapabilityType.WheelRevs;
    }

    @Override
    protected void subscribe(Capability capability) {
        ((WheelRevs) capability).addListener(this);
    }

    @Override
    public void onWheelRevsData(WheelRevs.Data data) {
        // Revolutions per second times circumference, e.g. 2 rps with a 2.1 m wheel gives 4.2 m/s.
        sensor.setSpeedMetOnSecond((float) (data.getWheelSpeed().asRps() * wheelCircumferenceMet));
        // Total revolutions times circumference, truncated by the cast, e.g. 1000.5 revolutions at
        // 2.1 m gives 2101 m.
        sensor.setDistanceMet((long) (data.getWheelRevs() * wheelCircumferenceMet));
        notifyDataChanged();
    }
}
