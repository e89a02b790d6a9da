// Stand-in for the ANT radio SDK class DeviceType.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** ANT+ device profiles a plugin search can look for. */
public enum DeviceType {
    BIKE_CADENCE, BIKE_POWER, BIKE_SPD, BIKE_SPDCAD, BLOOD_PRESSURE, CONTROLLABLE_DEVICE, ENVIRONMENT,
    FITNESS_EQUIPMENT, GEOCACHE, HEARTRATE, STRIDE_SDM, WEIGHT_SCALE
}
