/*
 * Base adapter for sensor lists that maps a sensor's type and protocol to small drawable icons for
 * subclasses to use in their rows; it supplies no row layout of its own.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

public class BaseSensorAdapter<T extends SensorModel> extends ArrayAdapter<T> {

    public BaseSensorAdapter(Context context) {
        super(context, 0);
    }

    protected int getImgResourceForSensorType(SensorModel sensorModel) {
        // The null type is checked before the switch because switching on a null enum throws
        // NullPointerException; it gets the generic icon, the same as any type not listed.
        if (sensorModel.getSensorType() == null) return R.drawable.ic_sensor_generic_small;
        switch (sensorModel.getSensorType()) {
            case HEARTRATE:
                return R.drawable.ic_sensor_bluehr_small;
            case BIKE_SPEED:
                return R.drawable.ic_sensor_speed_small;
            case BIKE_CADENCE:
                return R.drawable.ic_sensor_cadence_small;
            case BIKE_SPEED_CADENCE:
                return R.drawable.ic_sensor_bluesc_small;
            case BIKE_POWER:
                return R.drawable.ic_sensor_powerpedal_small;
            case FITNESS_EQUIP:
                return R.drawable.ic_sensor_kickr_small;
            default:
                return R.drawable.ic_sensor_generic_small;
        }
    }

    protected int getImgResourceForConnectionType(SensorModel sensorModel) {
        // getProtocolType() must be non-null here, since a switch on a null enum throws; only ANT
        // has its own icon and every other protocol gets the Bluetooth LE icon.
        switch (sensorModel.getProtocolType()) {
            case ANT:
                return R.drawable.ic_protocol_ant;
            default:
                return R.drawable.ic_protocol_btle_old;
        }
    }
}
