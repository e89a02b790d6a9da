/*
 * Static conversions between ANT plugin values and the connector's capability types. It maps
 * battery status to battery level, seconds to 1/1024 and 1/2048 second ticks, and sensor component
 * codes to component types. Component lookup branches first on the network type, then on the ANT+
 * or Shimano device type. For bike power and shifting it also decodes the raw component code. Enum
 * values with no mapping throw AssertionError, while component codes that decode to null become
 * UNKNOWN.
 */
package com.ralrevio.connector.conn.devices.ant;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeAnt;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeShim;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.pages.antplus.bikepower.ANTPlusBikePowerComponentType;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingComponentType;

import java.math.BigDecimal;

class ANTDeviceUtils {
	
	/**
	 * OK and NEW both map to GOOD, so only CRITICAL, LOW and GOOD come out. Unlisted statuses
	 * return null, and a null argument throws NullPointerException at the switch.
	 */
	static Battery.BatteryLevel toBatteryLevel(BatteryStatus batteryStatus) {
		switch (batteryStatus) {
		case CRITICAL:
			return Battery.BatteryLevel.CRITICAL;
		case GOOD:
			return Battery.BatteryLevel.GOOD; 
		case LOW:
			return Battery.BatteryLevel.LOW;
		case OK:
			return Battery.BatteryLevel.GOOD;
		case NEW:
			return Battery.BatteryLevel.GOOD;
		default:
			return null;
		}
	}
	
	static int timestamp1024FromSeconds(BigDecimal seconds) {
		// The result is truncated toward zero by intValue. For example, 1.5 s becomes 1536 ticks.
		BigDecimal timestamp3 = seconds.multiply(new BigDecimal(1024));
		return timestamp3.intValue();
	}
	
	static int timestamp2048FromSeconds(BigDecimal seconds) {
		// For example, 0.25 s becomes 512 ticks, also truncated toward zero.
		BigDecimal timestamp3 = seconds.multiply(new BigDecimal(2048));
		return timestamp3.intValue();
	}
	
	static SensorComponent.ComponentType toComponentType(ANTPlusBikePowerComponentType type) {
		switch (type) {
			case RIGHT_PEDAL:	return SensorComponent.ComponentType.RIGHT_PEDAL;
			case LEFT_PEDAL:	return SensorComponent.ComponentType.LEFT_PEDAL;
			case UNKNOWN:		return SensorComponent.ComponentType.UNKNOWN;  
			default:
				throw new AssertionError("Unhandled Bike Power Component " + type);
		}
	}
	
	/**
	 * Shimano sensors are resolved by device type alone through fromRaw, and componentType is
	 * ignored. ANT+ sensors pass both the device type and the component code on. Any other network
	 * type throws.
	 */
	static SensorComponent.ComponentType toComponentType(ANTSensorType antSensorType, int componentType) {
		ANTNetworkType networkType = antSensorType.getAntNetworkType();
		int deviceTypeCode = antSensorType.getDeviceTypeCode();
		
		switch (networkType) {
		case ANT_PLUS:
			ANTDeviceTypeAnt antDeviceTypeAnt = ANTDeviceTypeAnt.fromCode(deviceTypeCode);
			return toComponentType(antDeviceTypeAnt, componentType);
		case SHIMANO:
			ANTDeviceTypeShim antDeviceTypeShim = ANTDeviceTypeShim.fromRaw(deviceTypeCode);
			return toComponentType(antDeviceTypeShim);
		default:
			throw new AssertionError("Unhandled ANT network type " + networkType);
		}
	}
	
