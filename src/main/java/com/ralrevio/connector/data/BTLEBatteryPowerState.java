/*
 * Decodes one flags byte into four two-bit battery status fields (present, discharging, charging,
 * critical). Each field is looked up in an enum whose codes 0 to 3 cover every two-bit value. The
 * decoded object is immutable, and the no-argument constructor sets every field to UNKNOWN.
 */
package com.ralrevio.connector.data;

public class BTLEBatteryPowerState {

    public enum Critical {
        UNKNOWN(0), NOT_SUPPORTED(1), GOOD_LEVEL(2), CRITICALLY_LOW_LEVEL(3);

        /**
         * values() returns a new array on every call, so the array is built once here and reused
         * by every fromCode lookup.
         */
        private static final Critical[] VALUES = values();

        private final int mCode;

        private Critical(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * Scans the constants in order and returns the first one whose code matches. Any code
         * outside 0 to 3, including negatives, falls through to UNKNOWN.
         */
        public static Critical fromCode(int code) {
            for (Critical value : VALUES) {
                if (value.getCode() == code)
                    return value;
            }
            return UNKNOWN;
        }
    }

    public enum Discharging {
        UNKNOWN(0), NOT_SUPPORTED(1), NOT_DISCHARGING(2), DISCHARGING(3);

        private static final Discharging[] VALUES = values();

        private final int mCode;

        private Discharging(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        public static Discharging fromCode(int code) {
            for (Discharging value : VALUES) {
                if (value.getCode() == code)
                    return value;
            }
            return UNKNOWN;
        }
    }

    public enum Charging {
        UNKNOWN(0), NOT_CHARGEABLE(1), NOT_CHARGING(2), CHARGING(3);

        private static final Charging[] VALUES = values();

        private final int mCode;

        private Charging(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        public static Charging fromCode(int code) {
            for (Charging value : VALUES) {
                if (value.getCode() == code)
                    return value;
            }
            return UNKNOWN;
        }
    }

    public enum Present {
        UNKNOWN(0), NOT_SUPPORTED(1), NOT_PRESENT(2), PRESENT(3);

        private static final Present[] VALUES = values();

        private final int mCode;

        private Present(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        public static Present fromCode(int code) {
            for (Present value : VALUES) {
                if (value.getCode() == code)
                    return value;
            }
            return UNKNOWN;
        }
    }

    protected final Present mPresent;
    protected final Discharging mDischarging;
    protected final Charging mCharging;
    protected final Critical mCritical;

    /**
     * Bits 0-1 hold present, 2-3 discharging, 4-5 charging and 6-7 critical. For example, 0xB6
     * (1011 0110) gives present 2 NOT_PRESENT, discharging 1 NOT_SUPPORTED, charging 3 CHARGING
     * and critical 2 GOOD_LEVEL.
     */
    public BTLEBatteryPowerState(byte flags) {
        mPresent = Present.fromCode(flags & 0x03);
        mDischarging = Discharging.fromCode((flags >> 2) & 0x03);
        mCharging = Charging.fromCode((flags >> 4) & 0x03);
        // The byte is sign-extended to int before the shift, so a negative byte fills the high
        // bits with ones. The & 0x03 mask still leaves only bits 6-7: (byte) 0xB6 is -74, -74 >> 6
        // is ...11111110, and & 3 gives 2.
        mCritical = Critical.fromCode((flags >> 6) & 0x03);
    }

    /**
     * Lets subclasses and the default constructor build a state from values that are already
     * decoded, with no flags byte.
     */
    protected BTLEBatteryPowerState(Present present, Discharging discharging,
            Charging charging, Critical critical) {
        mPresent = present;
        mDischarging = discharging;
        mCharging = charging;
        mCritical = critical;
    }

    public BTLEBatteryPowerState() {
        this(Present.UNKNOWN, Discharging.UNKNOWN, Charging.UNKNOWN, Critical.UNKNOWN);
    }

    public Present getPresent() {
        return mPresent;
    }

    public Charging getCharging() {
        return mCharging;
    }

    public Discharging getDischarging() {
        return mDischarging;
    }

    public Critical getCritical() {
        return mCritical;
    }

    @Override
    public String toString() {
        return "BTLEBatteryPowerState [present=" + mPresent + ", charging=" + mCharging
                + ", discharging=" + mDischarging + ", critical=" + mCritical + "]";
    }
}
