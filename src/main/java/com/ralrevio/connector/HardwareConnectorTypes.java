/*
 * Defines the network a sensor is reached over and the kinds of sensor the connector knows about.
 * NetworkType pairs each constant with an int code and a string key, resolves codes through a
 * SparseArray built at class load, and answers family questions through its predicates. SensorType
 * carries no codes, so only its names and ordinals identify its constants.
 */
package com.ralrevio.connector;

import android.util.SparseArray;

public class HardwareConnectorTypes {

    public static enum NetworkType {
        BTLE            (0, "BTLE"),
        ANT             (1, "ANT"),
        GPS             (2, "GPS"),
        SIM             (3, "SIM"),
        INTERNAL        (4, "INTERNAL"),
        ANT_SHIMANO     (5, "ANT_SHIMANO");


        /**
         * Declared before the static block below so that the loop sees a filled array; static
         * initializers run in textual order.
         */
        public final static NetworkType[] VALUES = values();

        private static SparseArray<NetworkType> CODE_LOOKUP = new SparseArray<>();
        static {
            for (NetworkType d : NetworkType.VALUES) {
                // A repeated code aborts class initialization, which keeps each code mapped to
                // exactly one constant.
                if (CODE_LOOKUP.indexOfKey(d.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(d.code, d);
            }
        }


        private final int code;
        /**
         * For every constant shown, the key spells the constant's name.
         */
        private final String key;


        NetworkType(int code, String key) {
            this.code = code;
            this.key = key;
        }

        public int getCode() {
            return this.code;
        }

        public String getKey() {
            return this.key;
        }

        public boolean isBtle()            {
            switch (this) {
                case BTLE: return true;
                default:  break;
            }
            return false;
        }

        /**
         * ANT_SHIMANO counts as ANT here, so callers that need to tell the two apart must also
         * check isAntShimano().
         */
        public boolean isAnt()             {
            switch (this) {
                case ANT: return true;
                case ANT_SHIMANO: return true;
                default:  break;
            }
            return false;
        }

        public boolean isAntShimano()             {
            switch (this) {
                case ANT_SHIMANO: return true;
                default:  break;
            }
            return false;
        }

        public boolean isSim()             {
            switch (this) {
                case SIM: return true;
                default:  break;
            }
            return false;
        }

        public boolean isGps()             {
            switch (this) {
                case GPS: return true;
                default:  break;
            }
            return false;
        }

        public boolean isInternal()        {
            switch (this) {
                case INTERNAL: return true;
                default:  break;
            }
            return false;
        }

        /**
         * Returns null for a code with no constant, for example fromCode(6).
         */
        public static NetworkType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }


    /**
     * GPS here is a sensor kind and a different type from NetworkType.GPS, so the two never
     * compare equal.
     */
    public static enum SensorType {
        BIKE_POWER,
        BIKE_SPEED,
        BIKE_CADENCE,
        BIKE_SPEED_CADENCE,
        FOOTPOD,
        HEARTRATE,
        DISPLAY,

        GPS,

        BOLT,
        BAROM,
        TEMP,
        ACCEL,

        ANCS,

        FITNESS_EQUIP,

        MUSCLE_OXYGEN,
        GEAR_SELECTION;
    }
}