	private static SensorComponent.ComponentType toComponentType(ANTPlusShiftingComponentType type) {
		switch (type) {
		case FRONT_DERAILLEUR:				return SensorComponent.ComponentType.FRONT_DERAILLEUR;
		case REAR_DERAILLEUR:				return SensorComponent.ComponentType.REAR_DERAILLEUR;
		case LEFT_SHIFTER:					return SensorComponent.ComponentType.LEFT_SHIFTER;
		case RIGHT_SHIFTER:					return SensorComponent.ComponentType.RIGHT_SHIFTER;
		case EXTENSION_SHIFTER_ONE:			return SensorComponent.ComponentType.EXTENSION_SHIFTER_ONE;
		case LEFT_EXTENSION_SHIFTER_ONE:	return SensorComponent.ComponentType.LEFT_EXTENSION_SHIFTER_ONE;
		case RIGHT_EXTENSION_SHIFTER_ONE:	return SensorComponent.ComponentType.RIGHT_EXTENSION_SHIFTER_ONE;
		case EXTENSION_SHIFTER_TWO:			return SensorComponent.ComponentType.EXTENSION_SHIFTER_TWO;
		case LEFT_EXTENSION_SHIFTER_TWO:	return SensorComponent.ComponentType.LEFT_EXTENSION_SHIFTER_TWO;
		case RIGHT_EXTENSION_SHIFTER_TWO:	return SensorComponent.ComponentType.RIGHT_EXTENSION_SHIFTER_TWO;
		case SYSTEM:						return SensorComponent.ComponentType.SYSTEM;
		case UNKNOWN:						return SensorComponent.ComponentType.UNKNOWN; 
		default:
			throw new AssertionError("Unhandled Shifting Component " + type);
		}
	}
	
	/**
	 * Only bike power and shifting read componentType, and an unrecognised code gives UNKNOWN.
	 * Each other device type ignores the code and maps to a fixed SYSTEM or UNKNOWN.
	 */
	private static SensorComponent.ComponentType toComponentType(ANTDeviceTypeAnt antDeviceTypeAnt, int componentType) {
		switch (antDeviceTypeAnt) {
		case BIKE_POWER: {
			ANTPlusBikePowerComponentType bpComponentType = ANTPlusBikePowerComponentType.fromCode(componentType);
			if (bpComponentType != null) {
				return toComponentType(bpComponentType);
			} else {
				return SensorComponent.ComponentType.UNKNOWN;
			}
		}
		case SHIFTING: {
			ANTPlusShiftingComponentType shComponentType = ANTPlusShiftingComponentType.fromCode(componentType);
			if (shComponentType != null) {
				return toComponentType(shComponentType);
			} else {
				return SensorComponent.ComponentType.UNKNOWN;
			}
		}
		case BIKE_SPEED_CADENCE:
		case BIKE_CADENCE:
		case BIKE_SPEED:
		case MULTI_SPORT_SPEED_DISTANCE:
		case STRIDE_SPEED_DISTANCE:
		case ACTIVITY_MONITOR:
		case HEART_RATE:
		case RACQUET:
		case GEOCACHE_NODE:
		case BLOOD_PRESSURE:
		case CONTINUOUS_GLUCOSE_MONITOR:
		case ENVIRONMENT_SENSOR_LEGACY:
		case WEIGHT_SCALE:
		case DROPPER_SEATPOST:
		case BIKE_RADAR:
		case MUSCLE_OXYGEN:
		case ENV_SENSOR:
		case PRESSURE_SENSOR_ARRAY:
		case ANTFS:
			return SensorComponent.ComponentType.SYSTEM;
		case SUSPENSION:
		case FITNESS_EQUIPMENT:
		case BIKE_LIGHTS:
		case LIGHT_ELECTRIC_VEHICLE:
		case CONTROL:
		case CONTROL_SHARED_CHANNEL:
			return SensorComponent.ComponentType.UNKNOWN;
		case UNKNOWN:
			return SensorComponent.ComponentType.UNKNOWN;
		default:
			throw new AssertionError("Unhandled ANT+ device type " + antDeviceTypeAnt);
		}
	}
	
	/**
	 * A DI2 device is reported as the whole SYSTEM. Any type not listed throws.
	 */
	private static SensorComponent.ComponentType toComponentType(ANTDeviceTypeShim antDeviceTypeShim) {
		switch (antDeviceTypeShim) {
		case DI2:
			return SensorComponent.ComponentType.SYSTEM;
		case UNKNOWN:
			return SensorComponent.ComponentType.UNKNOWN;
		default:
			throw new AssertionError("Unhandled Shimano device type " + antDeviceTypeShim);
		}
	}
	
	
}
