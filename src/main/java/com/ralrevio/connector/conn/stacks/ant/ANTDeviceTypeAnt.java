/*
 * Maps ANT device type codes to enum constants and back, and maps the connector's sensor types
 * onto those constants. At class initialisation, a static block fills a SparseArray from every
 * constant's code and fails with an AssertionError if two constants share a code; fromCode looks
 * codes up in that array. fromSensorType handles each listed SensorType explicitly and gives
 * UNKNOWN where no ANT type applies.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * Enumeration of ANT device types.
 * 
 * Numbering in this file must remain consistent
 * with numbering in the ANT specifications.
 */
public enum ANTDeviceTypeAnt {
    ANTFS(0x01),
    BIKE_POWER(0x0B),
    ENVIRONMENT_SENSOR_LEGACY(0x0C),
    MULTI_SPORT_SPEED_DISTANCE(0x0F),
    CONTROL(0x10),
    FITNESS_EQUIPMENT(0x11),
    BLOOD_PRESSURE(0x12),
    GEOCACHE_NODE(0x13),
    LIGHT_ELECTRIC_VEHICLE(0x14),
    ACTIVITY_MONITOR(0x15),
    CONTINUOUS_GLUCOSE_MONITOR(0x17),
    ENV_SENSOR(0x19),
    RACQUET(0x1A),
    CONTROL_SHARED_CHANNEL(0x1B),
    PRESSURE_SENSOR_ARRAY(0x1C),
    MUSCLE_OXYGEN(0x1F),
    SHIFTING(0x22),
    BIKE_LIGHTS(0x23),
    BIKE_RADAR(0x28),
    DROPPER_SEATPOST(0x73),
    SUSPENSION(0x74),
    WEIGHT_SCALE(0x77),
    HEART_RATE(0x78),
    BIKE_SPEED_CADENCE(0x79),
    BIKE_CADENCE(0x7A),
    BIKE_SPEED(0x7B),
    STRIDE_SPEED_DISTANCE(0x7C),
    UNKNOWN(0xFFFF);

    public static final ANTDeviceTypeAnt[] VALUES = values();
    
    /**
     * Filled once by the static block below and read only by fromCode.
     */
    private static SparseArray<ANTDeviceTypeAnt> CODE_LOOKUP = new SparseArray<ANTDeviceTypeAnt>();

    static {
        for (ANTDeviceTypeAnt tgt : VALUES) {
            final int test = tgt.getCode();
            if (CODE_LOOKUP.indexOfKey(test) >= 0) {
                throw new AssertionError("Non unique code " + test);
            }
            CODE_LOOKUP.put(test, tgt);
        }
    }

    private final int code;

    private ANTDeviceTypeAnt(int id) {
        code = id;
    }
    
    public int getCode() {
        return code;
    }
       
    /**
     * Returns the same value as getCode.
     */
    public int getRawDeviceType() {
        return code;
    }

    public static ANTDeviceTypeAnt fromCode(int test) {
        // Unlisted codes fall back to UNKNOWN: for example, 0x78 gives HEART_RATE and 0x02 gives
        // UNKNOWN. 0xFFFF is itself in the table and also gives UNKNOWN.
        ANTDeviceTypeAnt out = CODE_LOOKUP.get(test);
        return out != null ? out : UNKNOWN;
    }
    
    public static ANTDeviceTypeAnt fromSensorType(HardwareConnectorTypes.SensorType sensorType) {
        switch (sensorType) {
        case BIKE_POWER:
            return BIKE_POWER;
            
        case BIKE_SPEED:
            return BIKE_SPEED;
            
        case BIKE_CADENCE:
            return BIKE_CADENCE;
            
        case BIKE_SPEED_CADENCE:
            return BIKE_SPEED_CADENCE;
            
        case FOOTPOD:
            return STRIDE_SPEED_DISTANCE;
            
        case HEARTRATE:
            return HEART_RATE;
            
        case DISPLAY:
            return UNKNOWN;
            
        case GPS:
            return UNKNOWN;
            
        case BOLT:
            return UNKNOWN;
            
        case BAROM:
            return UNKNOWN;
            
        case TEMP:
            return UNKNOWN;

        case ACCEL:
            return UNKNOWN;
            
        case ANCS:
            return UNKNOWN;
            
        case FITNESS_EQUIP:
            return UNKNOWN;
            
        case MUSCLE_OXYGEN:
            return MUSCLE_OXYGEN;
            
        case GEAR_SELECTION:
            return UNKNOWN;
        }
        
        // Reached only for a SensorType not handled above; it is reported through Logger.assert_
        // and UNKNOWN is returned.
        Logger.assert_(sensorType.toString());
        return UNKNOWN;
    }
}
