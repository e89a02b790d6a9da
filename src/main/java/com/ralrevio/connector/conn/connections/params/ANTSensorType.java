/*
 * Catalogues the ANT and ANT+ sensor kinds the connector recognises. Each constant carries a
 * string key, the ANT network it runs on, and two fixed sets of capabilities, required and
 * optional, that its data may yield. Static lookups turn outside identifiers into a constant: a
 * device type from the ANT plugins library, a network type plus raw device type number, a generic
 * SensorType, or a stored key. Instance methods map back to a device type code, a SensorType, a
 * generic ProductType, a display name or the key. A sensor counts as supported only when it lists
 * at least one capability, and the switches below must be kept in step whenever a constant is
 * added.
 */
package com.ralrevio.connector.conn.connections.params;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeAnt;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeShim;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes the types of ANT and ANT+ sensor that the Connector can connect to.
 */
public enum ANTSensorType {
    
    /** ANT+ Bike Cadence Sensor */
    ANTPLUS_BIKE_CADENCE(
            "ANTPLUS_BIKE_CADENCE_SENSOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {
                    CapabilityType.CrankRevs,
                    CapabilityType.DeviceInfo, 
            },
            new CapabilityType[] {
                    CapabilityType.Battery,
            }),
    
    /** ANT+ Bike Power Sensor */
    ANTPLUS_BIKE_POWER(
            "ANTPLUS_BIKE_POWER_SENSOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {
                    CapabilityType.BikePower,
                    CapabilityType.DeviceInfo,
            },
            new CapabilityType[] {
                    CapabilityType.CrankRevs,
                    CapabilityType.WheelRevs,
                    CapabilityType.BikeTorque,
                    CapabilityType.BikePedalPowerBalance,
                    CapabilityType.BikePedalPowerContribution,
                    CapabilityType.BikePedalSmoothness,
                    CapabilityType.BikeTorqueEffectiveness, 
                    CapabilityType.Battery,
            }),
    
    /** ANT+ Bike Speed Sensor */
    ANTPLUS_BIKE_SPEED(
            "ANTPLUS_BIKE_SPEED_SENSOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {
                    CapabilityType.WheelRevs, 
                    CapabilityType.DeviceInfo,
            },
            new CapabilityType[] {
                    CapabilityType.Battery,
            }),
    
    /** ANT+ Combined Bike Speed and Cadence Sensor */
    ANTPLUS_COMBINED_BIKE_SPEED_CADENCE(
            "ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {
                    CapabilityType.WheelRevs, 
                    CapabilityType.CrankRevs,
            },
            new CapabilityType[] {}),
    
    /** ANT+ Heart Rate Sensor */
    ANTPLUS_HEART_RATE(
            "ANTPLUS_HEART_RATE_SENSOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {
                    CapabilityType.Heartrate,
                    CapabilityType.DeviceInfo,
            },
            new CapabilityType[] {}),
    
    /** ANT+ Stride Based Speed and Distance Monitor */
    ANTPLUS_STRIDE(
            "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {
                    CapabilityType.DeviceInfo,
                    CapabilityType.RunSteps,
            },
            new CapabilityType[] {
                    CapabilityType.Battery,
            }),
    
    /** ANT+ Blood Pressure Monitor */
    ANTPLUS_BLOOD_PRESSURE_MONITOR(
            "ANTPLUS_BLOOD_PRESSURE_MONITOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {}, 
            new CapabilityType[] {}),
    
    /** ANT+ Controllable Device */
    ANTPLUS_CONTROLLABLE_DEVICE(
            "ANTPLUS_CONTROLLABLE_DEVICE",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {}, 
            new CapabilityType[] {}),
    
    /** ANT+ Temperature Sensor */
    ANTPLUS_ENVIRONMENT(
            "ANTPLUS_ENVIRONMENT_SENSOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),
    
    /** ANT+ Geocache Node */
    ANTPLUS_GEOCACHE_NODE(
            "ANTPLUS_GEOCACHE_NODE",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),
    
    /** ANT+ Sync Device */
    ANTPLUS_SYNC(
            "ANTPLUS_SYNC",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),
    
    /** ANT+ Weight Scale */
    ANTPLUS_WEIGHT_SCALE(
            "ANTPLUS_WEIGHT_SCALE",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {
                    CapabilityType.DeviceInfo, 
            },
            new CapabilityType[] {
                    CapabilityType.Battery,
            }),
    
    /** ANT+ Fitness Equipment */
    ANTPLUS_FITNESS_EQUIPMENT(
            "ANTPLUS_FITNESS_EQUIPMENT",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),
    
    /** ANT+ Muscle Oxygen Sensor */
    ANTPLUS_MUSCLE_OXYGEN(
            "ANTPLUS_MUSCLE_OXYGEN_SENSOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {
                    CapabilityType.SaturatedHemoglobin,
                    CapabilityType.SessionStateControlPoint,
                    CapabilityType.DeviceInfo,
            },
            new CapabilityType[] {
                    CapabilityType.HemoglobinConcentration,
                    CapabilityType.Battery, 
            }),
    
    /** ANT+ Shifting Sensor */
    ANTPLUS_SHIFTING(
            "ANTPLUS_SHIFTING_SENSOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {
                    CapabilityType.DeviceInfo,
                    CapabilityType.Battery, 
            },
            new CapabilityType[] {}),
    
    /** Shimano Di2 Sensor */
    SHIMANO_DI2(
            "SHIMANO_DI2_SENSOR",
            ANTNetworkType.SHIMANO,
            new CapabilityType[] {
                    CapabilityType.DeviceInfo,
                    CapabilityType.Battery,
                    CapabilityType.GearSelection,
            },
            new CapabilityType[] {
                    CapabilityType.ButtonInput,
            }),
    
    /**
     * From here to the end of the list, each constant has empty required and optional sets, so
     * isSupported returns false for it. fromDeviceType never returns any of these constants; they
     * are reached only through toAntSensorType from a raw device type number.
     */
    ANTPLUS_ACTIVITY_MONITOR(
            "ANTPLUS_ACTIVITY_MONITOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR(
            "ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    ANTPLUS_CONTROL_HUB(
            "ANTPLUS_CONTROL_HUB",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    ANTPLUS_LIGHTS(
            "ANTPLUS_LIGHTS",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    ANTPLUS_LIGHT_ELECTRIC_VEHICLE(
            "ANTPLUS_LIGHT_ELECTRIC_VEHICLE",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    ANTPLUS_MULTISPORT_SPEED_DISTANCE(
            "ANTPLUS_MULTISPORT_SPEED_DISTANCE",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    ANTPLUS_PRESSURE_SENSOR_ARRAY(
            "ANTPLUS_PRESSURE_SENSOR_ARRAY",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    ANTPLUS_RACQUET(
            "ANTPLUS_RACQUET",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    ANTPLUS_RADAR(
            "ANTPLUS_RADAR",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    ANTPLUS_SEAT_POST(
            "ANTPLUS_SEAT_POST",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    /**
     * SUSPENSION is the last constant. Any constant added after it also needs a case in
     * toDeviceTypeCode and toString, whose switches end in AssertionError, and in
     * getGenericProductType, whose default throws; getSensorType and isBikeSpeedOrCadenceSensor
     * instead fall to null or false.
     */
    ANTPLUS_SUSPENSION(
            "ANTPLUS_SUSPENSION",
            ANTNetworkType.ANT_PLUS,
            new CapabilityType[] {},
            new CapabilityType[] {}),

    // Insert new values above this point if required.
    ;
    
    /**
     * Cached once because values() returns a fresh copy of the array on each call; fromKey scans
     * this array rather than calling values() every time.
     */
    public static final ANTSensorType[] VALUES = ANTSensorType.values();

    /**
     * String key returned by getKey and matched by fromKey. It differs from name() for several
     * constants: for example, ANTPLUS_BIKE_CADENCE has key ANTPLUS_BIKE_CADENCE_SENSOR. Every key
     * in the list is distinct, so fromKey finds at most one match.
     */
    private final String mId;

    /**
     * Network this sensor runs on, which decides how its raw device type number is read.
     * ANTDeviceTypeShim is used for SHIMANO_DI2 and ANTDeviceTypeAnt for the rest, in both
     * toAntSensorType and toDeviceTypeCode.
     */
    private final ANTNetworkType mAntNetworkType;

    /**
     * Capabilities the sensor is expected to produce. The set is built once in the constructor and
     * not changed afterwards, because the getters only hand out copies.
     */
    private final Set<CapabilityType> mRequiredCapabilityTypes;
    
    /**
     * Capabilities the sensor may or may not produce depending on the device. No constant in the
     * list puts the same capability in both sets.
     */
    private final Set<CapabilityType> mOptionalCapabilityTypes;
    
    /**
     * Copies each array into its own HashSet, so a repeated entry collapses to one and an empty
     * array yields an empty set; the arrays are not kept.
     */
    private ANTSensorType(String id, ANTNetworkType antNetworkType, CapabilityType[] requiredCapabilityTypes,
                          CapabilityType[] optionalCapabilityTypes) {
        mId = id;
        mAntNetworkType = antNetworkType;
        mRequiredCapabilityTypes = new HashSet<>(Arrays.asList(requiredCapabilityTypes));
        mOptionalCapabilityTypes = new HashSet<>(Arrays.asList(optionalCapabilityTypes));
    }
    
    /**
     * @return the {@link NetworkType} that this sensor operates on.
     */
    public NetworkType getNetworkType() {
        // Delegates to the ANT network type, so each constant reports whatever NetworkType its
        // ANTNetworkType maps to.
        return getAntNetworkType().getNetworkType();
    }
    
    /**
     * @return true if the Connector supports this type of sensor
     */
    public boolean isSupported() {
        // True when either set has an entry. ANTPLUS_COMBINED_BIKE_SPEED_CADENCE has two required
        // and no optional capabilities, so it is supported, while ANTPLUS_SYNC has two empty sets
        // and is not. ANTPLUS_WEIGHT_SCALE counts as supported here, yet getSensorType returns
        // null for it and getGenericProductType throws.
        return !(mRequiredCapabilityTypes.isEmpty() && mOptionalCapabilityTypes.isEmpty());
    }
    
    /**
     * @param deviceType  a DeviceType from the ANT plugins
     * @return the matching {@link ANTSensorType}, or null if is not a supported device type
     */
    public static ANTSensorType fromDeviceType(DeviceType deviceType) {
        // Switching on a null argument throws NullPointerException. Only twelve plugin device
        // types are mapped; any other value falls to the default and returns null, so callers must
        // handle null.
        switch (deviceType) {
        case BIKE_CADENCE:              return ANTPLUS_BIKE_CADENCE;
        case BIKE_POWER:                return ANTPLUS_BIKE_POWER;
        case BIKE_SPD:                  return ANTPLUS_BIKE_SPEED;
        case BIKE_SPDCAD:               return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
        case HEARTRATE:                 return ANTPLUS_HEART_RATE;
        case STRIDE_SDM:                return ANTPLUS_STRIDE;
        case BLOOD_PRESSURE:            return ANTPLUS_BLOOD_PRESSURE_MONITOR;
        case ENVIRONMENT:               return ANTPLUS_ENVIRONMENT;
        case WEIGHT_SCALE:              return ANTPLUS_WEIGHT_SCALE;
        case GEOCACHE:                  return ANTPLUS_GEOCACHE_NODE;
        case CONTROLLABLE_DEVICE:       return ANTPLUS_CONTROLLABLE_DEVICE;
        case FITNESS_EQUIPMENT:         return ANTPLUS_FITNESS_EQUIPMENT;
        default:                        return null;
        }
    }

    /**
     * Resolves a raw device type number in the context of its network. The same number is decoded
     * by ANTDeviceTypeAnt for ANT_PLUS and by ANTDeviceTypeShim for SHIMANO, so the pair, not the
     * number alone, identifies the sensor. Returns null when the lookup yields UNKNOWN, and throws
     * AssertionError for a network or lookup constant that has no case.
     */
    public static ANTSensorType toAntSensorType(ANTNetworkType antNetworkType, int deviceType) {
        switch (antNetworkType) {
        case ANT_PLUS:
            // fromCode turns the number into a constant. Each listed case returns, so control
            // leaves this inner switch only for a constant not listed here.
            ANTDeviceTypeAnt antDeviceType = ANTDeviceTypeAnt.fromCode(deviceType);
            switch (antDeviceType) {
            case ACTIVITY_MONITOR: return ANTPLUS_ACTIVITY_MONITOR;
            case ANTFS: return ANTPLUS_SYNC;
            case BIKE_CADENCE: return ANTPLUS_BIKE_CADENCE;
            case BIKE_LIGHTS: return ANTPLUS_LIGHTS;
            case BIKE_POWER: return ANTPLUS_BIKE_POWER;
            case BIKE_RADAR: return ANTPLUS_RADAR;
            case BIKE_SPEED: return ANTPLUS_BIKE_SPEED;
            case BIKE_SPEED_CADENCE: return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
            case BLOOD_PRESSURE: return ANTPLUS_BLOOD_PRESSURE_MONITOR;
            case CONTINUOUS_GLUCOSE_MONITOR: return ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR;
            case CONTROL: return ANTPLUS_CONTROLLABLE_DEVICE;
            case CONTROL_SHARED_CHANNEL: return ANTPLUS_CONTROL_HUB;
            case DROPPER_SEATPOST: return ANTPLUS_SEAT_POST;
            // Both environment constants map to ANTPLUS_ENVIRONMENT, but toDeviceTypeCode maps
            // back only to ENV_SENSOR's code. A legacy environment code therefore does not round
            // trip.
            case ENVIRONMENT_SENSOR_LEGACY:
            case ENV_SENSOR: return ANTPLUS_ENVIRONMENT;
            case GEOCACHE_NODE: return ANTPLUS_GEOCACHE_NODE;
            case HEART_RATE: return ANTPLUS_HEART_RATE;
            case LIGHT_ELECTRIC_VEHICLE: return ANTPLUS_LIGHT_ELECTRIC_VEHICLE;
            case MULTI_SPORT_SPEED_DISTANCE: return ANTPLUS_MULTISPORT_SPEED_DISTANCE;
            case MUSCLE_OXYGEN: return ANTPLUS_MUSCLE_OXYGEN;
            case PRESSURE_SENSOR_ARRAY: return ANTPLUS_PRESSURE_SENSOR_ARRAY;
            case RACQUET: return ANTPLUS_RACQUET;
            case SHIFTING: return ANTPLUS_SHIFTING;
            case STRIDE_SPEED_DISTANCE: return ANTPLUS_STRIDE;
            case SUSPENSION: return ANTPLUS_SUSPENSION;
            case WEIGHT_SCALE: return ANTPLUS_WEIGHT_SCALE;
            case FITNESS_EQUIPMENT: return ANTPLUS_FITNESS_EQUIPMENT;

            // UNKNOWN returns null instead of throwing, so a device type that fromCode reports as
            // UNKNOWN reaches the caller as null.
            case UNKNOWN: return null;
            }
            // Reached only if ANTDeviceTypeAnt gains a constant without a case above. Without this
            // throw, control would fall through into the SHIMANO case and decode the same number
            // again.
            throw new AssertionError(antDeviceType.name());
        case SHIMANO:
            // Same pattern for the SHIMANO table: DI2 maps to SHIMANO_DI2, UNKNOWN to null, and
            // any other constant reaches the AssertionError below.
            ANTDeviceTypeShim antDeviceTypeShim = ANTDeviceTypeShim.fromRaw(deviceType);
            switch (antDeviceTypeShim) {
            case DI2: return SHIMANO_DI2;
            case UNKNOWN: return null;
            }
            throw new AssertionError(antDeviceTypeShim.name());
        }
        // Reached only for an ANTNetworkType constant other than ANT_PLUS and SHIMANO.
        throw new AssertionError(antNetworkType.name());
    }
    
    /**
     * Returns a ProductType for exactly the nine constants whose getSensorType is non-null; every
     * other constant throws AssertionError. A caller that may hold any constant has to filter
     * first, for instance by checking for a non-null getSensorType.
     */
    public ProductType getGenericProductType() {
        switch (this) {
        case ANTPLUS_BIKE_CADENCE:                  return ProductType.GENERIC_BIKE_CADENCE;
        case ANTPLUS_BIKE_POWER:                    return ProductType.GENERIC_BIKE_POWER;
        case ANTPLUS_BIKE_SPEED:                    return ProductType.GENERIC_BIKE_SPEED;
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:   return ProductType.GENERIC_BIKE_SPEED_CADENCE;
        case ANTPLUS_HEART_RATE:                    return ProductType.GENERIC_HEARTRATE;
        case ANTPLUS_MUSCLE_OXYGEN:                 return ProductType.GENERIC_MUSCLE_OXYGEN;
        case ANTPLUS_SHIFTING:                      return ProductType.GENERIC_GEAR_SELECTION;
        case ANTPLUS_STRIDE:                        return ProductType.GENERIC_FOOTPOD;
        case SHIMANO_DI2:                           return ProductType.SHIMANO_DI2;
        case ANTPLUS_BLOOD_PRESSURE_MONITOR:
        case ANTPLUS_CONTROLLABLE_DEVICE:
        case ANTPLUS_ENVIRONMENT:
        case ANTPLUS_GEOCACHE_NODE:
        case ANTPLUS_SYNC:
        case ANTPLUS_WEIGHT_SCALE:
        case ANTPLUS_FITNESS_EQUIPMENT:
        case ANTPLUS_ACTIVITY_MONITOR:
        case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
        case ANTPLUS_CONTROL_HUB:
        case ANTPLUS_LIGHTS:
        case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
        case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
        case ANTPLUS_PRESSURE_SENSOR_ARRAY:
        case ANTPLUS_RACQUET:
        case ANTPLUS_RADAR:
        case ANTPLUS_SEAT_POST:
        case ANTPLUS_SUSPENSION:
            // No generic type defined.
            throw new AssertionError(name());

        default:
            // New type was added but not associated with a product type yet.
            throw new AssertionError(name());
        }
    }
    
    /**
     * Returns the string key, not name(); fromKey is its inverse.
     */
    public String getKey() {
        return mId;
    }
    
    /**
     * @return a modifiable copy of my optional capabilities.
     */
    public Set<CapabilityType> getOptionalCapabilityTypes() {
        // Returns a fresh HashSet on each call, so the caller may modify it without touching the
        // set shared by every user of this constant.
        return new HashSet<>(mOptionalCapabilityTypes);
    }

    /**
     * @return the capabilities that this sensor may produce.
     * This method returns a new set that is modifiable.
     */
    public Set<CapabilityType> getPossibleCapabilityTypes() {
        // Sizes the union by the sum of both set sizes, which is an upper bound on the result. For
        // ANTPLUS_BIKE_POWER that is 2 required plus 8 optional, giving ten distinct entries.
        Set<CapabilityType> result = new HashSet<>(mRequiredCapabilityTypes.size() + mOptionalCapabilityTypes.size());
        result.addAll(mRequiredCapabilityTypes);
        result.addAll(mOptionalCapabilityTypes);
        return result;
    }
    
    /**
     * @return the capabilities that this sensor is known to produce.
     * This method returns a new set that is modifiable.
     */
    public Set<CapabilityType> getRequiredCapabilityTypes() {
        // A copy, like the optional set, so changes by the caller stay local.
        return new HashSet<>(mRequiredCapabilityTypes);
    }
    
    /**
     * @return the SensorType that this maps to, or null if no corresponding {@link SensorType}
     */
    public SensorType getSensorType() {
        // ANTPLUS_SHIFTING and SHIMANO_DI2 both map to GEAR_SELECTION, but fromSensorType maps
        // GEAR_SELECTION back only to ANTPLUS_SHIFTING. SHIMANO_DI2 therefore does not round trip
        // through SensorType.
        switch (this) {
        case ANTPLUS_BIKE_CADENCE:                  return SensorType.BIKE_CADENCE;
        case ANTPLUS_BIKE_POWER:                    return SensorType.BIKE_POWER;
        case ANTPLUS_BIKE_SPEED:                    return SensorType.BIKE_SPEED;
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:   return SensorType.BIKE_SPEED_CADENCE;
        case ANTPLUS_HEART_RATE:                    return SensorType.HEARTRATE;
        case ANTPLUS_STRIDE:                        return SensorType.FOOTPOD;
        case ANTPLUS_MUSCLE_OXYGEN:                 return SensorType.MUSCLE_OXYGEN;
        case ANTPLUS_SHIFTING:
        case SHIMANO_DI2:                           return SensorType.GEAR_SELECTION;
        case ANTPLUS_BLOOD_PRESSURE_MONITOR:
        case ANTPLUS_CONTROLLABLE_DEVICE:
        case ANTPLUS_ENVIRONMENT:
        case ANTPLUS_GEOCACHE_NODE:
        case ANTPLUS_SYNC:
        case ANTPLUS_WEIGHT_SCALE:
        case ANTPLUS_FITNESS_EQUIPMENT:
        case ANTPLUS_ACTIVITY_MONITOR:
        case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
        case ANTPLUS_CONTROL_HUB:
        case ANTPLUS_LIGHTS:
        case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
        case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
        case ANTPLUS_PRESSURE_SENSOR_ARRAY:
        case ANTPLUS_RACQUET:
        case ANTPLUS_RADAR:
        case ANTPLUS_SEAT_POST:
        case ANTPLUS_SUSPENSION:
        // The default shares the null result, so a newly added constant returns null here until it
        // is given a case.
        default:
            return null;
        }
    }
    
    public ANTNetworkType getAntNetworkType() {
        return mAntNetworkType;
    }
    
    /**
     * Every constant has a case, so the trailing AssertionError fires only for a constant added
     * later without one; a null argument throws NullPointerException at the switch. SHIMANO_DI2
     * takes its number from ANTDeviceTypeShim rather than ANTDeviceTypeAnt, so the result has to
     * be read together with getAntNetworkType, as toAntSensorType does.
     */
    public static int toDeviceTypeCode(ANTSensorType antPlusSensorType) {
        switch (antPlusSensorType) {
        case ANTPLUS_BIKE_CADENCE: return ANTDeviceTypeAnt.BIKE_CADENCE.getCode();
        case ANTPLUS_BIKE_POWER: return ANTDeviceTypeAnt.BIKE_POWER.getCode();
        case ANTPLUS_BIKE_SPEED: return ANTDeviceTypeAnt.BIKE_SPEED.getCode();
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE: return ANTDeviceTypeAnt.BIKE_SPEED_CADENCE.getCode();
        case ANTPLUS_HEART_RATE: return ANTDeviceTypeAnt.HEART_RATE.getCode();
        case ANTPLUS_MUSCLE_OXYGEN: return ANTDeviceTypeAnt.MUSCLE_OXYGEN.getCode();
        case ANTPLUS_SHIFTING: return ANTDeviceTypeAnt.SHIFTING.getCode();
        case ANTPLUS_STRIDE: return ANTDeviceTypeAnt.STRIDE_SPEED_DISTANCE.getCode();
        case SHIMANO_DI2: return ANTDeviceTypeShim.DI2.getRawDeviceType();
        case ANTPLUS_BLOOD_PRESSURE_MONITOR: return ANTDeviceTypeAnt.BLOOD_PRESSURE.getCode();
        case ANTPLUS_CONTROLLABLE_DEVICE: return ANTDeviceTypeAnt.CONTROL.getCode();
        case ANTPLUS_ENVIRONMENT: return ANTDeviceTypeAnt.ENV_SENSOR.getCode();
        case ANTPLUS_GEOCACHE_NODE: return ANTDeviceTypeAnt.GEOCACHE_NODE.getCode();
        case ANTPLUS_SYNC: return ANTDeviceTypeAnt.ANTFS.getCode();
        case ANTPLUS_WEIGHT_SCALE: return ANTDeviceTypeAnt.WEIGHT_SCALE.getCode();
        case ANTPLUS_FITNESS_EQUIPMENT: return ANTDeviceTypeAnt.FITNESS_EQUIPMENT.getCode();
        case ANTPLUS_ACTIVITY_MONITOR: return ANTDeviceTypeAnt.ACTIVITY_MONITOR.getCode();
        case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR: return ANTDeviceTypeAnt.CONTINUOUS_GLUCOSE_MONITOR.getCode();
        case ANTPLUS_CONTROL_HUB: return ANTDeviceTypeAnt.CONTROL_SHARED_CHANNEL.getCode();
        case ANTPLUS_LIGHTS: return ANTDeviceTypeAnt.BIKE_LIGHTS.getCode();
        case ANTPLUS_LIGHT_ELECTRIC_VEHICLE: return ANTDeviceTypeAnt.LIGHT_ELECTRIC_VEHICLE.getCode();
        case ANTPLUS_MULTISPORT_SPEED_DISTANCE: return ANTDeviceTypeAnt.MULTI_SPORT_SPEED_DISTANCE.getCode();
        case ANTPLUS_PRESSURE_SENSOR_ARRAY: return ANTDeviceTypeAnt.PRESSURE_SENSOR_ARRAY.getCode();
        case ANTPLUS_RACQUET: return ANTDeviceTypeAnt.RACQUET.getCode();
        case ANTPLUS_RADAR: return ANTDeviceTypeAnt.BIKE_RADAR.getCode();
        case ANTPLUS_SEAT_POST: return ANTDeviceTypeAnt.DROPPER_SEATPOST.getCode();
        case ANTPLUS_SUSPENSION: return ANTDeviceTypeAnt.SUSPENSION.getCode();
        }
        throw new AssertionError(antPlusSensorType);
    }

    /**
     * Instance form of toDeviceTypeCode, with the same AssertionError rule for a constant lacking
     * a case.
     */
    public int getDeviceTypeCode() {
        return toDeviceTypeCode(this);
    }
    
    /**
     * Instance form of the static check; the receiver is never null, so the null branch there does
     * not apply.
     */
    public boolean isBikeSpeedOrCadenceSensor() {
        return isBikeSpeedOrCadenceSensor(this);
    }
    
    /**
     * Checks membership in the stored sets directly, so no copy is made, unlike the getters.
     */
    public boolean isOptionalCapability(CapabilityType capabilityType) {
        return mOptionalCapabilityTypes.contains(capabilityType);
    }
    
    /**
     * Gives the same answer as getPossibleCapabilityTypes().contains without building the union.
     * For ANTPLUS_BIKE_POWER, WheelRevs is possible and optional but not required.
     */
    public boolean isPossibleCapability(CapabilityType capabilityType) {
        return mRequiredCapabilityTypes.contains(capabilityType) || mOptionalCapabilityTypes.contains(capabilityType);
    }
    
    public boolean isRequiredCapability(CapabilityType capabilityType) {
        return mRequiredCapabilityTypes.contains(capabilityType);
    }
    
    /**
     * Returns a display name, not the key; lookups by string go through getKey and fromKey. Every
     * constant has a case, so the AssertionError is thrown only for a constant added later without
     * a display name.
     */
    @Override
    public String toString() {
        switch (this) {
        case ANTPLUS_BIKE_CADENCE:                  return "ANT+ Bike Cadence Sensor";
        case ANTPLUS_BIKE_POWER:                    return "ANT+ Bike Power Sensor";
        case ANTPLUS_BIKE_SPEED:                    return "ANT+ Bike Speed Sensor";
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:   return "ANT+ Combined Bike Speed and Cadence Sensor";
        case ANTPLUS_HEART_RATE:                    return "ANT+ Heart Rate Sensor";
        case ANTPLUS_MUSCLE_OXYGEN:                 return "ANT+ Muscle Oxygen Sensor";
        case ANTPLUS_SHIFTING:                      return "ANT+ Shifting";
        case ANTPLUS_STRIDE:                        return "ANT+ Stride Based Speed and Distance Monitor";
        case SHIMANO_DI2:                           return "Shimano Di2";
        case ANTPLUS_BLOOD_PRESSURE_MONITOR:        return "ANT+ Blood Pressure Monitor";
        case ANTPLUS_CONTROLLABLE_DEVICE:           return "ANT+ Controllable Device";
        case ANTPLUS_ENVIRONMENT:                   return "ANT+ Temperature Sensor";
        case ANTPLUS_GEOCACHE_NODE:                 return "ANT+ Geocache Node";
        case ANTPLUS_SYNC:                          return "ANT+ Sync Device";
        case ANTPLUS_WEIGHT_SCALE:                  return "ANT+ Weight Scale";
        case ANTPLUS_FITNESS_EQUIPMENT:             return "ANT+ Fitness Equipment";
        case ANTPLUS_ACTIVITY_MONITOR:              return "ANT+ Activity Monitor";
        case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:    return "ANT+ Glucose Monitor";
        case ANTPLUS_CONTROL_HUB:                   return "ANT+ Control Hub";
        case ANTPLUS_LIGHTS:                        return "ANT+ Bike Light";
        case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:        return "ANT+ Light Electric Vehicle";
        case ANTPLUS_MULTISPORT_SPEED_DISTANCE:     return "ANT+ Multi-sport Speed/Distance";
        case ANTPLUS_PRESSURE_SENSOR_ARRAY:         return "ANT+ Pressure Sensor Array";
        case ANTPLUS_RACQUET:                       return "ANT+ Racquet";
        case ANTPLUS_RADAR:                         return "ANT+ Bike Radar";
        case ANTPLUS_SEAT_POST:                     return "ANT+ Dropper Seatpost";
        case ANTPLUS_SUSPENSION:                    return "ANT+ Suspension";
        }
        throw new AssertionError(name());
    }
    
    /**
     * Linear scan over VALUES comparing the stored key with equals, so a name() string such as
     * ANTPLUS_BIKE_CADENCE finds nothing, while ANTPLUS_BIKE_CADENCE_SENSOR finds that constant. A
     * null or unmatched key returns null, since equals(null) is false.
     */
    public static ANTSensorType fromKey(String key) {
        for (ANTSensorType value : VALUES)
            if (value.getKey().equals(key))
                return value;
        return null;
    }
    
    /**
     * Null returns false before the switch, which would otherwise throw NullPointerException. Only
     * the three speed and cadence constants return true; ANTPLUS_BIKE_POWER returns false even
     * though it may produce CrankRevs and WheelRevs.
     */
    public static boolean isBikeSpeedOrCadenceSensor(ANTSensorType sensorType) {
        if (sensorType == null)
            return false;
        switch (sensorType) {
        case ANTPLUS_BIKE_CADENCE:
        case ANTPLUS_BIKE_SPEED:
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            return true;
        case ANTPLUS_BIKE_POWER:
        case ANTPLUS_HEART_RATE:
        case ANTPLUS_STRIDE:
        case ANTPLUS_MUSCLE_OXYGEN:
        case ANTPLUS_SHIFTING:
        case SHIMANO_DI2:
        case ANTPLUS_BLOOD_PRESSURE_MONITOR:
        case ANTPLUS_CONTROLLABLE_DEVICE:
        case ANTPLUS_ENVIRONMENT:
        case ANTPLUS_GEOCACHE_NODE:
        case ANTPLUS_SYNC:
        case ANTPLUS_WEIGHT_SCALE:
        case ANTPLUS_FITNESS_EQUIPMENT:
        case ANTPLUS_ACTIVITY_MONITOR:
        case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
        case ANTPLUS_CONTROL_HUB:
        case ANTPLUS_LIGHTS:
        case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
        case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
        case ANTPLUS_PRESSURE_SENSOR_ARRAY:
        case ANTPLUS_RACQUET:
        case ANTPLUS_RADAR:
        case ANTPLUS_SEAT_POST:
        case ANTPLUS_SUSPENSION:
        // A newly added constant falls to the default and counts as false.
        default:
            return false;
        }
    }
    
    /**
     * Returns only ANT+ constants, never SHIMANO_DI2. The listed SensorType values with no ANT
     * counterpart return null, while a SensorType constant not listed at all throws
     * AssertionError, so adding a SensorType needs a case here. A null argument throws
     * NullPointerException at the switch.
     */
    public static ANTSensorType fromSensorType(SensorType sensorType) {
        switch (sensorType) {
        case BIKE_POWER:            return ANTPLUS_BIKE_POWER;
        case BIKE_SPEED:            return ANTPLUS_BIKE_SPEED;
        case BIKE_CADENCE:          return ANTPLUS_BIKE_CADENCE;
        case BIKE_SPEED_CADENCE:    return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
        case FOOTPOD:               return ANTPLUS_STRIDE;
        case HEARTRATE:             return ANTPLUS_HEART_RATE;
        case MUSCLE_OXYGEN:         return ANTPLUS_MUSCLE_OXYGEN;
        case GEAR_SELECTION:        return ANTPLUS_SHIFTING;
        case DISPLAY:
        case GPS:
        case BOLT:
        case BAROM:
        case TEMP:
        case ACCEL:
        case ANCS:
        case FITNESS_EQUIP:
            // Null here means no ANT sensor type corresponds to the given SensorType.
            return null;
        default:
            throw new AssertionError(sensorType.name());
        }
    }
    
}
