/*
 * Battery capability: Data reports a level per sensor component along with the lowest and overall
 * levels, listeners receive each update, and sendReadBatteryData asks for a fresh reading.
 * BatteryLevel orders CRITICAL below LOW below GOOD for its comparisons and resolves numeric codes
 * through a SparseArray that rejects repeated codes at class load.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import java.util.Map;
import java.util.Set;

public interface Battery extends Capability {

    public enum BatteryLevel {
        CRITICAL(0),
        LOW(1),
        GOOD(2),
        /**
         * Code 255, set apart from the ordered levels 0 to 2.
         */
        UNKNOWN(255);

        public static final BatteryLevel[] VALUES = values();

        private final int code;

        BatteryLevel(int code) { this.code = code; }

        public int getCode() { return code; }

        /**
         * CRITICAL and LOW both count as low; GOOD and UNKNOWN do not.
         */
        public boolean isLow() {
            switch (this) {
                case LOW:
                case CRITICAL:
                    return true;
                default:
                    break;
            }
            return false;
        }

        /**
         * True when the argument ranks below this level in the order CRITICAL, LOW, GOOD:
         * GOOD.isLowerLevel(LOW) is true and LOW.isLowerLevel(GOOD) is false. CRITICAL always
         * gives false and UNKNOWN always gives true, even against UNKNOWN, and neither reads the
         * argument. LOW and GOOD switch on it, so a null argument throws a NullPointerException.
         */
        public boolean isLowerLevel(BatteryLevel level) {
            switch (this) {
                case CRITICAL:
                    break;
                case LOW:
                {
                    switch (level) {
                        case CRITICAL:
                            return true;
                        default:
                            break;
                    }
                }
                break;
                case GOOD:
                {
                    switch (level) {
                        case LOW:
                        case CRITICAL:
                            return true;
                        default:
                            break;
                    }
                }
                break;
                case UNKNOWN:
                    return true;
            }
            return false;
        }

        private static SparseArray<BatteryLevel> CODE_LOOKUP = new SparseArray<>();

        static {
            for (BatteryLevel d : BatteryLevel.VALUES) {
                if (CODE_LOOKUP.indexOfKey(d.code) >= 0) {
                    // A repeated code aborts class initialization, and the message names the
                    // clashing code.
                    throw new AssertionError("Non unique code " + d.code);
                }
                CODE_LOOKUP.put(d.code, d);
            }
        }

        /**
         * fromCode(255) gives UNKNOWN; a code with no constant, such as 3, gives null.
         */
        public static BatteryLevel fromCode(int code) { return CODE_LOOKUP.get(code); }
    }

    public interface Data extends Capability.Data {
        public int getBatteryCount();
        public BatteryLevel getBatteryLevel();
        public BatteryLevel getLowestBatteryLevel();
        public BatteryLevel getBatteryLevel(SensorComponent component);

        public Set<SensorComponent> getSensorComponents();
        public Map<SensorComponent, BatteryLevel> getBatteryLevels();

        public String toString();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBatteryData();
    public boolean sendReadBatteryData();

    public interface Listener {
        public void onBatteryData(Battery.Data d);
    }
}
