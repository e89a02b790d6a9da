/*
 * Lists known products, each with an integer code and zero or more regular expressions over the
 * advertised device name. fromName tests a name against the patterns in declaration order and
 * returns the first match. fromCode looks up the code table built at class load, and
 * fromSensorType supplies a type when only the sensor kind is known. The is* predicates group
 * products for callers such as ConnectionParamsSet, which prefers KICKR and TICKR X entries and
 * treats generic types as replaceable.
 */
package com.ralrevio.connector.conn.connections.params;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * Specifies the specific product type.
 *
 */
public enum ProductType {
    
    /**
     * Codes are independent of declaration order (KICKR SNAP is 46, ELEMNT MINI is 55) and must
     * stay unique, which the static block checks.
     */
    BEETS_BLU               (0, "^Beets BLU HRM1$"),
    CASIO_STB1000           (1, "^CASIO STB-1000 $"),
    CATEYE_CSC              (2, "^CATEYE_CSC$"),
    CATEYE_HR               (3, "^CATEYE_HRM$"),
    CYCLEOPS_POWERCAL       (4, "^PowerCal$"),
    CYCLEOPS_POWERTAP       (5, "^powertap$"),
    KINETIC_IN_RIDE         (6, "^InRide by Wahoo$"),
    MAGELLAN_BOISE          (7, "^Boise$"),
    MAGELLAN_ECHO           (8, "^Echo$"),
    MI_COACH_HRM            (9, "^miCoach HRM$"),
    MIO_GLOBAL_ALPHA        (10, "^ALPHA$", "^MIO GLOBAL$"),
    NORDIC_DFU_MODE         (11, "^DFU$"),
    PEAR_HRM                (12, "^PEAR V1.7$", "^PEAR V3.0$"),
    POLAR_RUN               (13, "^Polar RUN [0-9a-fA-F]{8}$"),
    POWER_BEAM_PRO_BT       (14, "^powerbeam$"),
    SCOSCHE_HRM             (15,"^Scosche HRM"),
    SCOSCHE_SPEED_CADENCE   (16,"^Scosche BlueSC"),
    SLEEP_RATE_HR           (17, "^SleepRate BLE v1.2$"),
    SMART_EASE_HR           (18, "^Smart Ease HR Strap$"),
    SPREE_FITNESS_MONITOR   (19, "^Spree$"),
    STAGES_POWER            (20, "stages_power_meter", "^Stages( [0-9 ]{1,5})?$"),
    TACX_SATORI             (21, "^Tacx Satori"),
    TIMEX_M054              (22, "^TIMEX [0-9a-fA-F]{4}$", "^RUNx50 [0-9a-fA-F]{4}$"),
    Viiiiva4iiii            (23, "^Viiiiva[0-9a-fA-F]{4}$"),
    WAHOO_BALANCE           (24, "^Wahoo Scale.*"),
    WAHOO_BLUEHR            (25, "^Wahoo HRM.*"),
    WAHOO_BLUESC            (26, "^Wahoo BlueSC.*", "^Wahoo BlueSC [0-9a-fA-F]{4}$"),
    WAHOO_BOLT              (27, "^ELEMNT [0-9a-fA-F]{4}", "^ELEMNT [0-9a-fA-F]{6}"),
    WAHOO_BOLT_MINI         (55, "^ELEMNT MINI [0-9a-fA-F]{4}", "^ELEMNT MINI [0-9a-fA-F]{6}"),
    WAHOO_KICKR             (28, "^Wahoo KICKR [0-9a-fA-F]{4,5}$", "^Wahoo KICKR$"),
    WAHOO_KICKR_SNAP        (46, "^KICKR SNAP [0-9a-fA-F]{4}$"),
    WAHOO_RFLKT             (29, "^RFLKT$"),
    WAHOO_RFLKT_PLUS        (30, "^RFLKT\\+$"),
    WAHOO_RPM               (31, "^Wahoo Cadence Pod$", "^Wahoo CADENCE( [0-9A-F]{4,5})?$", "^RPM$", "^RPM [0-9a-fA-F]{4}$"),
    WAHOO_TICKR             (32, "^TICKR$", "^TICKR [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_RUN         (33, "^TICKR RUN$", "^TICKR RUN [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_X           (34, "^TICKR X$", "^TICKR X [0-9a-fA-F]{4}$"),
    
    /**
     * Constants without patterns get an empty array from the varargs constructor, so fromName
     * never returns them.
     */
    GENERIC_BIKE_CADENCE            (35),
    GENERIC_BIKE_POWER              (36),
    GENERIC_BIKE_SPEED              (37),
    GENERIC_BIKE_SPEED_CADENCE      (38),
    GENERIC_FOOTPOD                 (39),
    GENERIC_HEARTRATE               (40),
    GENERIC_FITNESS_EQUIPMENT       (47),
    GENERIC_GEAR_SELECTION          (50),
    GENERIC_MUSCLE_OXYGEN           (49),
    
    SHIMANO_DI2                     (48),
    INTERNAL_ACCELEROMETER          (41),
    INTERNAL_BAROMETER              (42),
    INTERNAL_GPS                    (43),
    INTERNAL_TEMPERATURE            (44),
    ANCS                            (45),
    
    WAHOO_RPM_SPEED                 (51, "^Wahoo SPEED( [0-9A-F]{4,5})?$"),
    POWERTAP_P1_RIGHT               (52, "^powertap P1.R$"),
    POWERTAP_P1_LEFT                (53, "^powertap P1.L$"),
    POLAR_LOOK_KEO      		    (54, "^Polar PWR [0-9a-fA-F]{8}$");
    
    /**
     * Cached once so fromName does not clone the array that values() returns on each call.
     */
    public static final ProductType[] VALUES = ProductType.values();

    private static SparseArray<ProductType> CODE_LOOKUP = new SparseArray<ProductType>();
    static  {
        for (ProductType productType : ProductType.values()) {
            if (CODE_LOOKUP.indexOfKey(productType.code) >= 0) {
                throw new AssertionError("Non unique code");
            }
            
            CODE_LOOKUP.put(productType.code, productType);
        }
    }
    
    public boolean isRflkt() {
    	return this == WAHOO_RFLKT || this == WAHOO_RFLKT_PLUS;
    }
    
    /**
     * Returns null for a code that no constant uses.
     */
    public static ProductType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }
    
    private static final Logger logger = new Logger("ProductType");
    
    private final String[] regex;
    private final int code;
    
    private ProductType(int code, String... regex) {
        this.code = code;
        this.regex = regex;
    }
    
    public int getCode() {
        return code;
    }

    /**
     * ConnectionParamsSet.getProductType keeps replacing a generic type with a member's type;
     * GENERIC_FITNESS_EQUIPMENT is not in this list, so it counts as specific there.
     */
    public boolean isGeneric() {
        switch (this) {
        case GENERIC_BIKE_CADENCE:
        case GENERIC_BIKE_POWER:
        case GENERIC_BIKE_SPEED:
        case GENERIC_BIKE_SPEED_CADENCE:
        case GENERIC_FOOTPOD:
        case GENERIC_HEARTRATE:
        case GENERIC_GEAR_SELECTION:
        case GENERIC_MUSCLE_OXYGEN:
            return true;
        default:
            return false;
        }    
    }
  
    /**
     * String.matches must cover the whole name, so a pattern without a trailing $, such as
     * "^Scosche HRM", still accepts only that exact text. The first constant in declaration order
     * with a matching pattern wins, and a null or unmatched name gives null.
     */
    public static ProductType fromName(String deviceName) {
        if (deviceName == null) return null;

        for (ProductType productType : VALUES) {
            if (productType.regex == null) continue;
            if (productType.regex.length == 0) continue;
            
            for (String regex : productType.regex) {
                if (deviceName.matches(regex)) {
                    return productType;
                }
            }
        }
        
        return null;
    }

    /**
     * Fallback for when the type cannot come from the name: most sensor kinds map to a generic
     * constant, DISPLAY and BOLT map to specific products, and cadence, speed and the internal
     * kinds throw AssertionError because their product must be found another way.
     */
    static ProductType fromSensorType(HardwareConnectorTypes.SensorType sensorType) {
        switch (sensorType) {
        case BIKE_CADENCE:
        case BIKE_SPEED:
            throw new AssertionError("ProductType should come from name " + sensorType);
        case BIKE_POWER:
            return GENERIC_BIKE_POWER;
        case BIKE_SPEED_CADENCE:
            return GENERIC_BIKE_SPEED_CADENCE;
        case FOOTPOD:
            return GENERIC_FOOTPOD;
        case HEARTRATE:
            return GENERIC_HEARTRATE;
        case GEAR_SELECTION:
            return GENERIC_GEAR_SELECTION;
        case MUSCLE_OXYGEN:
            return GENERIC_MUSCLE_OXYGEN;
        case DISPLAY:
        	return WAHOO_RFLKT;
        case BOLT:
        	// Unlike the cases that throw, BOLT logs an error and still returns a type.
        	logger.es("ProductType should come from name " + sensorType);
        	return WAHOO_BOLT;
        case FITNESS_EQUIP:
        	return GENERIC_FITNESS_EQUIPMENT;
        case GPS:
        case BAROM:
        case TEMP:
        case ACCEL:
            throw new AssertionError("ProductType should come from name: " + sensorType);
        case ANCS:
        	return ANCS;
        }
        
        // Reached only for a sensor type that has no case above.
        throw new AssertionError(sensorType.name());
    }

	public boolean isKickr() {
		return this == WAHOO_KICKR || this == WAHOO_KICKR_SNAP;
	}
	
	public boolean isTickr() {
		return this == WAHOO_TICKR || this == WAHOO_TICKR_RUN || this == WAHOO_TICKR_X;
	}

	/**
	 * Only the KICKR and KICKR SNAP count as wall powered.
	 */
	public boolean isWallPowered() {
		return isKickr();
	}
}
